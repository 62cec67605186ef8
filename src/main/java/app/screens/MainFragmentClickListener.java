/*
 * Click handler for the main fragment's permission buttons. The action code picks which request
 * the activity's bound service receives, each called with true. Nothing is sent while the activity
 * is not bound, and the fragment's activity must be a MainActivity.
 */
package app.screens;

import android.view.View;

import app.agent.config.MainActivityHolder;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.ui.MainFragment;

/**
 * Handles main fragment button actions
 */
public final class MainFragmentClickListener implements View.OnClickListener {
    /**
     * action 0 requests capture, 1 accessibility, 2 storage, and any other value overlay.
     */
    public final int action;
    /**
     * The activity is looked up through this fragment on every click rather than stored, so the
     * click uses whatever activity the fragment is attached to at that moment.
     */
    public final MainFragment fragment;

    public MainFragmentClickListener(MainFragment fragment,int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {

        switch (action) {
            case 0: {
                // The cast only succeeds while the fragment is attached to a MainActivity.
                MainActivityHolder holder = (MainActivityHolder)fragment.getActivity();
                MainActivity activity = (MainActivity) holder;
                // The service field is used only while bound, so a click before binding completes
                // simply does nothing.
                if (activity.bound) {
                    activity.service.requestCapturePermission(true);
                }
                break;
            }
            case 1: {
                MainActivityHolder holder = (MainActivityHolder)fragment.getActivity();
                MainActivity activity = (MainActivity) holder;
                if (activity.bound) {
                    activity.service.requestAccessibilityPermission(true);
                }
                break;
            }
            case 2: {
                MainActivityHolder holder = (MainActivityHolder)fragment.getActivity();
                MainActivity activity = (MainActivity) holder;
                if (activity.bound) {
                    activity.service.requestStoragePermission(true);
                }
                break;
            }
            // Every code other than 0, 1 and 2 lands here; for example, 3 and -1 both request the
            // overlay permission.
            default: {
                MainActivityHolder holder = (MainActivityHolder)fragment.getActivity();
                MainActivity activity = (MainActivity) holder;
                if (activity.bound) {
                    activity.service.requestOverlayPermission(true);
                }
                break;
            }
        }
    }
}
