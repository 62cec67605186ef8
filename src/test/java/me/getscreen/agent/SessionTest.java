/*
 * Drives incoming connections that need confirmation through ConfirmRequestActivity and checks the
 * results in the engine, the log and the main tab. incoming() starts the app, turns confirmation
 * on, simulates a peer connecting and returns the confirm screen MainService opened for it. The
 * tests accept and then disconnect, let the countdown run out, and reject by button or by leaving
 * the screen. They check GetscreenJNI's pending peer and status, the session list and entries in
 * engine.log.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.getscreen.agent.request.ConfirmRequestActivity;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private TestApp app;

    @After
    public void stop() {
        app.stop();
    }

    /** A peer connects with confirmation on; returns the screen MainService opened for it. */
    private ConfirmRequestActivity incoming() {
        app = TestApp.start();
        GetscreenJNI.setConfirmation(true);
        // Clears earlier starts so the next entry is the confirm screen for this peer.
        shadowOf(app.app).clearNextStartedActivities();
        GetscreenJNI.peerConnect("203.0.113.7", "Firefox", "Berlin", "", "https://agentapp.example/abc123");
        app.settle();
        Intent started = shadowOf(app.app).getNextStartedActivity();
        assertEquals(ConfirmRequestActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity through create, start and resume with the same intent
        // MainService sent.
        return Robolectric.buildActivity(ConfirmRequestActivity.class, started).setup().get();
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(GetscreenJNI.getLoggerPath(), "engine.log").toPath()));
    }

    @Test
    public void confirmedSessionShowsOnTimerAndDisconnectListsIt() {
        ConfirmRequestActivity confirm = incoming();
        // The first line is browser, city and address; the link goes on a second line.
        assertEquals("Firefox, Berlin, 203.0.113.7\nhttps://agentapp.example/abc123",
                ((TextView) confirm.findViewById(R.id.confirm_info)).getText().toString());
        // The countdown starts at thirty seconds.
        assertEquals("Reject (30)", ((TextView) confirm.findViewById(R.id.button_cancel)).getText().toString());

        confirm.findViewById(R.id.button_confirm).performClick();
        assertTrue(confirm.isFinishing());
        // The session view replaces the main tab's QR layout, so the disconnect button appearing
        // marks the switch.
        TestApp.waitUntil(() -> app.view(R.id.disconnect_btn) != null);
        assertEquals("Firefox, Berlin, 203.0.113.7", ((TextView) app.view(R.id.view_Info)).getText().toString());
        assertEquals("https://agentapp.example/abc123", ((TextView) app.view(R.id.login_link_text)).getText().toString());
        // Elapsed time is h:mm:ss, and fewer than ten seconds have passed since the confirm.
        assertTrue(((TextView) app.view(R.id.elapsed_time)).getText().toString().matches("0:00:0\\d"));

        app.view(R.id.disconnect_btn).performClick();
        TestApp.waitUntil(() -> app.view(R.id.qr_image) != null);
        assertNull(app.view(R.id.disconnect_btn));
        assertEquals(GetscreenJNI.getUrl(), ((TextView) app.view(R.id.qr_text)).getText().toString());
        // Status 4 is the same state the sessions tab waits for after a disconnect.
        assertEquals(4, GetscreenJNI.getStatus());
        // Only a confirmed connection is recorded as a session.
        assertEquals(1, MainService.getSessions().size());
        assertEquals("203.0.113.7", ((GetscreenSession) MainService.getSessions().get(0)).ip);
    }

    @Test
    public void unansweredRequestTimesOutWithResult4AndNoSession() throws Exception {
        ConfirmRequestActivity confirm = incoming();
        // Set after setup; the countdown must read the field later for the shorter timeout to take
        // effect.
        confirm.timeout = 2;
        TestApp.waitUntil(() -> confirm.isFinishing());
        assertNull(GetscreenJNI.getPendingPeer());
        assertTrue(log().contains("confirmation timed out"));
        assertEquals(4, GetscreenJNI.getStatus());
        // A timeout records no session, unlike an accepted connection.
        assertEquals(0, MainService.getSessions().size());
    }

    /** Reject sends 3; the countdown shows the seconds left; leaving unanswered rejects too. */
    @Test
    public void rejectCountdownAndLeavingRefuseTheConnection() throws Exception {
        ConfirmRequestActivity confirm = incoming();
        confirm.timeout = 3;
        // With a three-second timeout, the button reads Reject (2) after one second.
        TestApp.waitUntil(() -> "Reject (2)".contentEquals(((TextView) confirm.findViewById(R.id.button_cancel)).getText()));
        confirm.findViewById(R.id.button_cancel).performClick();
        assertTrue(confirm.isFinishing());
        assertTrue(log().contains("confirmation rejected"));
        assertNull(GetscreenJNI.getPendingPeer());

        // This peer gives an email and no link, so the email ends the info text.
        GetscreenJNI.peerConnect("203.0.113.8", "Chrome", "Rome", "bob@mail.example", "");
        app.settle();
        ActivityController<ConfirmRequestActivity> left = Robolectric.buildActivity(ConfirmRequestActivity.class,
                shadowOf(app.app).getNextStartedActivity()).setup();
        assertTrue(((TextView) left.get().findViewById(R.id.confirm_info)).getText().toString().endsWith("bob@mail.example"));
        // Finishing and destroying without an answer counts as a reject, the second one in the
        // log.
        left.get().finish();
        left.pause().stop().destroy();
        assertNull(GetscreenJNI.getPendingPeer());
        // split on the phrase yields one more piece than there are matches, so two rejects give
        // three pieces.
        assertEquals(2, log().split("confirmation rejected").length - 1);
        assertEquals(0, MainService.getSessions().size());
        // The main tab stays on the QR layout, since no session started.
        assertNotNull(app.view(R.id.qr_image));
    }
}
