/*
 * Turns a click into the action chosen by its code. Only code 0 is handled: it reads the
 * dashboard's current contact link from the shared view model and opens it with an ACTION_VIEW
 * intent, showing a short toast when no app can take it. Any other code does nothing.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import me.getscreen.agent.R;

/**
 * Opens the contact link
 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * Action 0 expects a DashboardFragment target.
     */
    public final int action;
    /**
     * Cast according to the action code on each click, so it must be the type that code expects.
     */
    public final Object target;

    public ActionClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {

        switch (action) {
            case 0: { // Contact link click - target is fragment
                DashboardFragment fragment = (DashboardFragment) target;
                String linkUrl = (String) fragment.viewModel.contactLink.getValue();
                // An empty link makes the click do nothing; the contact view is also hidden for an
                // empty link by its observer.
                if (!linkUrl.isEmpty()) {
                    Uri uri = Uri.parse(linkUrl);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        fragment.startActivity(browserIntent);
                    } catch (Exception ex) {
                        if (view != null && view.getContext() != null) {
                            Toast.makeText(view.getContext(), R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
        }
    }
}
