package app.screens;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.N_2;

import java.util.List;

import me.getscreen.agent.R;
import me.getscreen.agent.ui.MainFragment;

/**
 * Merged observer for all UI update cases
 */
public final class DispatchObserver implements androidx.lifecycle.A_2 {

    /**
     * action 0 expects a TextView target, 1 a MainFragment, and any other value a SessionAdapter.
     */
    public final int action;
    public final Object target;

    public DispatchObserver(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void a(Object o) {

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
                    N_2 fragmentManager = fragment.i();
                    // Each update replaces the container with a new fragment instance, even if the
                    // same screen is already shown.
                    androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
                    transaction.g(R.id.fragmentContainer, timerFragment, null);
                    transaction.d(false);
                } else {
                    QrFragment qrFragment = new QrFragment();
                    N_2 fragmentManager = fragment.i();
                    androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
                    transaction.g(R.id.fragmentContainer, qrFragment, null);
                    transaction.d(false);
                }
                break;
            }
            default: { // Update session adapter - target is SessionAdapter
                List sessions = (List) o;
                SessionAdapter adapter = (SessionAdapter) target;
                // The observed list replaces the adapter's list directly, and then the adapter is
                // notified.
                adapter.sessions = sessions;
                adapter.a.b();
                break;
            }
        }
    }
}
