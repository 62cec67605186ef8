package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.getscreen.agent.MainActivity;

/**
 * MainActivity's local "DO-REFRESH" receiver: reloads the status model from the engine while the
 * service is bound.
 */
public final class CancelReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public CancelReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MainActivity activity = (MainActivity) this.target;
        if (activity.bound) {
            activity.viewModel.refreshState(activity.service);
        }
    }
}
