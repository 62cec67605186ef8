/*
 * Handles two QrFragment buttons by mode. Mode 0 opens the QR popup menu anchored at the clicked
 * view, and the fragment handles its items. Any other mode calls GetscreenJNI.generateOneTime()
 * while the activity is bound.
 */
package app.screens;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.agent.config.MainActivityHolder;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.R;

public final class SettingsClickListener implements View.OnClickListener {

    public final int mode;

    public final QrFragment fragment;

    public SettingsClickListener(QrFragment fragment,int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch(mode) {
            case 0: {
                QrFragment host = this.fragment;
                Context context = host.getContext();
                View toAnchor = view;
                PopupMenu popup = new PopupMenu(context, toAnchor);
                MenuInflater menuInflater = popup.getMenuInflater();
                Menu menu = popup.getMenu();
                menuInflater.inflate(R.menu.qr_menu, menu);
                // setGroupDividerEnabled exists only from API 28, so older devices skip it and
                // show the menu without dividers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    menu.setGroupDividerEnabled(true);
                }
                // The fragment implements the item listener, so it receives the chosen menu item.
                popup.setOnMenuItemClickListener(host);
                popup.show();
                break;
            }
            default: {
                MainActivityHolder holder = (MainActivityHolder) this.fragment.getActivity();
                // Null when the fragment is detached, and then nothing is requested.
                if (holder != null) {
                    MainActivity activity = (MainActivity) holder;
                    if (activity.bound) {
                        GetscreenJNI.generateOneTime();
                    }
                }
            }
        }
    }
}
