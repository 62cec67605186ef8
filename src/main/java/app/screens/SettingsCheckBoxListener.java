/*
 * Sends a settings checkbox change to the native agent, with the setting chosen by the action
 * code. Code 0 sets confirmation, 1 view-only mode, 2 one-time mode, and any other code file
 * download. Each native call is made only while the activity is bound to its service; otherwise
 * the box still toggles on screen but nothing is sent.
 */
package app.screens;

import android.view.View;
import android.widget.CheckBox;

import app.dialog.RoundedDialogBuilder;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.MainService;
import me.getscreen.agent.R;
import me.getscreen.agent.ui.SettingsFragment;

import app.agent.config.MainActivityHolder;

public final class SettingsCheckBoxListener implements View.OnClickListener {
    public final int action;

    public final SettingsFragment fragment;
    public final CheckBox checkBox;

    public SettingsCheckBoxListener(SettingsFragment fragment, CheckBox checkBox, int action) {
        this.action = action;
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                MainActivityHolder holder = (MainActivityHolder) fragment.getActivity();
                if (holder != null) {
                    // Cases 0 and 1 send the opposite of the box's checked state as read during
                    // the click, while the default case sends the state as it is.
                    boolean newState = !this.checkBox.isChecked();
                    MainActivity activity = (MainActivity) holder;
                    if (activity.bound) {
                        GetscreenJNI.setConfirmation(newState);
                    }
                }
                break;
            }
            case 1: {
                MainActivityHolder holder = (MainActivityHolder) fragment.getActivity();
                if (holder != null) {
                    boolean newState = !this.checkBox.isChecked();
                    MainActivity activity = (MainActivity) holder;
                    if (activity.bound) {
                        MainService service = activity.service;
                        GetscreenJNI.setOnlyView(newState);
                        // After view-only mode changes, the service is asked to refresh its state,
                        // with true passed.
                        service.refreshState(true);
                    }
                }
                break;
            }
            case 2: {
                // Switching one-time mode on goes through a confirmation dialog that can't be
                // dismissed by tapping outside or pressing back. This branch makes no native call
                // itself and leaves the outcome to the dialog's two listeners. Switching the mode
                // off is sent at once, without asking.
                if (checkBox.isChecked()) {
                    // Ask before switching the one-time mode on
                    RoundedDialogBuilder builder = new RoundedDialogBuilder(fragment.getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.onetime_title);
                    builder.setMessage(R.string.onetime_message);
                    builder.setButton(R.string.onetime_confirm, new ConfirmDialogClickListener(1, fragment));
                    String cancel = fragment.getResources().getString(R.string.cancel);
                    ConfirmDialogClickListener cancelListener = new ConfirmDialogClickListener(0, checkBox);
                    builder.setNegativeButton(cancel, cancelListener);
                    builder.show();
                } else {
                    MainActivityHolder holder = (MainActivityHolder) fragment.getActivity();
                    if (holder != null) {
                        MainActivity activity = (MainActivity) holder;
                        if (activity.bound) {
                            GetscreenJNI.setOneTime(false);
                        }
                    }
                }
                break;
            }
            // Any action code above 2 lands here.
            default: {
                MainActivityHolder holder = (MainActivityHolder) fragment.getActivity();
                if (holder != null) {
                    boolean newState = this.checkBox.isChecked();
                    MainActivity activity = (MainActivity) holder;
                    if (activity.bound) {
                        GetscreenJNI.setFileDownload(newState);
                    }
                }
                break;
            }
        }
    }
}
