/*
 * Shows a status message on a TextView for the observed Integer code and sets what a tap on it
 * does. Mode 0 works on a LoginFragment and attaches ServiceToggleListener instances, while any
 * other mode works on a MainFragment and attaches MainFragmentClickListener instances. Both
 * branches map codes the same way. Codes 1 to 6 show a message, and codes 2 to 5 also get a
 * listener whose mode is the code minus two. Every other code clears and hides the view.
 */
package app.screens;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import me.getscreen.agent.R;
import me.getscreen.agent.ui.LoginFragment;
import me.getscreen.agent.ui.MainFragment;

/**
 * Live data service listener
 */

public final class StatusTextObserver implements Observer {

    public final Fragment target;
    public final TextView statusView;
    public final int mode;

    /**
     * target must be a LoginFragment for mode 0 and a MainFragment otherwise, or onChanged throws
     * ClassCastException.
     */
    public StatusTextObserver(Fragment target, TextView statusView, int mode) {
        this.mode = mode;
        this.target = target;
        this.statusView = statusView;
    }

    @Override
    public final void onChanged(Object o) {
        TextView view = statusView;

        switch (mode) {

            // status login
            case 0:
                // A null status throws NullPointerException when the switch unboxes it.
                Integer status = (Integer)o;
                LoginFragment loginFragment = (LoginFragment)target;
                // getClass() throws NullPointerException for a null target before the view is
                // touched.
                loginFragment.getClass();
                switch (status) {
                    case 1:
                        view.setText(R.string.state_network);
                        view.setVisibility(View.VISIBLE);
                        // Codes 1 and 6 clear any listener left by an earlier code, so tapping the
                        // text no longer runs a stale action.
                        view.setOnClickListener(null);
                        break;
                    case 2:
                        view.setText(R.string.state_capture);
                        view.setVisibility(View.VISIBLE);
                        // Example: code 2 shows the capture message and installs listener mode 0,
                        // and code 5 would install mode 3.
                        view.setOnClickListener(new ServiceToggleListener(loginFragment, 0));
                        break;
                    case 3:
                        // The input, overlay and add-on messages are formatted strings, each
                        // filled with the same string argument.
                        view.setText(loginFragment.getString(R.string.state_input, "agentapp.example"));
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(new ServiceToggleListener(loginFragment, 1));
                        break;
                    case 4:
                        view.setText(R.string.state_storage);
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(new ServiceToggleListener(loginFragment, 2));
                        break;
                    case 5:
                        view.setText(loginFragment.getString(R.string.state_overlay, "agentapp.example"));
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(new ServiceToggleListener(loginFragment, 3));
                        break;
                    case 6:
                        view.setText(loginFragment.getString(R.string.state_addon, "agentapp.example"));
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(null);
                        break;
                    default:
                        // Code 0, negative codes and any code above 6 empty the text, remove the
                        // view from layout with GONE rather than INVISIBLE, and drop the listener.
                        view.setText("");
                        view.setVisibility(View.GONE);
                        view.setOnClickListener(null);
                        break;
                }
                break;

            // status main
            default:
                // Mirrors the login branch code for code and differs only in the fragment type and
                // the listener class.
                Integer stateMain = (Integer)o;
                MainFragment mainFragment = (MainFragment)target;
                mainFragment.getClass();
                switch (stateMain) {
                    case 1:
                        view.setText(R.string.state_network);
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(null);
                        break;
                    case 2:
                        view.setText(R.string.state_capture);
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(new MainFragmentClickListener(mainFragment, 0));
                        break;
                    case 3:
                        view.setText(mainFragment.getString(R.string.state_input, "agentapp.example"));
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(new MainFragmentClickListener(mainFragment, 1));
                        break;
                    case 4:
                        view.setText(R.string.state_storage);
                        view.setVisibility(View.VISIBLE);
                        // Example: code 4 shows the storage message and installs
                        // MainFragmentClickListener mode 2.
                        view.setOnClickListener(new MainFragmentClickListener(mainFragment, 2));
                        break;
                    case 5:
                        view.setText(mainFragment.getString(R.string.state_overlay, "agentapp.example"));
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(new MainFragmentClickListener(mainFragment, 3));
                        break;
                    case 6:
                        view.setText(mainFragment.getString(R.string.state_addon, "agentapp.example"));
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(null);
                        break;
                    // Any unlisted code hides the view and drops its listener, as in the login
                    // branch.
                    default:
                        view.setText("");
                        view.setVisibility(View.GONE);
                        view.setOnClickListener(null);
                        break;
                }
                break;

        }
    }

}
