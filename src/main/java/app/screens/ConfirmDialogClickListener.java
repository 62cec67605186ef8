/*
 * Handles a dialog button press in one of two ways chosen by mode. Mode 0 unchecks the CheckBox
 * passed as target. Any other mode treats the target as a SettingsFragment, logs the acceptance
 * and turns on one-time access through the native layer.
 */
package app.screens;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.agent.config.MainActivityHolder;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.ui.SettingsFragment;

/**
 * Handles the confirm dialog: unchecks a box or enables fast access
 */
public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final int mode;

    public ConfirmDialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                CheckBox checkBox = (CheckBox)target;
                checkBox.setChecked(false);
                break;

            default:
                GetscreenJNI.logger(1, "Settings", "accept to enable fast access");
                SettingsFragment fragment = (SettingsFragment)target;
                // The host activity is cast to MainActivityHolder and then to MainActivity, so any
                // other activity type throws ClassCastException. A detached fragment returns null,
                // and the step is skipped.
                MainActivityHolder holder = (MainActivityHolder)fragment.getActivity();
                if (holder != null) {
                    MainActivity activity = (MainActivity)holder;
                    if (activity.bound) {
                        // getClass() throws NullPointerException when service is null, which stops
                        // before the native call. Nothing is set while the activity is unbound.
                        activity.service.getClass();
                        GetscreenJNI.setOneTime(true);
                    }
                }
                break;
        }
    }

}
