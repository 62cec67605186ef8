/*
 * Lists past sessions in a RecyclerView as a header row followed by one row per session. Adapter
 * position 0 is the header and position p shows sessions.get(p - 1), so the item count is always
 * one more than the list size. selectedIndex marks which row shows the current marker. Binding
 * that row records its position in previousIndex, so SessionClickListener can redraw it when the
 * selection moves.
 */
package app.screens;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.agent.config.AgentUtils;

import me.getscreen.agent.GetscreenSession;
import me.getscreen.agent.R;

public final class SessionAdapter extends RecyclerView.Adapter {

    /**
     * A raw list of GetscreenSession objects. A null list counts as empty, leaving only the
     * header.
     */
    public List sessions;
    /**
     * Defaults to 0, which is the header position, so no session row is marked until one is
     * clicked. NO_POSITION means nothing is selected.
     */
    public int selectedIndex;
    public int previousIndex;

    @Override
    public int getItemCount() {
        int size = 0;
        if (this.sessions != null) {
            size = sessions.size();
        }
        return 1 + size;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseHolder, int pos) {
        // Every branch resets backgrounds and typefaces, and every session row also resets texts,
        // marker and click listener, because holders are reused between header and session rows.
        final SessionViewHolder holder = (SessionViewHolder) baseHolder;

        TextView ipView = holder.ipView;
        TextView durationView = holder.durationView;
        TextView startView = holder.startView;
        View currentMarker = holder.currentMarker;
        TextView timeRangeView = holder.timeRangeView;
        TextView statusView = holder.statusView;
        View clickTarget = holder.itemView;

        // Position of the holder within this adapter, or -1
        int adapterPosition = -1;
        // The holder's own adapter position is used instead of pos. While that position is
        // NO_POSITION, the row is bound as a blank session row.
        int holderPosition = holder.getAdapterPosition();
        if (holderPosition != RecyclerView.NO_POSITION) {
            adapterPosition = holderPosition;
        }

        if (adapterPosition == 0) {
            // Header row
            ipView.setBackgroundResource(R.drawable.cell_header);
            durationView.setBackgroundResource(R.drawable.cell_header);
            startView.setBackgroundResource(R.drawable.cell_header);

            ipView.setTypeface(null, Typeface.BOLD);
            durationView.setTypeface(null, Typeface.BOLD);
            startView.setTypeface(null, Typeface.BOLD);

            ipView.setText(R.string.sessheader0);
            durationView.setText(R.string.sessheader1);
            startView.setText(R.string.sessheader2);

            currentMarker.setVisibility(View.GONE);
            clickTarget.setOnClickListener(null);
        } else {
            GetscreenSession session = null;
            // The range check turns -1, or a position past the end of the list, into a blank row
            // instead of an exception.
            if (sessions != null && (adapterPosition - 1) >= 0 && (adapterPosition - 1) < sessions.size()) {
                session = (GetscreenSession) sessions.get(adapterPosition - 1);
            }

            ipView.setBackgroundResource(R.drawable.cell_bg);
            durationView.setBackgroundResource(R.drawable.cell_bg);
            startView.setBackgroundResource(R.drawable.cell_bg);
            ipView.setTypeface(null, Typeface.NORMAL);
            durationView.setTypeface(null, Typeface.NORMAL);
            startView.setTypeface(null, Typeface.NORMAL);
            if (session != null) {
                ipView.setText(session.ip);
                durationView.setText(AgentUtils.formatDuration(session));
                startView.setText(AgentUtils.formatTimestamp(session.start));
                statusView.setText(AgentUtils.formatLocation(session));
                timeRangeView.setText(AgentUtils.formatTimestamp(session.start) + " - " + AgentUtils.formatTimestamp(session.stop));
            } else {
                ipView.setText("");
                durationView.setText("");
                startView.setText("");
                statusView.setText("");
                timeRangeView.setText("");
            }

            boolean selected = adapterPosition == this.selectedIndex;
            if (selected) this.previousIndex = adapterPosition;
            int markerVisibility = View.GONE;
            if (selected) markerVisibility = View.VISIBLE;
            currentMarker.setVisibility(markerVisibility);

            // A new listener is made on each bind. It captures this row's position and whether the
            // row was selected, which decides whether a click selects the row or clears the
            // selection.
            clickTarget.setOnClickListener(new SessionClickListener(this, adapterPosition, selected));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.session_cell, parent, false);
        return new SessionViewHolder(itemView);
    }
}
