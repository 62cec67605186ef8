/*
 * Drives the settings tab under Robolectric through the shared TestApp harness. Each test calls
 * settings() to start a fresh app and switch to the tab, then clicks views. It checks the stored
 * state, the visibility of the hint views and the next intent the application started. The @After
 * hook stops whichever instance app holds at the end. The battery test stops its first instance
 * itself and restarts the app with the leanback feature set.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import me.getscreen.agent.request.BatteryRequestActivity;

/** The settings tab's start on boot, battery optimisation, version, log sharing and exit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSystemTest {
    private TestApp app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * A fresh start resets the engine and the config manager, so each test begins from default
     * settings. Package manager or build shadows changed before this call are already in place
     * when the tab reads them.
     */
    private void settings() {
        app = TestApp.start();
        app.tab(R.id.navigation_settings);
    }

    private int visibility(int id) {
        return app.view(id).getVisibility();
    }

    /**
     * Pops one recorded activity intent per call; null means nothing was started since the last
     * pop.
     */
    private Intent started() {
        return shadowOf(app.app).getNextStartedActivity();
    }

    @Test
    public void startOnBootIsStoredAndShowsTheVendorHint() {
        // The vendor manufacturer plus a registered activity for the component below are what let
        // the autostart hint appear and lead to that component. The hint stays hidden while the
        // box is unchecked.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName vendor = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registers the vendor activity in the shadow package manager before the app starts, so it
        // resolves when the hint is clicked.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(vendor);
        settings();
        assertFalse(((CheckBox) app.view(R.id.start_on_boot)).isChecked());
        assertEquals(View.GONE, visibility(R.id.hint_for_autostart));
        // Checking the box is stored at once: isAutoStartEnabled reads the stored flag, and the
        // hint shows only while it is on.
        app.view(R.id.start_on_boot).performClick();
        assertTrue(OnBootReceiver.isAutoStartEnabled(app.app));
        assertEquals(View.VISIBLE, visibility(R.id.hint_for_autostart));
        // The hint click must start exactly the registered vendor component.
        app.view(R.id.hint_for_autostart).performClick();
        assertEquals(vendor, started().getComponent());
        // Unchecking clears the stored flag and hides the hint again.
        app.view(R.id.start_on_boot).performClick();
        assertFalse(OnBootReceiver.isAutoStartEnabled(app.app));
        assertEquals(View.GONE, visibility(R.id.hint_for_autostart));
    }

    @Test
    public void versionLabelLongPressSharesTheLogFiles() throws Exception {
        settings();
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) app.view(R.id.app_version)).getText().toString());
        // the block-list fetch logs from its own thread; let it finish before the folder is set up
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("block-list")) t.join(10000);
        }
        // The logger path is the folder the engine was started with. Emptying it first means the
        // share sees only the files created below.
        File logs = new File(GetscreenJNI.getLoggerPath());
        for (File f : logs.listFiles()) assertTrue(f.delete());
        // Two .log files and one .txt file: the share must carry only the two .log files. That
        // gives 2 URIs, each with the content scheme and the app's provider authority.
        for (String name : new String[] {"engine.log", "service.log", "notes.txt"}) {
            assertTrue(new File(logs, name).createNewFile());
        }
        // A long press on the label, not a click, sends the files through a chooser that wraps an
        // ACTION_SEND_MULTIPLE intent.
        app.view(R.id.app_version_label).performLongClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("me.getscreen.agent.provider", uri.getAuthority());
            assertTrue(uri.getPath().endsWith(".log"));
        }

        // With the folder empty, a second long press shows the share_logs_none toast and starts
        // nothing, so started() returns null.
        for (File f : logs.listFiles()) assertTrue(f.delete());
        app.view(R.id.app_version_label).performLongClick();
        assertEquals(app.app.getString(R.string.share_logs_none), ShadowToast.getTextOfLatestToast());
        assertEquals(null, started());
    }

    @Test
    public void exitStopsTheServiceAndClosesTheTask() {
        settings();
        // Clicking the view with this id must stop MainService by itself and finish the activity.
        // app.service is the controller TestApp bound, so isStoppedBySelf checks that same service
        // instance.
        app.view(R.id.generate_device_name).performClick();
        assertTrue(shadowOf(app.service.get()).isStoppedBySelf());
        assertTrue(app.activity.isFinishing());
    }

    /** Rules: battery box follows the exemption and opens the matching screen; no vendor, no hints; TV hides it. */
    @Test
    public void batteryOptionFollowsExemptionAndHintsNeedAVendor() {
        // On a device without leanback the battery row is visible. Its box starts unchecked
        // because the shadow power manager reports no exemption yet.
        settings();
        CheckBox battery = app.view(R.id.ignore_battery);
        assertEquals(View.VISIBLE, visibility(R.id.ignore_battery_inverted));
        assertFalse(battery.isChecked());
        // Without the exemption, a click opens BatteryRequestActivity. Once the exemption is
        // granted, the same click opens the system battery optimisation list instead.
        battery.performClick();
        assertEquals(BatteryRequestActivity.class.getName(), started().getComponent().getClassName());
        PowerManager pm = (PowerManager) app.app.getSystemService(Context.POWER_SERVICE);
        // Grants the exemption in the shadow. The box is polled because the app picks the change
        // up through timers that waitUntil drives by idling the main looper.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.app.getPackageName(), true);
        TestApp.waitUntil(battery::isChecked);
        battery.performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
        // Clicking a checked box revokes nothing; the box stays checked while the exemption holds.
        TestApp.waitUntil(battery::isChecked);
        // With no vendor manufacturer set, start on boot is stored but neither hint is shown.
        app.view(R.id.start_on_boot).performClick();
        assertTrue(OnBootReceiver.isAutoStartEnabled(app.app));
        assertEquals(View.GONE, visibility(R.id.hint_for_autostart));
        assertEquals(View.GONE, visibility(R.id.hint_for_ignore_battery));

        // Stops the first instance before restarting with the leanback feature, which hides the
        // battery row; the @After hook then stops the second instance.
        app.stop();
        shadowOf(app.app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        settings();
        assertEquals(View.GONE, visibility(R.id.ignore_battery_inverted));
    }
}
