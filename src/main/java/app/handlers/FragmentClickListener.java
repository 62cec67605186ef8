/*
 * One click listener serves two screens, chosen by kind. Kind 1 starts a browser view of the
 * registration page and shows a toast if no activity can take it. Every other kind, not only 2,
 * goes to the disconnect branch, which tells the engine to end the session only when the fragment
 * still has its MainActivity and that activity is bound to MainService.
 */
package app.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.R;

/**
 * Kind 1: the login screen's logo opens the registration page. Kind 2: the timer screen's
 * disconnect button ends the active session through the engine.
 */
public final class FragmentClickListener implements View.OnClickListener {

    public final int kind;
    public final Fragment fragment;

    public FragmentClickListener(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://agent-vendor.example/registration?utm_source=agent-vendor&utm_medium=application&utm_campaign=registration"));
                // startActivity throws when no installed app handles the view intent, so the
                // failure becomes a short toast instead of a crash.
                try {
                    fragment.startActivity(intent);
                } catch (Exception exception) {
                    Toast.makeText(view.getContext(), R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                // getActivity returns null once the fragment is detached, hence the null check
                // before reading bound.
                MainActivity activity = (MainActivity) fragment.getActivity();
                // While the service is unbound the click does nothing.
                if (activity != null && activity.bound) {
                    GetscreenJNI.logger(1, "MainService", "disconnect");
                    GetscreenJNI.disconnect();
                }
                break;
            }
        }
    }
}
