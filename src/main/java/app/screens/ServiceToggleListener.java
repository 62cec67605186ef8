/*
 * Forwards a LoginFragment button click to the bound service, calling the permission request
 * picked by the action code with true. When the activity is not bound, the click is ignored. The
 * fragment must be attached to a MainActivity at click time.
 */
package app.screens;

import android.view.View;

import app.agent.config.MainActivityHolder;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.ui.LoginFragment;

/**
 * Click handler whose action code picks the permission request sent to the bound service: 0
 * capture, 1 accessibility, 2 storage, and any other value overlay.
 */
public final class ServiceToggleListener implements View.OnClickListener {

    public final int action;
    /**
     * The host whose activity is fetched on each click instead of being kept.
     */
    public final LoginFragment fragment;

    public ServiceToggleListener(LoginFragment fragment,int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // getActivity returns null after the fragment is detached, and the cast then
                // yields null as well.
                MainActivityHolder holder = (MainActivityHolder) this.fragment.getActivity();
                MainActivity activity = (MainActivity) holder;
                // The service is touched only while bound, so a click that comes before binding
                // has no effect.
                if (activity.bound) {
                    activity.service.requestCapturePermission(true);
                }
                break;
            }
            case 1: {
                MainActivityHolder holder = (MainActivityHolder) this.fragment.getActivity();
                MainActivity activity = (MainActivity) holder;
                if (activity.bound) {
                    activity.service.requestAccessibilityPermission(true);
                }
                break;
            }
            case 2: {
                MainActivityHolder holder = (MainActivityHolder) this.fragment.getActivity();
                MainActivity activity = (MainActivity) holder;
                if (activity.bound) {
                    activity.service.requestStoragePermission(true);
                }
                break;
            }
            // Codes above 2, such as 3, end up here.
            default: {
                MainActivityHolder holder = (MainActivityHolder) this.fragment.getActivity();
                MainActivity activity = (MainActivity) holder;
                if (activity.bound) {
                    activity.service.requestOverlayPermission(true);
                }
                break;
            }
        }
    }
}
