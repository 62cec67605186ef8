/*
 * Re-routes the login screen whenever an observed LiveData changes. Every mode calls routeByState
 * with the fragment's view model and ignores the new value, so mode has no effect on the outcome.
 */
package app.screens;

import androidx.lifecycle.Observer;

import me.getscreen.agent.ui.LoginFragment;

/**
 * Live data service listener
 */
public final class LoginFragmentObserver implements Observer {

    public final LoginFragment loginFragment;
    public final int mode;

    public LoginFragmentObserver(LoginFragment loginFragment, int mode) {
        this.mode = mode;
        this.loginFragment = loginFragment;
    }

    @Override
    public final void onChanged(Object o) {
        switch (mode) {

            case 0:
                loginFragment.routeByState(loginFragment.viewModel);
                break;

            case 1:
                loginFragment.routeByState(loginFragment.viewModel);
                break;

            default:
                loginFragment.routeByState(loginFragment.viewModel);
                break;

        }
    }

}
