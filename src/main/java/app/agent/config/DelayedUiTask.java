package app.agent.config;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

import app.task.TaskRunnable;

/**
 * A timer tick that runs its work on the main thread. Kinds 0 to 5 serve MainActivity,
 * MainService, ConfirmRequestActivity, TimerFragment, SessionsFragment and SettingsFragment.
 */
public final class DelayedUiTask extends TimerTask {
    private static final int[] TASK_KINDS = {3, 4, 13, 14, 15, 16};

    public final Object target;
    public final int kind;

    public DelayedUiTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(TASK_KINDS[this.kind], this));
    }
}
