/*
 * Displays a scrolling list of sessions. The sessions list in the shared StatusViewModel is fed
 * through a DispatchObserver into a SessionAdapter that starts with no selection. Status changes
 * are routed back to this fragment through a second observer. onDestroyView cancels any refresh
 * timer held by the fragment.
 */
package me.getscreen.agent.ui;

import androidx.lifecycle.ViewModelProvider;

import app.agent.config.StatusViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.getscreen.agent.R;

import app.screens.DispatchObserver;
import app.screens.SessionAdapter;

import java.util.Timer;

public class SessionsFragment extends Fragment {
    public StatusViewModel viewModel;
    public RecyclerView recyclerView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sessions_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentActivity activity = this.requireActivity();
        this.viewModel = new ViewModelProvider(activity).get(StatusViewModel.class);

        this.recyclerView = (RecyclerView)view.findViewById(R.id.rcroll);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        SessionAdapter adapter = new SessionAdapter();
        // Both indexes start at -1, so no row is selected or remembered as previously selected
        // when the list first appears.
        adapter.selectedIndex = -1;
        adapter.previousIndex = -1;

        // The observer is registered before the adapter is attached, and both use the view
        // lifecycle, so updates stop once the view is destroyed.
        this.viewModel.sessions.observe(this.getViewLifecycleOwner(), new DispatchObserver(2, adapter));
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL));
        this.viewModel.status.observe(this.getViewLifecycleOwner(), new DispatchObserver(3, this));
    }

    public Timer refreshTimer;

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Timer timer = this.refreshTimer;
        if (timer != null) {
            timer.cancel();
            this.refreshTimer = null;
        }
    }
}
