/*
 * Shows the running session. It observes activeSession to fill the session panel through
 * SessionOrCheckObserver and wires the disconnect button to FragmentClickListener code 2. It also
 * runs a Timer that fires a DelayedUiTask with code 3 at once and then every second. The timer
 * lives from view creation until onDestroyView cancels it.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.agent.config.DelayedUiTask;
import app.agent.config.StatusViewModel;
import app.handlers.FragmentClickListener;
import me.getscreen.agent.R;

import androidx.lifecycle.ViewModelProvider;

import java.util.Timer;

public class TimerFragment extends androidx.fragment.app.Fragment {

    /**
     * Non-null only between onViewCreated and onDestroyView; the null check there keeps a second
     * view creation from starting a second timer.
     */
    public Timer timer;

    public StatusViewModel viewModel;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(StatusViewModel.class);
        View disconnectBtn = view.findViewById(R.id.disconnect_btn);
        disconnectBtn.setOnClickListener(new FragmentClickListener(2,this));
        viewModel.activeSession.observe(getViewLifecycleOwner(), new SessionOrCheckObserver(this,view,0));
        if(timer == null) {
            timer = new Timer();
            // A 0 ms delay with a 1000 ms period makes the first tick immediate and then one per
            // second, run on the Timer's own thread.
            timer.schedule(new DelayedUiTask(this, 3), 0L, 1000L);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timer_fragment, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so it is dropped here and a new one is
            // made on the next view creation.
            timer.cancel();
            timer = null;
        }
    }
}
