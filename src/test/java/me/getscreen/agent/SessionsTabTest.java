/*
 * Checks the sessions tab and the formatters it uses. Its RecyclerView has a header row at
 * position 0 and one row per finished session, and clicking a row toggles a single current marker.
 * The engine helpers peerConnect and disconnect create sessions. The second test shows that the
 * tab's refreshTimer exists only while a session is running. The last test calls AgentUtils
 * directly for h:mm:ss durations, timestamps and the empty strings for unset values.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.agent.config.AgentUtils;
import me.getscreen.agent.ui.SessionsFragment;

@RunWith(RobolectricTestRunner.class)
public class SessionsTabTest {
    private TestApp app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    private View row(int position) {
        RecyclerView list = app.view(R.id.rcroll);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so callers first
        // wait for the child count.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int marker(int position) {
        // The current marker of the row.
        return row(position).findViewById(R.id.current).getVisibility();
    }

    private void click(int position) {
        row(position).performClick();
        // settle lets work posted by the click finish before the marker is read.
        app.settle();
    }

    private static void session(String ip, String city) {
        GetscreenJNI.peerConnect(ip, "Firefox", city, "", "");
        // Disconnecting at once leaves one finished session per call.
        GetscreenJNI.disconnect();
    }

    @Test
    public void listsSessionsAndMovesTheMarker() {
        app = TestApp.start();
        session("203.0.113.1", "Oslo");
        session("203.0.113.2", "Rome");
        app.tab(R.id.navigation_sessions);
        // Three children: the header plus the two sessions.
        TestApp.waitUntil(() -> ((RecyclerView) app.view(R.id.rcroll)).getChildCount() == 3);

        assertEquals(app.activity.getString(R.string.sessheader0), text(0, R.id.ipaddr));
        assertEquals(app.activity.getString(R.string.sessheader1), text(0, R.id.duration));
        assertEquals(app.activity.getString(R.string.sessheader2), text(0, R.id.start));
        GetscreenSession[] sessions = GetscreenJNI.getSessions();
        for (int i = 1; i <= 2; i++) {
            // Row i shows sessions[i - 1], because the header holds position 0.
            GetscreenSession s = sessions[i - 1];
            assertEquals(s.ip, text(i, R.id.ipaddr));
            assertEquals(AgentUtils.formatDuration(s), text(i, R.id.duration));
            assertEquals(AgentUtils.formatTimestamp(s.start), text(i, R.id.start));
            assertEquals(View.GONE, marker(i));
        }

        // Selecting a row shows the marker, the city in place of the status, and a start-to-stop
        // range.
        click(1);
        assertEquals(View.VISIBLE, marker(1));
        assertEquals("Oslo", text(1, R.id.session_status));
        assertEquals(AgentUtils.formatTimestamp(sessions[0].start) + " - " + AgentUtils.formatTimestamp(sessions[0].stop),
                text(1, R.id.time_range));
        click(2);
        // The marker moves: only one row is current at a time.
        assertEquals(View.GONE, marker(1));
        assertEquals(View.VISIBLE, marker(2));
        // Clicking the current row again clears the marker.
        click(2);
        assertEquals(View.GONE, marker(2));
    }

    /** While a session runs the tab refreshes each second; its end adds the row and stops that. */
    @Test
    public void refreshesDuringASessionAndFollowsTheModel() {
        app = TestApp.start();
        app.tab(R.id.navigation_sessions);
        // The tab lives in the nav host's child fragment manager, not in the activity's.
        SessionsFragment tab = (SessionsFragment) app.activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getFragments().get(0);
        TestApp.waitUntil(() -> ((RecyclerView) app.view(R.id.rcroll)).getChildCount() == 1);
        // No session is running, so no refresh timer is set.
        assertNull(tab.refreshTimer);

        GetscreenJNI.peerConnect("203.0.113.3", "Chrome", "Lima", "", "");
        TestApp.waitUntil(() -> tab.refreshTimer != null);
        GetscreenJNI.disconnect();
        // Waits for the row, the engine status and the view model together, so the timer is
        // checked only after the tab has seen the end.
        TestApp.waitUntil(() -> ((RecyclerView) app.view(R.id.rcroll)).getChildCount() == 2
                && GetscreenJNI.getStatus() == 4 && app.activity.viewModel.status.getValue().equals(4));
        assertNull(tab.refreshTimer);
        assertEquals("203.0.113.3", text(1, R.id.ipaddr));
    }

    /** The formatters behind the rows: h:mm:ss lengths, running sessions, unset times. */
    @Test
    public void sessionFormatters() {
        GetscreenSession s = new GetscreenSession("203.0.113.4", "Edge", null, "", "");
        // A null session, a session without times and a zero timestamp all format as empty
        // strings.
        assertEquals("", AgentUtils.formatDuration(null));
        assertEquals("", AgentUtils.formatDuration(s));
        assertEquals("", AgentUtils.formatLocation(s));
        assertEquals("", AgentUtils.formatTimestamp(0L));

        s.start = new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTimeInMillis();
        // 3661999 ms is 3661 whole seconds, and the leftover 999 ms is dropped, giving 1:01:01.
        s.stop = s.start + (3600 + 61) * 1000L + 999L;
        assertEquals("1:01:01", AgentUtils.formatDuration(s));
        // Hours are not zero-padded and can exceed nine: 39549 s is 10:59:09.
        s.stop = s.start + (10 * 3600 + 59 * 60 + 9) * 1000L;
        assertEquals("10:59:09", AgentUtils.formatDuration(s));
        assertEquals("2024-01-02 03:04:05", AgentUtils.formatTimestamp(s.start));
        // The stop stamp is the start moved on by 10:59:09, which gives 14:03:14 on the same day.
        assertEquals("2024-01-02 14:03:14", AgentUtils.formatTimestamp(s.stop));

        // A zero stop means the session is running, so the duration runs to now: 125 s is 0:02:05.
        s.stop = 0L;
        s.start = System.currentTimeMillis() - 125_000L;
        assertEquals("0:02:05", AgentUtils.formatDuration(s));
    }
}
