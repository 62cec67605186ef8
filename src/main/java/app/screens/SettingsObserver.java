/*
 * Routes QrFragment live data changes by kind. Kinds 0 and 1 only rerun the fragment's updateUi on
 * the stored view. Kind 2 also sets the validity text, and any other kind draws the pie progress
 * from a pair of integers. The observed value is used only from kind 2 on; for 0 and 1 it just
 * triggers the refresh.
 */
package app.screens;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import app.agent.config.AgentUtils;
import me.getscreen.agent.R;

/**
 * Observer implementation for QR management
 */
public final class SettingsObserver implements androidx.lifecycle.Observer {

    public final QrFragment fragment;
    public final View view;

    public final int kind;

    public SettingsObserver(QrFragment fragment, View view, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public final void onChanged(Object o) {
        View currentView = view;
        QrFragment frag = fragment;

        switch(kind) {
            case 0: //LinkObserver
                // The value is unused, but the cast still runs, so a non-String value here throws
                // ClassCastException.
                String chain = (String) o;
                frag.updateUi(currentView);
                break;
            case 1: //EventObserver
                Integer event = (Integer) o;
                frag.updateUi(currentView);
                break;
            case 2: //ValidObserver
                boolean link = (Boolean) o;
                TextView validView = (TextView) currentView.findViewById(R.id.textview_valid);
                // updateUi runs before the validity text is set, so if it writes to the same view,
                // the text set below replaces it.
                frag.updateUi(currentView);
                if (validView != null) {
                    if (link) {
                        // Landscape layouts get their own wording for a valid link.
                        if (AgentUtils.isLandscape(currentView.getResources())) {
                            validView.setText(R.string.link_valid_land);
                        } else {
                            validView.setText(R.string.link_valid);
                        }
                    } else {
                        validView.setText(R.string.link_expired);
                    }
                }
                break;
            default: // ArcObserver
                Pair<Integer, Integer> pair = (Pair<Integer, Integer>) o;
                // A null pair, for example before any progress is published, draws the pie as 0 of
                // 0.
                if(pair != null) {
                    QrFragment.setPieProgress(currentView, pair.first, pair.second);
                } else {
                    QrFragment.setPieProgress(currentView, 0, 0);
                }
        }
    }
}
