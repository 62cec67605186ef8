package app.agent.config;

import androidx.lifecycle.Observer;

import me.getscreen.agent.MainActivity;

/**
 * Redraws MainActivity's footer when one-time access (0), the domain (1) or the status (2) changes.
 */
public final class MainObserver implements Observer {
    public final MainActivity activity;
    public final int kind;

    public MainObserver(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object value) {
        MainActivity.updateStatusView(this.activity);
    }
}
