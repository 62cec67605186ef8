/*
 * One click listener for two buttons, chosen by mode. Mode 0 logs in with the passcode typed into
 * the anchor EditText of a LoginScreenFragment. Any other mode shows the signed menu popup for a
 * DashboardFragment, which then handles the item clicks. The host and anchor types are fixed by
 * the mode, so a mismatched pair fails with a ClassCastException on click.
 */
package app.screens;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;

import app.agent.config.ConfigManager;
import app.agent.config.MainActivityHolder;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.R;

public final class LoginOrMenuClickListener implements View.OnClickListener {

    public final int mode;
    public final androidx.fragment.app.Fragment host;
    /**
     * In mode 0 this is the passcode EditText; in other modes it is the popup's anchor and may be
     * null.
     */
    public final View anchor;

    public LoginOrMenuClickListener(androidx.fragment.app.Fragment host,View anchor,int mode) {
        this.mode = mode;
        this.host = host;
        this.anchor = anchor;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: { //login btn clicked
                // getActivity is null once the fragment is detached, and then the click does
                // nothing.
                MainActivityHolder holder = (MainActivityHolder) ((LoginScreenFragment)host).getActivity();
                if (holder != null) {
                EditText passcodeText = (EditText)anchor;
                    String passcode = passcodeText.getText().toString();
                    MainActivity activity = (MainActivity) holder;
                    // The login is logged and sent only while the activity is bound; otherwise the
                    // typed passcode is dropped without feedback.
                    if (activity.bound) {
                        GetscreenJNI.logger(1, "MainService", "login");
                        GetscreenJNI.login(passcode);
                    }
                }
                return;
            }
            default: { //menu clicked
                androidx.fragment.app.Fragment fragment = (DashboardFragment)host;
                Context context = fragment.getContext();
                View toAnchor = view;
                // With no anchor, the popup attaches to the clicked view itself.
                if (anchor != null) {
                    toAnchor = anchor;
                }
                PopupMenu popup = new PopupMenu(context, toAnchor);
                MenuInflater menuInflater = popup.getMenuInflater();
                Menu menu = popup.getMenu();
                menuInflater.inflate(R.menu.signed_menu, menu);
                String login = ConfigManager.getInstance().restrictedLogin;
                // When a restricted login is set, logout is removed, so that account cannot be
                // signed out from this menu.
                if (login != null && !login.isEmpty()) {
                    menu.removeItem(R.id.logout);
                }
                popup.setOnMenuItemClickListener((DashboardFragment) fragment);
                popup.show();
                return;
            }
        }
    }
}
