/*
 * Moves the session selection when a row is tapped. Tapping the selected row clears the selection,
 * and tapping any other row selects it. Both the old row and the tapped row are then redrawn.
 */
package app.screens;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SessionClickListener implements View.OnClickListener {
    public final SessionAdapter adapter;
    public final int position;
    public final boolean selected;

    public SessionClickListener(SessionAdapter adapter, int position, boolean selected) {
        this.adapter = adapter;
        this.position = position;
        this.selected = selected;
    }

    @Override
    public void onClick(View view) {
        int pos = this.position;
        if (pos != RecyclerView.NO_POSITION) {
            // Example: with row 2 selected, tapping row 4 sets selectedIndex to 4. Row 2 is
            // redrawn without its marker and previousIndex is reset; rebinding row 4 then stores 4
            // in previousIndex.
            int newSelection = this.selected ? RecyclerView.NO_POSITION : pos;
            adapter.selectedIndex = newSelection;
            int prev = adapter.previousIndex;
            if (prev != RecyclerView.NO_POSITION) {
                adapter.notifyItemChanged(prev);
                adapter.previousIndex = RecyclerView.NO_POSITION;
            }
            adapter.notifyItemChanged(pos);
        }
    }
}
