/*
 * Enables or disables the settings controls from a Boolean LiveData. A true value locks them all,
 * except the battery option when it is unchecked. A false value unlocks each control unless the
 * ConfigManager instance holds a restricted preset for it. The presets are read again on every
 * change, so a new preset takes effect on the next update.
 */
package app.screens;

import android.os.Build;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.lifecycle.Observer;

import app.agent.config.AgentUtils;
import app.agent.config.ConfigManager;
import me.getscreen.agent.ui.SettingsFragment;

/**
 * App live data listener
 */
public final class SettingsStateObserver implements Observer {

    public final SettingsFragment fragment;
    public final CheckBox autoStartCheck;
    public final CheckBox controlCheck;
    public final CheckBox oneTimeCheck;
    public final CheckBox fileTransferCheck;
    public final CheckBox confirmationCheck;
    public final EditText nameField;
    public final Button saveButton;
    public final CheckBox ignoreBatteryCheck;

    public SettingsStateObserver(
            SettingsFragment fragment,
            CheckBox autoStartCheck,
            CheckBox controlCheck,
            CheckBox oneTimeCheck,
            CheckBox fileTransferCheck,
            CheckBox confirmationCheck,
            EditText nameField,
            Button saveButton,
            CheckBox ignoreBatteryCheck) {
        this.fragment = fragment;
        this.autoStartCheck = autoStartCheck;
        this.controlCheck = controlCheck;
        this.oneTimeCheck = oneTimeCheck;
        this.fileTransferCheck = fileTransferCheck;
        this.confirmationCheck = confirmationCheck;
        this.nameField = nameField;
        this.saveButton = saveButton;
        this.ignoreBatteryCheck = ignoreBatteryCheck;
    }

    @Override
    public final void onChanged(Object o) {
        // A null value throws NullPointerException when it is unboxed.
        boolean disabled = (Boolean)o;

        // a control is locked while the configuration holds a preset value for it
        autoStartCheck.setEnabled(!disabled && ConfigManager.getInstance().restrictedAutoStart == null);
        // Remote control also needs the fragment's policy check to pass, besides the
        // platform-version condition.
        controlCheck.setEnabled(!disabled && fragment.isPolicyEnabled() && (AgentUtils.isPreNougat() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N));
        oneTimeCheck.setEnabled(!disabled && ConfigManager.getInstance().restrictedFastAccess == null);
        fileTransferCheck.setEnabled(!disabled && ConfigManager.getInstance().restrictedFileTransfer == null);
        confirmationCheck.setEnabled(!disabled && ConfigManager.getInstance().restrictedConfirmation == null);
        // An empty device-name preset does not lock the field. For example, with disabled false
        // and a preset of "", the field is enabled, while any non-empty preset locks it.
        String namePreset = disabled ? null : ConfigManager.getInstance().restrictedDeviceName;
        nameField.setEnabled(!disabled && (namePreset == null || namePreset.isEmpty()));
        // The save button follows the same rule, using the server preset.
        String serverPreset = ConfigManager.getInstance().restrictedServer;
        saveButton.setEnabled(!disabled && (serverPreset == null || serverPreset.isEmpty()));
        // While locked, the battery option stays enabled only if it is unchecked, so the user can
        // still turn it on. Once it is checked and locked, it becomes disabled.
        ignoreBatteryCheck.setEnabled(!disabled || !ignoreBatteryCheck.isChecked());
    }

}
