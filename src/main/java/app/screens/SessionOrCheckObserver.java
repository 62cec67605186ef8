/*
 * Updates one of two screens from live data, depending on kind. Kind 0 fills a TimerFragment's
 * session panel with the elapsed time, connection info and the session's login or link. Any other
 * kind mirrors a Boolean into a settings CheckBox, whose enabled state follows the
 * SettingsFragment policy check. The host fragment and the view must be the types their kind
 * expects.
 */
package app.screens;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.agent.config.AgentUtils;
import me.getscreen.agent.GetscreenSession;
import me.getscreen.agent.R;
import me.getscreen.agent.ui.SettingsFragment;

/**
 * Handles multiple observer cases for different fragments
 */
public final class SessionOrCheckObserver implements androidx.lifecycle.Observer {

    public final int kind;
    public final androidx.fragment.app.Fragment host;
    /**
     * For kind 0 this is the fragment's root view, searched for the panel's text views; for other
     * kinds it is the CheckBox itself.
     */
    public final View view;

    public SessionOrCheckObserver(androidx.fragment.app.Fragment host,View view,int kind) {
        this.kind = kind;
        this.host = host;
        this.view = view;
    }

    @Override
    public final void onChanged(Object o) {

        androidx.fragment.app.Fragment host = this.host;
        View v = this.view;

        switch (kind) {
            case 0: // session details
                // The session may be null when none is active; the info and login fields below are
                // then cleared, and the null is still passed to the duration formatter.
                GetscreenSession session = (GetscreenSession) o;
                // Update elapsed time
                TextView elapsedText = v.findViewById(R.id.elapsed_time);
                if (elapsedText != null) {
                    elapsedText.setText(AgentUtils.formatDuration(session));
                }
                // Update session info
                TextView infoTextView = v.findViewById(R.id.view_Info);

                if (infoTextView != null) {

                    if(session != null) {
                        // The session's browser, city and ip fill the connection_info string's
                        // three arguments in that order.
                        String formattedText = ((TimerFragment) host).getResources().getString(R.string.connection_info,session.browser,session.city,session.ip);
                        infoTextView.setText(formattedText);
                    } else {
                        infoTextView.setText("");
                    }
                }

                // Update login/link text
                TextView loginTextView = v.findViewById(R.id.login_link_text);
                if (loginTextView != null) {
                    // Tracks whether a non-empty value was shown; login wins over link, so login
                    // "a" shows "a" while login "" with link "x" shows "x".
                    boolean append = false;
                    if(session != null) {
                        String login = session.login;

                        if(login != null && !login.equals("")) {
                            loginTextView.setText(session.login);
                            append = true;
                        }
                    }

                    if(!append) {
                        if(session != null) {
                            String link = session.link;

                            if(link != null && !link.equals("")) {
                                loginTextView.setText(session.link);
                                append = true;
                            }
                        }

                        // With neither value present, the text left from a previous session is
                        // cleared.
                        if(!append) {
                            loginTextView.setText("");
                        }
                    }
                }
                break;
            default: { // settings checkbox
                Boolean checked = (Boolean) o;
                CheckBox checkBox = (CheckBox) v;
                // Unboxing a null value would throw here, so the observed source must publish
                // non-null Booleans.
                checkBox.setChecked(checked);
                SettingsFragment settings = (SettingsFragment) host;
                // The enabled state is recomputed only when the observed value changes, not when
                // the policy alone changes.
                checkBox.setEnabled(settings.isPolicyEnabled());
                break;
            }
        }
    }
}
