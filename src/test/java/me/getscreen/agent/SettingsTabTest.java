/*
 * Checks the settings tab's permission boxes, device name field and server dialog against the
 * engine state held statically in GetscreenJNI. Each test starts a fresh TestApp, which resets
 * that state. After each click, settle() lets the events the engine queued reach the view model
 * before boxes or fields are read. Engine changes made straight from a test, through parseConfig
 * or changeServer, are followed by settle() or by opening the dialog in the same way. One test
 * writes config.properties into the external files folder before start, so managed values are read
 * at launch.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab's remote-access permissions, device name and server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private TestApp app;
    private InputService input;

    @After
    public void stop() {
        if (input != null) input.onUnbind(null);
        app.stop();
    }

    private CheckBox box(int id) {
        return app.view(id);
    }

    /** Clicks a box, then lets the engine's events reach the model. */
    private void click(int id) {
        box(id).performClick();
        app.settle();
    }

    /**
     * Re-read on each call, so after a new dialog opens it returns that one rather than an earlier
     * dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void settings() {
        app = TestApp.start();
        app.tab(R.id.navigation_settings);
    }

    @Test
    public void permissionBoxesChangeTheEngine() {
        // A connected InputService before start makes control available: the accessibility hint
        // text is empty and allow_control starts checked.
        input = Robolectric.buildService(InputService.class).create().get();
        input.onServiceConnected();
        settings();
        assertEquals("", ((TextView) app.view(R.id.accessibility_hint)).getText().toString()); // control works here
        assertTrue(box(R.id.allow_control).isChecked());
        // allow_control is the inverse of only-view: unchecking sets isOnlyView true, and checking
        // clears it.
        click(R.id.allow_control);
        assertTrue(GetscreenJNI.isOnlyView());
        assertFalse(box(R.id.allow_control).isChecked());
        click(R.id.allow_control);
        assertFalse(GetscreenJNI.isOnlyView());
        assertTrue(box(R.id.allow_control).isChecked());

        click(R.id.allow_config); // unchecking turns one-time access off at once
        assertFalse(GetscreenJNI.isOneTime());
        click(R.id.allow_config); // checking asks first: cancel clears the box
        assertTrue(dialog().isShowing());
        // The confirmation dialog cannot be dismissed by back or an outside touch, so only its
        // buttons decide.
        assertFalse(shadowOf(dialog()).isCancelable());
        // Negative keeps one-time off and also unchecks the box that the click had checked.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertFalse(GetscreenJNI.isOneTime());
        assertFalse(box(R.id.allow_config).isChecked());
        click(R.id.allow_config); // confirm turns it on
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(GetscreenJNI.isOneTime());
        assertTrue(box(R.id.allow_config).isChecked());

        // File download starts on after a reset; unchecking the box turns it off in the engine.
        click(R.id.allow_file_transfer);
        assertFalse(GetscreenJNI.isFileDownload());
        assertTrue(box(R.id.allow_session_confirmation).isChecked()); // the inverse of confirmation
        click(R.id.allow_session_confirmation);
        assertTrue(GetscreenJNI.isConfirmation());
    }

    @Test
    public void deviceNameAndCustomServerReachTheEngine() {
        settings();
        EditText name = app.view(R.id.device_name);
        // The field starts with the name the engine generated at registration. The assertion right
        // after setText shows the new name reaches the engine without settle().
        assertEquals(GetscreenJNI.getName(), name.getText().toString());
        name.setText("Office tablet");
        assertEquals("Office tablet", GetscreenJNI.getName());

        app.view(R.id.server_url).performClick();
        app.settle();
        EditText server = dialog().findViewById(R.id.server_name);
        // server_name stays disabled until custom_mode is checked; after that, the positive button
        // passes the text on as a custom server.
        assertFalse(server.isEnabled());
        ((CheckBox) dialog().findViewById(R.id.custom_mode)).performClick();
        assertTrue(server.isEnabled());
        server.setText("https://remote.example");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // The value is stored as typed, scheme included, and the server is marked as custom.
        assertEquals("https://remote.example", GetscreenJNI.getServer());
        assertTrue(GetscreenJNI.isCustomServer());
    }

    /** Rules: the engine's name refills the field; cancel changes nothing; an unchecked box saves the default. */
    @Test
    public void engineNameFillsFieldAndServerDialogCancelOrDefault() {
        settings();
        // A config from the engine side changes the name, and after settle() the field shows it.
        // So the field follows engine name events, not only user input.
        GetscreenJNI.parseConfig("Name=Hall screen");
        app.settle();
        assertEquals("Hall screen", ((EditText) app.view(R.id.device_name)).getText().toString());

        // A custom server set before the dialog opens makes it start with the field enabled and
        // filled with that server.
        GetscreenJNI.changeServer("custom.example");
        app.view(R.id.server_url).performClick();
        app.settle();
        EditText server = dialog().findViewById(R.id.server_name);
        assertTrue(server.isEnabled());
        assertEquals("custom.example", server.getText().toString());
        server.setText("other.example");
        // Cancel throws the edited text away; the engine keeps custom.example.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertEquals("custom.example", GetscreenJNI.getServer());

        // Unchecking custom_mode, which is checked because a custom server is set, disables the
        // field again.
        app.view(R.id.server_url).performClick();
        app.settle();
        ((CheckBox) dialog().findViewById(R.id.custom_mode)).performClick();
        assertFalse(((EditText) dialog().findViewById(R.id.server_name)).isEnabled());
        // Confirming with custom mode off sends the default: the engine reports no custom server
        // and an empty server string.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertFalse(GetscreenJNI.isCustomServer());
        assertEquals("", GetscreenJNI.getServer());
    }

    /** Managed values lock only their own control; lockSettings locks all, and unlocking keeps the presets. */
    @Test
    public void managedValuesAndLockSettingsLockControls() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Three managed keys, each locking its own control. That is why free marks
        // allow_file_transfer, start_on_boot and device_name as disabled.
        try (FileWriter out = new FileWriter(new File(dir, "config.properties"))) {
            out.write("FileTransfer=false\nDeviceName=Kiosk 7\nAutoStart=true\n");
        }
        settings();
        int[] all = {R.id.allow_control, R.id.allow_config, R.id.allow_file_transfer,
                R.id.allow_session_confirmation, R.id.start_on_boot, R.id.device_name, R.id.server_url,
                R.id.ignore_battery};
        // Lines up with all by index: false at indices 2, 4 and 5 for the three managed controls.
        boolean[] free = {true, true, false, true, false, false, true, true};
        assertEnabled(all, free);
        assertFalse(GetscreenJNI.isFileDownload());
        assertFalse(box(R.id.allow_file_transfer).isChecked());
        assertEquals("Kiosk 7", ((EditText) app.view(R.id.device_name)).getText().toString());
        // The managed AutoStart value checks start_on_boot only after the app's timers run, so the
        // box is polled.
        TestApp.waitUntil(box(R.id.start_on_boot)::isChecked);

        // LockSettings arrives as a config string that queues the lock event; settle() lets the
        // app apply it.
        GetscreenJNI.parseConfig("LockSettings=true");
        app.settle();
        // all locked but the battery box, which stays open while unchecked
        assertEnabled(all, new boolean[] {false, false, false, false, false, false, false, true});
        // Turning the lock off must bring back the first pattern, with the three managed controls
        // still disabled.
        GetscreenJNI.parseConfig("LockSettings=false");
        app.settle();
        assertEnabled(all, free);
    }

    /**
     * The loop runs over ids.length, so enabled must be at least as long. The resource entry name
     * is the failure message, so a mismatch names the control.
     */
    private void assertEnabled(int[] ids, boolean[] enabled) {
        for (int i = 0; i < ids.length; i++) {
            View v = app.view(ids[i]);
            assertEquals(app.activity.getResources().getResourceEntryName(ids[i]), enabled[i], v.isEnabled());
        }
    }
}
