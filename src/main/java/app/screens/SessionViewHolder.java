/*
 * Holds one inflated session cell and looks up its six child views once, so binding reuses them
 * instead of searching the layout each time. The header row uses the same holder and hides the
 * marker.
 */
package app.screens;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import me.getscreen.agent.R;

public final class SessionViewHolder extends RecyclerView.ViewHolder {

    public final TextView ipView;
    public final TextView durationView;
    public final TextView startView;
    public final View currentMarker;
    public final TextView statusView;
    public final TextView timeRangeView;

    public SessionViewHolder(@NonNull View itemView) {
        super(itemView);
        ipView = itemView.findViewById(R.id.ipaddr);
        durationView = itemView.findViewById(R.id.duration);
        startView = itemView.findViewById(R.id.start);
        currentMarker = itemView.findViewById(R.id.current);
        statusView = itemView.findViewById(R.id.session_status);
        timeRangeView = itemView.findViewById(R.id.time_range);
    }
}
