/*
 * Robolectric tests for background work: the clipboard handoff through ClipboardActivity,
 * InputManager binding a fake addon and the periodic addon check, and the block-list download that
 * FinancialAppMonitor turns into blocked app entries. Each test starts a TestApp, and the
 * after-hook stops it, also stopping InputManager when the test started it. Network access is
 * replaced by a JVM-wide https handler that serves text from a system property. Log assertions
 * count only the engine.log text appended after a mark taken before the action.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import addon.AddonProxy;
import app.finance.AppEntry;
import app.finance.FinancialAppMonitor;
import input.InputManagerPlugin;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.TestApp;
import me.getscreen.agent.clipboard.ClipboardActivity;
import me.getscreen.agent.input.InputManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /** The block list the fake https handler serves (a System property, so every class loader sees it). */
    private static final String LIST = "bg.blocklist", FAIL = "!fail\n";
    private TestApp app;
    /**
     * Set only when a test starts InputManager, whose static singleton would otherwise keep its
     * timer and binding into the next test.
     */
    private boolean inputStarted;

    /** The addon's service: enforces the interface token and answers whether it works. */
    static final class FakeAddon extends Binder {
        /**
         * volatile because the check may run on InputManager's timer thread while the test flips
         * it.
         */
        volatile boolean working = true;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws when the caller did not write this token, so a proxy that writes the wrong
            // descriptor fails the call.
            data.enforceInterface("me.getscreen.addon.IAddonInterface");
            reply.writeNoException();
            reply.writeInt(working ? 1 : 0);
            return true;
        }
    }

    /** Serves https://lists.example/... from LIST (text up to FAIL, then an IOException); any other host fails. */
    private static void feed(String list) {
        synchronized (BackgroundTest.class) {
            // URL.setURLStreamHandlerFactory can be set only once per JVM and throws on a second
            // call, so a system property records the install and later calls only swap the list.
            if (System.getProperty("bg.urlFactory") == null) {
                URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        if (!"lists.example".equals(u.getHost())) throw new IOException("no network: " + u);
                        return new URLConnection(u) {
                            @Override public void connect() { }
                            @Override public InputStream getInputStream() throws IOException {
                                String text = System.getProperty(LIST, "");
                                // Example: "a\n!fail\n" is served as the two bytes of "a\n", and
                                // the next read throws instead of returning end of stream.
                                byte[] bytes = text.replace(FAIL, "").getBytes(StandardCharsets.UTF_8);
                                if (!text.endsWith(FAIL)) return new ByteArrayInputStream(bytes);
                                return new InputStream() {
                                    int i;
                                    @Override public int read() throws IOException {
                                        if (i == bytes.length) throw new IOException("connection reset");
                                        return bytes[i++] & 0xff;
                                    }
                                };
                            }
                        };
                    }
                });
                System.setProperty("bg.urlFactory", "set");
            }
        }
        System.setProperty(LIST, list);
    }

    private static String log() throws IOException {
        File file = new File(GetscreenJNI.getLoggerPath(), "engine.log");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * split with limit -1 keeps trailing empty pieces, so the piece count minus one is the number
     * of occurrences; "x-x-" split on "-" gives 3 pieces, count 2.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Feeds the list before starting, so a fetch made by the starting service reads it.
     */
    private TestApp start(String list) {
        feed(list);
        return app = TestApp.start();
    }

    @After
    public void stop() {
        if (inputStarted) InputManager.getInstance().stop(app.service.get());
        app.stop();
    }

    @Test
    public void clipboardRequestInBackgroundOpensScreenThatHandsTextOverAndCloses() {
        start("");
        app.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("t", "copied text"));
        // A cached-importance entry for this process makes the app look backgrounded, so the
        // clipboard request goes through ClipboardActivity instead of a direct read.
        RunningAppProcessInfo me = new RunningAppProcessInfo(app.app.getPackageName(), Process.myPid(), null);
        me.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(me));

        GetscreenJNI.peerRequestClipboard();
        // Runs the work the request posted to the main looper, which here starts
        // ClipboardActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app.app).getNextStartedActivity();
        assertEquals(ClipboardActivity.class.getName(), intent.getComponent().getClassName());
        ClipboardActivity screen = Robolectric.buildActivity(ClipboardActivity.class, intent).setup().get();
        screen.onWindowFocusChanged(true);
        // Runs the task posted from onWindowFocusChanged, which finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("copied text", GetscreenJNI.getClipboard());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clipboardInForegroundIsReadWithoutScreenAndScreenReadsOnlyOnFirstFocus() {
        start("");
        ClipboardManager clipboard = app.app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "front"));
        GetscreenJNI.peerRequestClipboard();
        shadowOf(Looper.getMainLooper()).idle();
        // In the foreground no screen is started and the text is read at once.
        assertNull(shadowOf(app.app).getNextStartedActivity());
        assertEquals("front", GetscreenJNI.getClipboard());

        // Losing focus leaves the engine's text unchanged and the first gain reads "second"; the
        // later gain is ignored through the done flag, so "third" never arrives.
        ClipboardActivity screen = Robolectric.buildActivity(ClipboardActivity.class).create().get();
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "second"));
        screen.onWindowFocusChanged(false);
        assertEquals("front", GetscreenJNI.getClipboard());
        screen.onWindowFocusChanged(true);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "third"));
        screen.onWindowFocusChanged(true);
        assertEquals("second", GetscreenJNI.getClipboard());
    }

    @Test
    public void inputManagerBindsTheAddonAndItsCheckLogsThatItWorks() throws IOException {
        start("");
        // bindService calls onServiceConnected synchronously with the fake addon registered for
        // the addon intent, so the plugin gets the binder without a real service.
        shadowOf(app.app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("me.getscreen.addon.IAddonInterface").setPackage(InputManager.ADDON_PACKAGE),
                new ComponentName(InputManager.ADDON_PACKAGE, "AddonService"), new FakeAddon());
        int mark = log().length();
        InputManager.getInstance().start(app.service.get());
        inputStarted = true;
        // The first check runs on the timer thread, so the test waits for it.
        TestApp.waitUntil(() -> InputManager.getInstance().isActive());
        assertEquals(2, InputManager.getInstance().getState());
        assertEquals(1, count(log().substring(mark), "InputManagerPlugin: addon is working"));
    }

    @Test
    public void addonCheckLogsEachChangeOnceAndCountsFailuresAsNotWorking() throws IOException {
        start("");
        InputManagerPlugin plugin = InputManager.getInstance().plugin;
        FakeAddon addon = new FakeAddon();
        // Setting the addon directly lets the check run without binding or the timer.
        plugin.addon = new AddonProxy(addon);
        int mark = log().length();
        Runnable check = new TaskRunnable(7, plugin);
        // A repeated state logs once: two working checks give one line, and the two failing checks
        // below give one more.
        check.run();
        check.run();
        assertEquals(2, InputManager.getInstance().getState());
        addon.working = false;
        check.run();
        check.run();
        assertEquals(1, InputManager.getInstance().getState());
        addon.working = true;
        check.run();
        // A plain Binder does not answer the check; together with the null addon below it adds
        // exactly one more not-working line, for two lines of each phrase.
        plugin.addon = new AddonProxy(new Binder());  // answers nothing
        check.run();
        plugin.addon = null;
        check.run();
        assertEquals(0, InputManager.getInstance().getState());
        String lines = log().substring(mark);
        assertEquals(2, count(lines, "addon is working"));
        assertEquals(2, count(lines, "addon is not working"));
        assertTrue(lines.indexOf("addon is not working") < lines.lastIndexOf("addon is working"));
    }

    @Test
    public void serviceFetchesBlockListAndBlocksListedAppsButNotFinancialOnes() {
        // The list has a comment line, a blank line and padded names. The two expected entries
        // show that comment and blank lines are skipped, names are trimmed, and the financial
        // package is left out.
        start("# agent block list\n\ncom.remote.viewer\n  com.bank.mobile  \norg.screen.mirror\n");
        FinancialAppMonitor monitor = app.service.get().monitor;
        // The fetch runs off the test thread, so reads hold the monitor's lock.
        TestApp.waitUntil(() -> { synchronized (monitor) { return monitor.apps.size() == 2; } });
        synchronized (monitor) {
            assertTrue(monitor.apps.get(0).blocked && monitor.apps.get(1).blocked);
            assertEquals("com.remote.viewer", monitor.apps.get(0).packageName);
            assertEquals("org.screen.mirror", monitor.apps.get(1).packageName);
        }
    }

    @Test
    public void refetchUnblocksTheRestAndIgnoresAFailedDownloadAndMarkup() {
        start("");
        FinancialAppMonitor monitor = new FinancialAppMonitor();
        Runnable fetch = new TaskRunnable(8, monitor);
        // Duplicates collapse to one entry, and the payment and wallet packages are never added.
        feed("a.one\na.two\na.one\ncom.paypal.android\nmy.wallet\ncom.display.game\n");
        fetch.run();
        assertEquals("a.one a.two com.display.game", states(monitor, true));
        // A download that breaks before its end changes nothing, not even the lines read before
        // the break.
        feed("a.two\nnew.app\n" + FAIL);
        fetch.run();
        assertEquals("a.one a.two com.display.game", states(monitor, true));
        // A good list re-blocks its names and adds new.app, while dropped apps stay as unblocked
        // entries instead of being removed.
        feed("a.two\nnew.app\n");
        fetch.run();
        assertEquals("a.two new.app", states(monitor, true));
        assertEquals("a.one com.display.game", states(monitor, false));
        // A list containing markup is rejected as a whole, so a.one stays unblocked.
        feed("a.one\n<html><body>blocked</body></html>\n");
        fetch.run();
        assertEquals("a.two new.app", states(monitor, true));
        for (AppEntry entry : monitor.apps) assertFalse(entry.changed || entry.added);
    }

    /** The monitor's apps blocked (or not), in order. */
    private static String states(FinancialAppMonitor monitor, boolean blocked) {
        StringBuilder out = new StringBuilder();
        for (AppEntry entry : monitor.apps) {
            if (entry.blocked == blocked) out.append(out.length() > 0 ? " " : "").append(entry.packageName);
        }
        return out.toString();
    }
}
