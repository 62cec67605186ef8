package app.screens;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.agent.config.ConfigManager;
import app.agent.config.MainActivityHolder;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;

/**
 * Mode 0 sends the anchor's text to login. Any other mode opens the dashboard popup menu.
 */
public final class LoginOrMenuClickListener implements View.OnClickListener {

    public final int mode;
    public final androidx.fragment.app.t_2 host;
    public final View anchor;

    public LoginOrMenuClickListener(androidx.fragment.app.t_2 host,View anchor,int mode) {
        this.mode = mode;
        this.host = host;
        this.anchor = anchor;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: { //login btn clicked
                MainActivityHolder holder = (MainActivityHolder) ((LoginScreenFragment)host).h();
                if (holder != null) {
                // In mode 0 the anchor must be the passcode EditText and the host a
                // LoginScreenFragment.
                EditText passcodeText = (EditText)anchor;
                    String passcode = passcodeText.getText().toString();
                    MainActivity activity = (MainActivity) holder;
                    if (activity.serviceBound) {
                        GetscreenJNI.logger(1, "MainService", "login");
                        // The passcode is sent as typed, including an empty string.
                        GetscreenJNI.login(passcode);
                    }
                }
                return;
            }
            default: { //menu clicked
                androidx.fragment.app.t_2 fragment = (DashboardFragment)host;
                Context wrapper = fragment.j();
                View toAnchor = view;
                // With no anchor given, the popup anchors to the clicked view.
                if (anchor != null) {
                    toAnchor = anchor;
                }
                G0.m_2 popup = new G0.m_2(wrapper, toAnchor);
                l.h_2 menuInflater = new l.h_2(wrapper);
                m.m_2 menuBuilder = (m.m_2) popup.b;
                menuInflater.inflate(2131558402, menuBuilder);
                String server = ConfigManager.getInstance().restrictedLogin;
                // When a restricted login is configured, the logout entry is removed so it cannot
                // be chosen.
                if (server != null && !server.isEmpty()) {
                    menuBuilder.removeItem(R.id.logout);
                }
                // Menu item clicks are delivered to DashboardFragment.onMenuItemClick.
                popup.d = (DashboardFragment) fragment;
                m.w_2 menuPopupHelper = (m.w_2) popup.c;
                if (!menuPopupHelper.b()) {
                    if (menuPopupHelper.e == null) {
                        throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                    } else {
                        menuPopupHelper.d(0, 0, false, false);
                    }
                }
                return;
            }
        }
    }
}
