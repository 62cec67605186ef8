/*
 * Checks where agent settings come from and which source wins: a properties file in shared storage
 * or in the app's external files dir, intent extras on launch, and managed app restrictions. Most
 * tests write a file, start the app through TestApp, then poll the GetscreenJNI getters until the
 * engine reflects the values. The settings tab is checked for boxes locked by the file or
 * restrictions. The last test drives ConfigManager directly on a fresh singleton to pin down key
 * casing, aliases, precedence and the fate of refused extras. stop() deletes both files so one
 * test's config never leaks into the next.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.agent.config.ConfigManager;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * The Robolectric application context, shared by the file paths, broadcasts and the
     * restrictions service.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private TestApp app;

    @After
    public void stop() {
        // configManagerRules never assigns app, so the null check avoids a NullPointerException
        // there.
        if (app != null) app.stop();
        shared().delete();
        local().delete();
    }

    /**
     * The shared-storage config; configManagerRules shows it wins over local() when both exist.
     */
    private File shared() {
        return new File(Environment.getExternalStorageDirectory(), "Getscreen/config.properties");
    }

    /**
     * The app-private config in the external files dir, used when the shared one is absent.
     */
    private File local() {
        return new File(ctx.getExternalFilesDir(null), "config.properties");
    }

    private static File write(File f, String text) throws Exception {
        // Creates the Getscreen folder under shared storage on first use; the external files dir
        // may also not exist yet.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * Reads the whole engine log each time, so the result reflects every refusal so far in the
     * run, not just the latest one.
     */
    private static boolean refusedExtrasLogged() throws Exception {
        return Files.readString(new File(GetscreenJNI.getLoggerPath(), "engine.log").toPath())
                .contains("configuration from intent is not allowed");
    }

    private static Intent extra(String key, String value) {
        return new Intent(Intent.ACTION_MAIN).putExtra(key, value);
    }

    @Test
    public void configFileIsAppliedAfterRegistrationAndLocksTheFileTransferBox() throws Exception {
        write(shared(), "Server=https://agent.corp.example\nLogin=it@corp.example\nDeviceName=Front desk\nFileTransfer=false\n");
        app = TestApp.start();
        // Login is polled rather than read at once because the file is applied only after the
        // engine registers.
        TestApp.waitUntil(() -> "it@corp.example".equals(GetscreenJNI.getLogin()));
        assertEquals("https://agent.corp.example", GetscreenJNI.getServer());
        assertEquals("Front desk", GetscreenJNI.getName());
        assertFalse(GetscreenJNI.isFileDownload());
        app.tab(R.id.navigation_settings);
        // FileTransfer=false both clears the engine flag and disables the box, so the user cannot
        // override a file-set value.
        assertFalse(app.view(R.id.allow_file_transfer).isEnabled());
        assertFalse(app.<CheckBox>view(R.id.allow_file_transfer).isChecked());
        // Keys absent from the file leave their boxes editable.
        assertTrue(app.view(R.id.allow_session_confirmation).isEnabled());
    }

    @Test
    public void changedConfigFileIsAppliedWithinATick() throws Exception {
        File f = write(local(), "DeviceName=Before\n");
        app = TestApp.start();
        TestApp.waitUntil(() -> "Before".equals(GetscreenJNI.getName()));
        // Control=false is expected to put the engine in view-only mode, checked below.
        write(f, "DeviceName=After\nControl=false\n");
        // Moves the timestamp five seconds ahead so the rewrite differs from the first write even
        // when both land in the same second.
        f.setLastModified(f.lastModified() + 5000);
        long start = System.currentTimeMillis();
        TestApp.waitUntil(() -> "After".equals(GetscreenJNI.getName()));
        // The change must be picked up in under three seconds.
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertTrue(GetscreenJNI.isOnlyView());
    }

    @Test
    public void loginExtraAppliesWithoutAFileAndIsRefusedWithOne() throws Exception {
        app = TestApp.start(extra("Login", "me@home.example"));
        assertEquals("me@home.example", GetscreenJNI.getLogin());
        app.stop();

        write(local(), "DeviceName=Kiosk\n");
        // The lowercase key shows that extra keys are matched in any case; here it is refused only
        // because a config file now exists.
        app = TestApp.start(extra("login", "me@home.example"));
        TestApp.waitUntil(() -> "Kiosk".equals(GetscreenJNI.getName()));
        // Login stays empty: the refused extra is neither applied nor replaced by anything from
        // the file.
        assertEquals("", GetscreenJNI.getLogin());
        assertTrue(refusedExtrasLogged());
    }

    @Test
    public void bootStartsTheServiceOnlyWhileStartOnBootIsOn() {
        app = TestApp.start();
        app.tab(R.id.navigation_settings);
        CheckBox boot = app.view(R.id.start_on_boot);
        assertFalse(boot.isChecked());
        // Clears the launch's own start of MainService, so any later entry can only come from the
        // boot broadcast.
        shadowOf(app.app).clearStartedServices();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.waitUntil(() -> true);
        assertNull(shadowOf(app.app).getNextStartedService());

        // Ticking the box turns start-on-boot on, so the second boot broadcast must start
        // MainService.
        boot.performClick();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.waitUntil(() -> true);
        Intent started = shadowOf(app.app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void managedRestrictionsWinOverTheFileAndExtras() throws Exception {
        write(shared(), "DeviceName=From file\n");
        Bundle managed = new Bundle();
        // Restriction keys are matched in any case here too: "name" sets the device name, and
        // DISABLE_CONFIRMATION false turns confirmation on.
        managed.putString("name", "Managed");
        managed.putBoolean("DISABLE_CONFIRMATION", false);
        shadowOf((RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
        app = TestApp.start(extra("Server", "https://other.example"));
        TestApp.waitUntil(() -> "Managed".equals(GetscreenJNI.getName()));
        assertTrue(GetscreenJNI.isConfirmation());
        // The Server extra is refused because restrictions are present, and the file's DeviceName
        // loses to the managed name.
        assertEquals("", GetscreenJNI.getServer());
        assertTrue(refusedExtrasLogged());
        app.tab(R.id.navigation_settings);
        assertFalse(app.view(R.id.allow_session_confirmation).isEnabled());
        assertFalse(app.view(R.id.device_name).isEnabled());
        // Only settings that restrictions set are locked; file transfer is not among them and
        // stays editable.
        assertTrue(app.view(R.id.allow_file_transfer).isEnabled());
    }

    @Test
    public void configManagerRules() throws Exception {
        // Resets the engine and drops the ConfigManager singleton, so getInstance builds a manager
        // with no state left by earlier tests.
        GetscreenJNI.reset();
        ConfigManager.instance = null;
        ConfigManager cm = ConfigManager.getInstance();
        // an extra that comes before the engine registers waits for it (TaskRunnable 5)
        cm.readIntentExtras(ctx, extra("REGISTER", "early@home.example"));
        assertEquals("", GetscreenJNI.getLogin());
        // Creating the service lets the engine register, which releases the waiting REGISTER extra
        // as the login.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        try {
            TestApp.waitUntil(() -> "early@home.example".equals(GetscreenJNI.getLogin()));

            // the shared-storage file wins over the app's; keys in any case, aliases,
            // disable_confirmation inverted, Config handed to the engine, AutoStart stored
            write(local(), "name=Local\n");
            // Shows in one file: upper- and mixed-case keys, Email as a login alias, the inverted
            // confirmation flag, a Config line passed on to the engine, and auto_start stored for
            // OnBootReceiver.
            write(shared(), "NAME=Shared\nEmail=it@corp.example\nDisable_Confirmation=false\nauto_start=true\nconfig=onlyview=1\n");
            cm.loadRestrictions(ctx);
            cm.readIntentExtras(ctx, extra("Server", "https://other.example"));
            assertEquals("Shared", GetscreenJNI.getName());
            assertEquals("it@corp.example", GetscreenJNI.getLogin());
            assertTrue(GetscreenJNI.isConfirmation());
            assertTrue(GetscreenJNI.isOnlyView());
            assertTrue(OnBootReceiver.isAutoStartEnabled(ctx));
            // A config file exists, so the Server extra is refused and the server stays empty.
            assertEquals("", GetscreenJNI.getServer());

            // the refused extra is dropped: it is not applied once the files are gone
            shared().delete();
            local().delete();
            // The restrictions-changed broadcast makes the manager reload, and with both files
            // gone it clears configPath.
            ctx.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            TestApp.waitUntil(() -> cm.configPath == null);
            // Had the refused extra been queued, this call would now apply it and set the server.
            cm.applyPendingSettings(ctx);
            assertEquals("", GetscreenJNI.getServer());
        } finally {
            // Destroys the service built above, which TestApp.stop does not own.
            service.destroy();
        }
    }
}
