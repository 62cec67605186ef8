package me.getscreen.agent.ui;

import androidx.lifecycle.ViewModelProvider;

import app.agent.config.StatusViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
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
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(StatusViewModel.class);
        viewModel.status.observe(getViewLifecycleOwner(), new LoginFragmentObserver(this, 0));
        viewModel.login.observe(getViewLifecycleOwner(), new LoginFragmentObserver(this, 1));
        viewModel.oneTime.observe(getViewLifecycleOwner(), new LoginFragmentObserver(this, 2));
        TextView status = view.findViewById(R.id.status);
        viewModel.connectionState.observe(getViewLifecycleOwner(), new StatusTextObserver(this, status, 0));
    }

    // State 5 shows the timer screen, any other state falls back to login/dashboard
    public final void routeByState(StatusViewModel viewModel) {
        // oneTime takes precedence over the connection state: while it is true, the timer
        // screen is never chosen. Both values are unboxed directly, so they must be non-null here.
        if ((Boolean) viewModel.oneTime.getValue()) {
            showFragmentForLogin(viewModel);
            return;
        }

        int connectionStatus = (Integer) viewModel.status.getValue();
        if (connectionStatus == 5) {
            if (currentStep != 1) {
                TimerFragment fragment = new TimerFragment();
                FragmentManager fm = this.getChildFragmentManager();
                // Throws NullPointerException here if this.getChildFragmentManager() returned null, before any
                // transaction is built.
                fm.getClass();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.main_fragment, fragment, null);
                transaction.commit();
                // This must be set together with the transaction. Without it, the guard above
                // would rebuild the screen on every update.
                currentStep = 1;
            }
        } else {
            showFragmentForLogin(viewModel);
        }
    }

    /**
     * A null model or a null login field counts as no login, so the login screen is chosen.
     */
    public final void showFragmentForLogin(StatusViewModel viewModel) {
        String login = null;
        if (viewModel != null && viewModel.login != null) {
            login = (String) viewModel.login.getValue();
        }

        // An empty login is treated the same as a missing one.
        if (login != null && !login.equals("")) {
            if (currentStep != 3) {
                DashboardFragment fragment = new DashboardFragment();
                FragmentManager fm = this.getChildFragmentManager();
                fm.getClass();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.main_fragment, fragment, null);
                transaction.commit();
                currentStep = 3;
            }
        } else {
            if (currentStep != 2) {
                LoginScreenFragment fragment = new LoginScreenFragment();
                FragmentManager fm = this.getChildFragmentManager();
                fm.getClass();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.main_fragment, fragment, null);
                transaction.commit();
                currentStep = 2;
            }
        }
    }
}
