package app.screens;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;
import java.util.Timer;

import app.agent.config.DelayedUiTask;

import me.getscreen.agent.R;
import me.getscreen.agent.ui.MainFragment;
import me.getscreen.agent.ui.SessionsFragment;

/**
 * Merged observer for all UI update cases
 */
public final class DispatchObserver implements androidx.lifecycle.Observer {

    /**
     * action 0 expects a TextView target, 1 a MainFragment, and any other value a SessionAdapter.
     * Action 3 expects a SessionsFragment and 4 the device-name EditText.
     */
    public final int action;
    public final Object target;

    public DispatchObserver(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onChanged(Object o) {

        switch (action) {
            case 0: { // Update contact link visibility
                String link = (String) o;
                TextView contactView = (TextView) target;
                if (contactView != null) {
                    // Only the exact empty string hides the link. A null value would throw.
                    if (link.equals("")) {
                        contactView.setVisibility(View.GONE);
                    } else {
                        contactView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case 1: { // Switch fragment - target is MainFragment
                int status = (Integer) o;
                MainFragment fragment = (MainFragment) target;
                // Status 5 shows the timer screen and every other status shows the QR screen.
                if (status == 5) {
                    TimerFragment timerFragment = new TimerFragment();
                    FragmentManager fragmentManager = fragment.getChildFragmentManager();
                    // Each update replaces the container with a new fragment instance, even if the
                    // same screen is already shown.
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragmentContainer, timerFragment, null);
                    transaction.commit();
                } else {
                    QrFragment qrFragment = new QrFragment();
                    FragmentManager fragmentManager = fragment.getChildFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragmentContainer, qrFragment, null);
                    transaction.commit();
                }
                break;
            }
            case 3: { // Refresh timer - target is SessionsFragment, o is the status
                int status = (Integer) o;
                SessionsFragment fragment = (SessionsFragment) target;
                // The sessions list refreshes each second only while a session runs (status 5).
                if (status == 5) {
                    if (fragment.refreshTimer == null) {
                        fragment.refreshTimer = new Timer();
                        fragment.refreshTimer.schedule(new DelayedUiTask(fragment, 4), 0L, 1000L);
                    }
                } else if (fragment.refreshTimer != null) {
                    fragment.refreshTimer.cancel();
                    fragment.refreshTimer = null;
                }
                break;
            }
            case 4: { // Device name - target is the name EditText
                String name = (String) o;
                EditText nameText = (EditText) target;
                // Only a differing name is written, so the field's own edits are not echoed back.
                if (name != null && !name.equals(nameText.getText().toString())) {
                    nameText.setText(name);
                }
                break;
            }
            default: { // Update session adapter - target is SessionAdapter
                List sessions = (List) o;
                SessionAdapter adapter = (SessionAdapter) target;
                // The observed list replaces the adapter's list directly, and then the adapter is
                // notified.
                adapter.sessions = sessions;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
