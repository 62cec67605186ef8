package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Handles multiple click actions (contact link, text field icons)
 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * The type of target depends on action: 0 DashboardFragment, 1 date picker, and 2 and above
     * the type cast in that branch.
     */
    public final int action;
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
                // The link value must be non-null. An empty link makes the click do nothing.
                if (!linkUrl.isEmpty()) {
                    Uri uri = Uri.parse(linkUrl);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        fragment.startActivity(browserIntent);
                    } catch (Exception ex) {
                        if (view != null && view.getContext() != null) {
                            Toast.makeText(view.getContext(), 2131820601, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
        }
    }
}
