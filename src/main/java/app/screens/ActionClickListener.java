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
                String linkUrl = (String) fragment.viewModel.contactLink.d();
                // The link value must be non-null. An empty link makes the click do nothing.
                if (!linkUrl.isEmpty()) {
                    Uri uri = Uri.parse(linkUrl);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        fragment.R(browserIntent);
                    } catch (Exception ex) {
                        if (view != null && view.getContext() != null) {
                            Toast.makeText(view.getContext(), 2131820601, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            case 1: // target is a date picker
                ((com.google.android.material.datepicker.k_2) target).W();
                throw null;
            case 2: { // Clear text button click
                k1.d_2 dialog = (k1.d_2) target;
                EditText input = dialog.i;
                if (input != null) {
                    Editable txt = input.getText();
                    if (txt != null) {
                        txt.clear();
                    }

                    dialog.q();
                }
                break;
            }
            case 3:
                ((k1.j_2) target).u();
                break;
            default: { // Password visibility toggle
                k1.v_2 directDial = (k1.v_2) target;
                TextView password =  directDial.f;
                if( password != null)
                {
                    // The caret position is saved because changing the transformation method can
                    // move the caret. It is restored afterwards.
                    int position = password.getSelectionEnd();
                    TextView pass = directDial.f;
                    // A masked field becomes plain text, and anything else becomes masked.
                    if (pass != null && pass.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        directDial.f.setTransformationMethod(null);// Show password
                    } else {
                        directDial.f.setTransformationMethod(PasswordTransformationMethod.getInstance()); // Hide password
                    }

                    // getSelectionEnd returns -1 when there is no selection, so negative positions
                    // are not restored.
                    if(position >= 0) {
                        directDial.f.setSelection(position);
                    }
                    directDial.q();
                }
                break;
            }
        }
    }
}
