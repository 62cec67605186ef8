/*
 * Checks the popup menu that opens from the link text or the QR block. menu() taps an anchor,
 * finds the popup's ListView, clicks the item with the given id and idles the main looper so
 * posted work runs. The tests cover copy, each share target with and without an app to take the
 * intent, the generic chooser, cancel and regenerate. They also cover that items do nothing once
 * the link is gone or the service is unbound. The clipboard and ShadowToast give the observable
 * results.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrMenuTest {
    private TestApp app;

    @After
    public void stop() {
        app.stop();
    }

    /** Taps the view, then the popup menu's item. */
    private void menu(int anchor, int item) {
        app.view(anchor).performClick();
        // getLatestPopupWindow returns the last popup shown anywhere, so this relies on the tap
        // having opened a new one.
        PopupWindow popup = shadowOf(app.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = find(popup.getContentView());
        // Both anchors are expected to show the same eight-item menu.
        assertEquals(8, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by menu id, not by position, so reordering the menu does not break
            // the tests.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                list.performItemClick(null, i, 0);
                assertFalse(popup.isShowing());
                // Work the item posts to the main looper, such as toasts or engine calls, runs
                // before the caller checks results.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no adapter item carries the id.
        throw new AssertionError("no item " + item);
    }

    /**
     * Depth-first search that returns the first ListView in pre-order, or null when the tree has
     * none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private CharSequence clip() {
        ClipboardManager cm = (ClipboardManager) app.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null when nothing was ever copied, which the negative checks rely on.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText() : null;
    }

    @Test
    public void linkMenuCopiesSharesAndCancels() {
        app = TestApp.start();
        String link = GetscreenJNI.getUrl();
        menu(R.id.qr_text, R.id.qr_open_copy);
        assertEquals(link, clip().toString());
        assertEquals(app.activity.getString(R.string.qrsharescrlink), ShadowToast.getTextOfLatestToast());

        // With checking on, Robolectric rejects startActivity for intents that no registered
        // activity resolves, so the share fails.
        shadowOf(app.app).checkActivities(true); // as on a device: no app takes the intent
        menu(R.id.qr, R.id.qr_share_whatsapp);
        assertEquals(app.activity.getString(R.string.qrsharefail3), ShadowToast.getTextOfLatestToast());
        shadowOf(app.app).checkActivities(false);

        // Drains earlier starts so the chooser is the next one read.
        while (shadowOf(app.app).getNextStartedActivity() != null) { }
        menu(R.id.qr_text, R.id.qr_share_other);
        Intent chooser = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent that carries the link as EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.qr_text, R.id.generate_cancel);
        // Cancel drops the link in the engine at once; the UI follows later, hence the wait.
        assertEquals("", GetscreenJNI.getUrl());
        TestApp.waitUntil(() -> app.view(R.id.generate).getVisibility() == View.VISIBLE);
        assertEquals("", ((TextView) app.view(R.id.qr_text)).getText().toString());
        assertFalse(app.view(R.id.qr_text).hasOnClickListeners());
    }

    @Test
    public void eachShareTargetSendsTheLinkToItsAppOrShowsItsOwnToast() throws Exception {
        app = TestApp.start();
        String link = GetscreenJNI.getUrl();
        int[] items = {R.id.qr_share_facebook, R.id.qr_share_telegram, R.id.qr_share_whatsapp, R.id.qr_share_email};
        // Each target has its own failure toast, in the same order as items.
        int[] toasts = {R.string.qrsharefail, R.string.qrsharefail2, R.string.qrsharefail3, R.string.qrsharefail4};
        // Package names the test registers as share targets, in the same order as items.
        String[] apps = {"com.facebook.katana", "org.telegram.messenger", "com.whatsapp", "mail.app"};
        shadowOf(app.app).checkActivities(true);
        // No activities are registered yet, so every target fails with its toast and starts
        // nothing.
        for (int i = 0; i < items.length; i++) {
            menu(R.id.qr_text, items[i]);
            assertEquals(app.activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app.app).getNextStartedActivity());
        }
        for (int i = 0; i < items.length; i++) {
            android.content.ComponentName c = new android.content.ComponentName(apps[i], apps[i] + ".Share");
            shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(c);
            // The first three targets take ACTION_SEND with text/plain; the fourth takes
            // ACTION_SENDTO on the mailto scheme.
            IntentFilter filter = new IntentFilter(i < 3 ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
            if (i < 3) filter.addDataType("text/plain"); else filter.addDataScheme("mailto");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(c, filter);
        }
        for (int i = 0; i < items.length; i++) {
            // Clears toasts from the previous pass so shownToastCount counts only this item.
            ShadowToast.reset();
            menu(R.id.qr_text, items[i]);
            Intent sent = shadowOf(app.app).getNextStartedActivity();
            assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
            // The first three intents are pinned to the target package; the mail intent has no
            // package and is routed only by its mailto data.
            assertEquals(i < 3 ? apps[i] : null, sent.getPackage());
            assertEquals(i < 3 ? null : "mailto:", sent.getDataString());
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void itemsActOnlyWhileBoundAndWithALink() throws Exception {
        app = TestApp.start();
        String link = GetscreenJNI.getUrl();
        // The generate item replaces the current link, the same as the generate button.
        menu(R.id.qr_text, R.id.qr_generate);
        String fresh = GetscreenJNI.getUrl();
        assertFalse(fresh.equals(link));
        TestApp.waitUntil(() -> ((TextView) app.view(R.id.qr_text)).getText().toString().equals(fresh));
        assertEquals(fresh, MainTabTest.qr(app.view(R.id.qr_image)));

        // the engine drops the link while the menu is open: copy does nothing
        app.view(R.id.qr_text).performClick();
        GetscreenJNI.stopOneTime();
        // Clicks position 0 blindly, expecting it to be the copy item; the link is already gone,
        // so the clipboard stays empty.
        find(shadowOf(app.app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        assertNull(clip());

        GetscreenJNI.generateOneTime();
        String last = GetscreenJNI.getUrl();
        TestApp.waitUntil(() -> app.view(R.id.qr_text).hasOnClickListeners());
        // Unbinding by hand means later items find no service.
        app.activity.serviceConnection.onServiceDisconnected(null); // the service went away
        menu(R.id.qr_text, R.id.qr_open_copy);
        menu(R.id.qr_text, R.id.generate_cancel);
        assertNull(clip());
        // The URL is unchanged, so cancel did not reach the engine.
        assertEquals(last, GetscreenJNI.getUrl());
        // No toasts either: the items returned before doing anything.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
