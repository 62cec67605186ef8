/*
 * Starts the app through TestApp and checks its launch state. It checks that MainService was
 * started and that the activity is bound to the same service instance TestApp holds. It then
 * checks that the bottom navigation has four items and that the footer is visible and shows the
 * engine's domain.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Set by the test and released in stop(), so each test gets its own launched app and service.
     */
    private TestApp app;

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void launcherStartsAndBindsTheServiceAndShowsNavigationAndFooter() {
        app = TestApp.start();
        // getNextStartedService reads the application's queue of started services, so the first
        // entry must be MainService.
        assertEquals(MainService.class.getName(),
                shadowOf(app.app).getNextStartedService().getComponent().getClassName());
        assertTrue(app.activity.bound);
        // The activity's reference must be the very instance TestApp captured, not merely a bound
        // flag.
        assertEquals(app.service.get(), app.activity.service);
        BottomNavigationView nav = app.view(R.id.bottom_nav);
        assertEquals(4, nav.getMenu().size());
        assertEquals(View.VISIBLE, app.view(R.id.footerLayout).getVisibility());
        assertEquals(GetscreenJNI.getDomain(), ((TextView) app.view(R.id.txtFooterMessage)).getText().toString());
    }
}
