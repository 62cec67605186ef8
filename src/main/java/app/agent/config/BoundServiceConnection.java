package app.agent.config;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Timer;

import me.getscreen.agent.MainActivity;
import me.getscreen.agent.MainService;

/**
 * MainActivity's connection to MainService. Once bound it refreshes the status model and starts
 * the activity's event timer, which drains the engine's events into the model.
 */
public final class BoundServiceConnection implements ServiceConnection {
    public final int kind;
    public final MainActivity activity;

    public BoundServiceConnection(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        MainActivity activity = this.activity;
        activity.service = ((MainService.LocalBinder) binder).getService();
        activity.bound = true;
        activity.viewModel.refreshState(activity.service);
        if (activity.eventTimer == null) {
            activity.eventTimer = new Timer();
            activity.eventTimer.schedule(new DelayedUiTask(activity, 0), 0L, 100L);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.bound = false;
    }
}
