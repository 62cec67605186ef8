/*
 * Applies the server dialog's choice when Save is pressed. With the custom box checked it passes
 * the typed text to GetscreenJNI.changeServer; otherwise it passes an empty string.
 */
package app.screens;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;

public final class ServerSaveListener implements DialogInterface.OnClickListener {
    public final EditText serverField;
    public final CheckBox customCheck;
    public final MainActivity activity;

    public ServerSaveListener(EditText serverField, CheckBox customCheck, MainActivity activity) {
        this.serverField = serverField;
        this.customCheck = customCheck;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Editable server = serverField.getText();
        boolean isCustom = customCheck.isChecked();
        // Both branches need a bound activity. When the activity is unbound, the choice is dropped
        // without any notice.
        if (isCustom) {
            String val = server.toString();
            if (activity.bound) {
                GetscreenJNI.changeServer(val);
            }
        } else if (activity.bound) {
            GetscreenJNI.changeServer("");
        }
    }
}
