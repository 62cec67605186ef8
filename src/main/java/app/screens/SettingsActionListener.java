/*
 * Runs one of four settings actions chosen by the code given at construction. Code 0 handles
 * battery optimization, 1 exits the app, 2 opens the server dialog, and 3 or any other code opens
 * the autostart settings. The fragment supplies the activity, context and fragment manager that
 * each action needs.
 */
package app.screens;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.agent.config.AgentUtils;
import app.agent.config.MainActivityHolder;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.R;
import me.getscreen.agent.request.BatteryRequestActivity;
import me.getscreen.agent.ui.SettingsFragment;

public final class SettingsActionListener implements View.OnClickListener {
    public final int action;
    public final SettingsFragment fragment;

    public SettingsActionListener(SettingsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                // When the helper returns true, the battery settings intent built by AgentUtils is
                // opened; otherwise BatteryRequestActivity is started. If either launch fails, the
                // same toast is shown.
                if (AgentUtils.isIgnoringBatteryOptimizations(fragment.getActivity())) {
                    Intent intent = AgentUtils.createBatteryOptimizationIntent(fragment.getActivity());
                    try {
                        fragment.startActivity(intent);
                    } catch (Exception e) {
                        if (view != null && view.getContext() != null) {
                            Toast.makeText(view.getContext(), R.string.settings_battery_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Intent intent = new Intent(fragment.getActivity(), BatteryRequestActivity.class);
                    try {
                        fragment.startActivity(intent);
                    } catch (Exception e) {
                        if (view != null && view.getContext() != null) {
                            Toast.makeText(view.getContext(), R.string.settings_battery_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }

            case 1: {
                MainActivityHolder holder = (MainActivityHolder) fragment.getActivity();
                if (holder != null) {
                    MainActivity activity = (MainActivity) holder;
                    // The service is stopped only while bound, but the task is finished and
                    // removed in either case.
                    if (activity.bound) {
                        Service service = activity.service;
                        GetscreenJNI.logger(1, "MainService", "exit from app");
                        service.stopSelf();
                    }
                    activity.finishAndRemoveTask();
                }
                break;
            }

            case 2: {
                ServerDialogFragment dialog = new ServerDialogFragment();
                // Shown on the child fragment manager, so the dialog belongs to the settings
                // fragment.
                dialog.show(fragment.getChildFragmentManager(), null);
                break;
            }

            case 3:
            default: {
                // Reached for code 3 and for any code not handled above.
                AgentUtils.openAutostartSettings(
                    fragment.getContext(),
                    true
                );
                break;
            }
        }
    }
}
