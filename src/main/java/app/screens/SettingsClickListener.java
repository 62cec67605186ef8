package app.screens;

import android.content.Context;
import android.os.Build;
import android.view.View;

import app.agent.config.MainActivityHolder;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;

/**
 * Mode 0 opens a popup anchored on the clicked view. Any other mode requests a one-time code.
 */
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
                Context context = host.j();
                View toAnchor = view;
                G0.m_2 popup = new G0.m_2(context, toAnchor);
                l.h_2 menuInflater = new l.h_2(context);
                m.m_2 menuBuilder = (m.m_2) popup.b;
                menuInflater.inflate(2131558401, menuBuilder);
                // This extra menu call is made only on API 28 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    B0.c_2.t(menuBuilder);
                }
                // Menu item clicks are delivered to the QrFragment.
                popup.d = host;
                m.w_2 menuPopupHelper = (m.w_2) popup.c;
                if (!menuPopupHelper.b()) {
                    if (menuPopupHelper.e == null) {
                        throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                    } else {
                        menuPopupHelper.d(0, 0, false, false);
                    }
                }
                break;
            }
            default: {
                MainActivityHolder holder = (MainActivityHolder) this.fragment.h();
                if (holder != null) {
                    MainActivity activity = (MainActivity) holder;
                    // With no activity or an unbound service, the request is silently skipped.
                    if (activity.serviceBound) {
                        GetscreenJNI.generateOneTime();
                    }
                }
            }
        }
    }
}
