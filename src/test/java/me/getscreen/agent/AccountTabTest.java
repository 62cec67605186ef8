/*
 * Robolectric tests of the account tab: login validation and the switch to the device dashboard,
 * the dashboard popup menu with its web link, logout and the rules that change it, and the tab's
 * routing to the session timer. Each test starts a TestApp, drives views through it and waits for
 * the asynchronous UI to change. The after-hook stops the app.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.agent.config.ConfigManager;

@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {
    private TestApp app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Types into the login field and taps done, then settles so the result is on screen.
     */
    private void send(String login) {
        EditText field = app.view(R.id.passcodeText);
        field.setText(login);
        app.view(R.id.doneBtn).performClick();
        app.settle();
    }

    /** Opens the dashboard popup from the account row and returns its item list. */
    private ListView menu() {
        app.view(R.id.logout_btn).performClick();
        app.settle();
        // The popup's content view is the list of menu items.
        return (ListView) shadowOf(app.app).getLatestPopupWindow().getContentView();
    }

    private void choose(ListView menu, int itemId) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are found by menu id because hidden items shift positions, and a missing id
            // fails the test.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, itemId);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    @Test
    public void malformedLoginColoursFieldThenLoginShowsDashboard() {
        app = TestApp.start();
        app.tab(R.id.navigation_login);
        EditText field = app.view(R.id.passcodeText);
        int normal = field.getCurrentTextColor();
        // A malformed login turns the field to the warning colour, and any further edit restores
        // the normal colour.
        send("not an account");
        assertEquals(app.activity.getColor(R.color.warning), field.getCurrentTextColor());
        field.append("x");
        assertEquals(normal, field.getCurrentTextColor());

        send("ann@mail.example");
        // The dashboard replaces the login form, so the done button is gone and the field shows
        // the account.
        TestApp.waitUntil(() -> app.view(R.id.menuBtn) != null);
        assertNull(app.view(R.id.doneBtn));
        assertEquals("ann@mail.example", ((TextView) app.view(R.id.passcodeText)).getText().toString());
        assertEquals(View.VISIBLE, app.view(R.id.card_device).getVisibility());
        assertEquals(GetscreenJNI.getDeviceId(), ((TextView) app.view(R.id.device_text)).getText().toString());
    }

    @Test
    public void dashboardMenuOpensWebDashboardAndLogsOut() {
        app = TestApp.start();
        GetscreenJNI.login("ann@mail.example");
        app.tab(R.id.navigation_login);
        TestApp.waitUntil(() -> app.view(R.id.menuBtn) != null);

        // Clearing earlier starts makes the next started activity the browser intent.
        shadowOf(app.app).clearNextStartedActivities();
        choose(menu(), R.id.dashboard);
        Intent browser = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://console.example/dashboard/?utm_source=agent&utm_campaign=dashboard",
                browser.getDataString());

        // Logging out brings the login form back and empties the engine's login.
        choose(menu(), R.id.logout);
        TestApp.waitUntil(() -> app.view(R.id.doneBtn) != null);
        assertEquals("", GetscreenJNI.getLogin());
    }

    /** Web dashboard on a custom server, no browser (toast), a managed login keeps logout away. */
    @Test
    public void dashboardMenuRules() {
        app = TestApp.start();
        GetscreenJNI.login("ann@mail.example");
        GetscreenJNI.changeServer("srv.example");
        // A restricted login equal to the account leaves a single menu item, the dashboard, so
        // logout is not offered.
        ConfigManager.getInstance().restrictedLogin = "ann@mail.example";
        app.tab(R.id.navigation_login);
        TestApp.waitUntil(() -> app.view(R.id.menuBtn) != null);

        ListView menu = menu();
        assertEquals(1, menu.getAdapter().getCount());
        shadowOf(app.app).clearNextStartedActivities();
        choose(menu, R.id.dashboard);
        // The link follows the custom server set above.
        assertEquals("https://srv.example/dashboard/?utm_source=agent&utm_campaign=dashboard",
                shadowOf(app.app).getNextStartedActivity().getDataString());

        // With activity checks on, no browser resolves the view intent, so a toast is shown
        // instead.
        shadowOf(app.app).checkActivities(true);
        choose(menu(), R.id.dashboard);
        assertEquals(app.activity.getString(R.string.cannot_open_browser), ShadowToast.getTextOfLatestToast());
    }

    /** The account tab shows the timer only during a session while one-time access is off. */
    @Test
    public void accountTabRoutesToTimerOnlyWithoutOneTimeAccess() {
        app = TestApp.start();
        app.tab(R.id.navigation_login);
        // An incoming peer puts the engine in status 5, and while one-time access is on the tab
        // keeps the login form.
        GetscreenJNI.peerConnect("203.0.113.9", "Firefox", "Oslo", "", "");
        app.settle();
        assertEquals(5, GetscreenJNI.getStatus());
        assertNotNull(app.view(R.id.doneBtn));
        assertNull(app.view(R.id.disconnect_btn));

        // Turning one-time access off routes the tab to the timer, which shows the peer's browser,
        // city and address.
        GetscreenJNI.setOneTime(false);
        TestApp.waitUntil(() -> app.view(R.id.disconnect_btn) != null);
        assertNull(app.view(R.id.doneBtn));
        assertEquals("Firefox, Oslo, 203.0.113.9", ((TextView) app.view(R.id.view_Info)).getText().toString());

        GetscreenJNI.login("ann@mail.example");
        // Disconnecting ends the session, and with a login set the tab goes to the dashboard.
        app.view(R.id.disconnect_btn).performClick();
        TestApp.waitUntil(() -> app.view(R.id.menuBtn) != null);
        assertNull(app.view(R.id.disconnect_btn));
        assertNotEquals(5, GetscreenJNI.getStatus());
    }
}
