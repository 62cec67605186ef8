package me.getscreen.agent.ui;

import viewmodel.ModelProvider;

import app.agent.config.StatusViewModel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import me.getscreen.agent.R;

import app.screens.LoginFragmentObserver;
import app.screens.StatusTextObserver;
import app.screens.LoginScreenFragment;
import app.screens.DashboardFragment;
import app.screens.TimerFragment;

/**
 * Shows exactly one child screen in R.id.main_fragment and swaps it as the shared status values
 * change. currentStep records which screen is shown, so repeated notifications do not rebuild the
 * same screen.
 */
public class LoginFragment extends Fragment {
    public StatusViewModel viewModel;
    // Child screen currently shown: 0 = none, 1 = timer, 2 = login, 3 = dashboard
    public int currentStep = 0;

    @Override
    public final View y(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public final void I(View view) {
        viewModel = new ModelProvider(requireActivity()).get(StatusViewModel.class);
        viewModel.connectionState.observe(getViewLifecycleOwner(), new LoginFragmentObserver(this, 0));
        viewModel.token.observe(getViewLifecycleOwner(), new LoginFragmentObserver(this, 1));
        viewModel.allowConfig.observe(getViewLifecycleOwner(), new LoginFragmentObserver(this, 2));
        TextView status = view.findViewById(R.id.status);
        viewModel.statusText.observe(getViewLifecycleOwner(), new StatusTextObserver(this, status, 0));
    }

    // State 5 shows the timer screen, any other state falls back to login/dashboard
    public final void routeByState(StatusViewModel viewModel) {
        // allowConfig takes precedence over the connection state: while it is true, the timer
        // screen is never chosen. Both values are unboxed directly, so they must be non-null here.
        if (viewModel.allowConfig.getValue()) {
            showFragmentForLogin(viewModel);
            return;
        }

        int connectionStatus = (Integer) viewModel.connectionState.getValue();
        if (connectionStatus == 5) {
            if (currentStep != 1) {
                TimerFragment fragment = new TimerFragment();
                FragmentManager fm = this.i();
                // Throws NullPointerException here if this.i() returned null, before any
                // transaction is built.
                fm.getClass();
                BackStackRecord transaction = new BackStackRecord(fm);
                transaction.g(R.id.main_fragment, fragment, null);
                transaction.d(false);
                // This must be set together with the transaction. Without it, the guard above
                // would rebuild the screen on every update.
                currentStep = 1;
            }
        } else {
            showFragmentForLogin(viewModel);
        }
    }

    /**
     * A null model or a null token field counts as no token, so the login screen is chosen.
     */
    public final void showFragmentForLogin(StatusViewModel viewModel) {
        String token = null;
        if (viewModel != null && viewModel.token != null) {
            token = viewModel.token.getValue();
        }

        // An empty token is treated the same as a missing one.
        if (token != null && !token.equals("")) {
            if (currentStep != 3) {
                DashboardFragment fragment = new DashboardFragment();
                FragmentManager fm = this.i();
                fm.getClass();
                BackStackRecord transaction = new BackStackRecord(fm);
                transaction.g(R.id.main_fragment, fragment, null);
                transaction.d(false);
                currentStep = 3;
            }
        } else {
            if (currentStep != 2) {
                LoginScreenFragment fragment = new LoginScreenFragment();
                FragmentManager fm = this.i();
                fm.getClass();
                BackStackRecord transaction = new BackStackRecord(fm);
                transaction.g(R.id.main_fragment, fragment, null);
                transaction.d(false);
                currentStep = 2;
            }
        }
    }
}
