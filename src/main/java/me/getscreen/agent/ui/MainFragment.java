/*
 * Inflates the main screen and connects it to the StatusViewModel. Status changes go to a
 * DispatchObserver bound to this fragment, and connectionState updates go to the status TextView
 * through a StatusTextObserver. Both observers are tied to the view lifecycle, so they stop with
 * the view.
 */
package me.getscreen.agent.ui;

import androidx.lifecycle.ViewModelProvider;

import app.agent.config.StatusViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import me.getscreen.agent.R;

import app.screens.StatusTextObserver;
import app.screens.DispatchObserver;

public class MainFragment extends Fragment {
    public StatusViewModel viewModel;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // The model is scoped to the activity, so every fragment that asks the same activity
        // receives one shared instance.
        viewModel = new ViewModelProvider(requireActivity()).get(StatusViewModel.class);
        viewModel.status.observe(getViewLifecycleOwner(), new DispatchObserver(1, this));
        TextView status = view.findViewById(R.id.status);
        viewModel.connectionState.observe(getViewLifecycleOwner(), new StatusTextObserver(this, status, 1));
    }

}
