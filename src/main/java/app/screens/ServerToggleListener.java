/*
 * Keeps the server name field editable only while the custom server box is checked, enabling or
 * disabling it on every change.
 */
package app.screens;

import android.widget.CompoundButton;
import android.widget.EditText;

public final class ServerToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final EditText editText;

    public ServerToggleListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        editText.setEnabled(isChecked);
    }
}
