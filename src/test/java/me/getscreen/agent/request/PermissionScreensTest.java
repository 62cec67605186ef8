/*
 * Exercises each permission request screen. A test asks the running service (or the settings tab)
 * for a permission and captures the intent this starts. It builds the screen from that intent and
 * presses a dialog button. Accept must start the matching settings page for a result with request
 * code 1001. Decline reports to GetscreenJNI, starts nothing and finishes the screen. Shadow state
 * set before a screen is built (app ops, external volumes, overlay permission, manufacturer) picks
 * the branch the screen takes.
 */
package me.getscreen.agent.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.R;
import me.getscreen.agent.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    /**
     * The data string expected on the settings intents: the package scheme with the app's package
     * name.
     */
    private static final String PKG = "package:me.getscreen.agent";
    private TestApp app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /**
     * Clears earlier intents first, so the one returned is caused by the action. Idling the main
     * looper lets a posted start happen before the read.
     */
    private Intent requested(Runnable action) {
        shadowOf(app.app).clearNextStartedActivities();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.app).getNextStartedActivity();
    }

    private static <T extends Activity> T show(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume; the idle lets work posted
        // during setup run before a button is pressed.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Presses a button of the dialog shown last, then runs what the click posted.
     */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the started intent so the caller can check its data or send a result back to the
     * screen.
     */
    private static IntentForResult accept(Activity screen, String action, int code) {
        press(DialogInterface.BUTTON_POSITIVE);
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(code, started.requestCode);
        return started;
    }

    /**
     * reported is a Boolean so that null can assert nothing was reported, as with the battery
     * screen.
     */
    private static void decline(Activity screen, String permission, Boolean reported) {
        shadowOf(screen).clearNextStartedActivities();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(reported, GetscreenJNI.getPermissionResult(permission));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inputScreenOpensAccessibilitySettingsOrReportsDenied() {
        app = TestApp.start();
        Intent intent = requested(() -> app.service.get().requestAccessibilityPermission(false));
        ComponentName settings = new ComponentName("com.android.settings", "Settings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The settings activity and its DEFAULT-category filter are registered after the intent is
        // captured but before the screen is built, so accept can resolve a page to open.
        shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(settings, filter);

        InputRequestActivity screen = show(InputRequestActivity.class, intent);
        IntentForResult started = accept(screen, Settings.ACTION_ACCESSIBILITY_SETTINGS, 1001);
        // Nothing is reported while the page is open; the RESULT_CANCELED that comes back is
        // reported as false and the screen finishes.
        assertNull(GetscreenJNI.getPermissionResult("input"));
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Boolean.FALSE, GetscreenJNI.getPermissionResult("input"));
        assertTrue(screen.isFinishing());

        // Clears the stored result, so decline checks a fresh false and not the one reported
        // above.
        GetscreenJNI.reset();
        decline(show(InputRequestActivity.class, intent), "input", false);
    }

    @Test
    public void overlayScreenOpensItsPermissionPageOrReportsDenied() {
        app = TestApp.start();
        Intent intent = requested(() -> app.service.get().requestOverlayPermission(false));
        SAWRequestActivity screen = show(SAWRequestActivity.class, intent);
        IntentForResult started = accept(screen, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 1001);
        // The overlay page is opened for this app's package.
        assertEquals(PKG, started.intent.getDataString());
        decline(show(SAWRequestActivity.class, intent), "overlay", false);
    }

    private static void appOp(int op, int mode) {
        // Sets the mode for this process's uid and the app package in the shadow AppOpsManager;
        // ops are given by number.
        shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(op, Process.myUid(), "me.getscreen.agent", mode);
    }

    /** Robolectric has no external volume until one is added. */
    private static void allFilesAccess(int mode) {
        // The directory name only has to exist so that a volume is present.
        ShadowEnvironment.addExternalDir("volume");
        appOp(92, mode); // OP_MANAGE_EXTERNAL_STORAGE
    }

    @Test
    public void storageScreenOpensAllFilesAccessOrReportsDenied() {
        // The op is errored before start, so access is not held and accept opens the all-files
        // access page.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        app = TestApp.start();
        Intent intent = requested(() -> app.service.get().requestStoragePermission(false));
        StorageRequestActivity screen = show(StorageRequestActivity.class, intent);
        IntentForResult started = accept(screen, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, 1001);
        assertEquals(PKG, started.intent.getDataString());
        decline(show(StorageRequestActivity.class, intent), "storage", false);
    }

    @Test
    public void batteryScreenFromSettingsOpensTheExemptionRequestOrJustCloses() {
        app = TestApp.start();
        app.tab(R.id.navigation_settings);
        // Here the screen comes from the settings tab's battery box, not from a service request.
        Intent intent = requested(() -> app.view(R.id.ignore_battery).performClick());
        BatteryRequestActivity screen = show(BatteryRequestActivity.class, intent);
        // The static flag is set while the screen shows and cleared once accept starts the
        // exemption request.
        assertTrue(BatteryRequestActivity.mBatteryOptimizationRequested);
        IntentForResult started = accept(screen, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, 1001);
        assertEquals(PKG, started.intent.getDataString());
        assertFalse(BatteryRequestActivity.mBatteryOptimizationRequested);
        // Even RESULT_OK is reported as false; the power manager was never told to grant the
        // exemption.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Boolean.FALSE, GetscreenJNI.getPermissionResult("battery"));

        GetscreenJNI.reset();
        // Declining the battery screen reports nothing, hence null.
        decline(show(BatteryRequestActivity.class, intent), "battery", null);
    }

    @Test
    public void acceptWithoutASettingsPageReportsAtOnce() {
        // no accessibility settings app: a toast, and the state is reported
        InputRequestActivity input = show(InputRequestActivity.class, null);
        // Built with a null intent and with no accessibility settings activity registered, the
        // screen has no page to open. Accept shows the toast, reports false and finishes.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_open_accessibility_settings), ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.FALSE, GetscreenJNI.getPermissionResult("input"));
        assertTrue(input.isFinishing());

        // overlay already allowed: granted at once, except on Xiaomi, which opens MIUI's editor
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays already allowed, accept starts nothing for a result and reports true.
        SAWRequestActivity saw = show(SAWRequestActivity.class, null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(saw).getNextStartedActivityForResult());
        assertEquals(Boolean.TRUE, GetscreenJNI.getPermissionResult("overlay"));
        // The vendor manufacturer, together with the op set below to ignored, makes the same
        // accept open the vendor security-centre package with request code 1002.
        ShadowBuild.setManufacturer("Xiaomi");
        appOp(10008, AppOpsManager.MODE_IGNORED); // MIUI's auto start
        saw = show(SAWRequestActivity.class, null);
        press(DialogInterface.BUTTON_POSITIVE);
        IntentForResult miui = shadowOf(saw).getNextStartedActivityForResult();
        assertEquals("com.miui.securitycenter", miui.intent.getComponent().getPackageName());
        assertEquals(1002, miui.requestCode);

        // all-files access already held: granted at once
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // With the op now allowed and a volume present, accept starts no page and reports true.
        StorageRequestActivity storage = show(StorageRequestActivity.class, null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(storage).getNextStartedActivityForResult());
        assertEquals(Boolean.TRUE, GetscreenJNI.getPermissionResult("storage"));
    }
}
