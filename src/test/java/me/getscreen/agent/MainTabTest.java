/*
 * Checks the main tab against the engine's state. One test follows the one-time link through the
 * QR image, the link text and the footer, then through expiry, regeneration and the validity line.
 * Other tests set the view model's status and connectionState LiveData directly and check the
 * texts, visibility and click targets each value selects. qr() is shared with QrMenuTest: it reads
 * the drawn QR bitmap back through ZXing, so a test can compare the encoded text with the engine's
 * URL.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.getscreen.agent.request.CaptureRequestActivity;
import me.getscreen.agent.request.InputRequestActivity;
import me.getscreen.agent.request.SAWRequestActivity;
import me.getscreen.agent.request.StorageRequestActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    private TestApp app;

    @After
    public void stop() {
        app.stop();
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** Decodes the QR image on screen. */
    static String qr(ImageView image) throws Exception {
        // Assumes the ImageView holds a BitmapDrawable; any other drawable fails the cast.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // getPixels with stride w fills the array row by row, so pixel (x, y) sits at index y * w
        // + x.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The code is drawn with no quiet zone; give the reader one.
        int pad = 16, pw = w + 2 * pad;
        // Example: a 200x200 code becomes a 232x232 white buffer, with the code copied row by row
        // 16 pixels in from the top and left.
        int[] padded = new int[pw * (h + 2 * pad)];
        // Fills with opaque white so the added margin reads as background.
        java.util.Arrays.fill(padded, 0xffffffff);
        for (int y = 0; y < h; y++) System.arraycopy(pixels, y * w, padded, (y + pad) * pw + pad, w);
        // decode throws if no QR code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(pw, h + 2 * pad, padded)))).getText();
    }

    @Test
    public void registersShowsLinkAndQrAndFooterAndGenerateGivesANewLink() throws Exception {
        app = TestApp.start();
        String link = GetscreenJNI.getUrl();
        // The link's host must be the engine's domain, the same value the footer shows.
        assertTrue(link.startsWith("https://" + GetscreenJNI.getDomain() + "/"));
        assertEquals(link, text(R.id.qr_text));
        ImageView image = app.view(R.id.qr_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(link, qr(image));
        assertEquals(View.VISIBLE, app.view(R.id.footerLayout).getVisibility());
        assertEquals(GetscreenJNI.getDomain(), text(R.id.txtFooterMessage));

        GetscreenJNI.stopOneTime(); // the link expires
        // Polled because the expiry reaches the UI asynchronously.
        TestApp.waitUntil(() -> app.view(R.id.generate).getVisibility() == View.VISIBLE);
        assertEquals("", text(R.id.qr_text));
        assertEquals(View.VISIBLE, app.view(R.id.generate_text).getVisibility());
        // The QR block is INVISIBLE rather than GONE, so it keeps its space.
        assertEquals(View.INVISIBLE, app.view(R.id.qr).getVisibility());

        app.view(R.id.generate).performClick();
        TestApp.waitUntil(() -> !text(R.id.qr_text).isEmpty());
        String fresh = GetscreenJNI.getUrl();
        // Generate must produce a different link, and both the text and the bitmap must follow it.
        assertNotEquals(link, fresh);
        assertEquals(fresh, text(R.id.qr_text));
        assertEquals(fresh, qr(image));
        assertEquals(View.INVISIBLE, app.view(R.id.generate).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.qr).getVisibility());

        // the validity line follows one-time access
        assertEquals(app.activity.getString(R.string.link_valid), text(R.id.textview_valid));
        GetscreenJNI.setOneTime(false);
        TestApp.waitUntil(() -> text(R.id.textview_valid).equals(app.activity.getString(R.string.link_expired)));
        GetscreenJNI.setOneTime(true);
        // Turning one-time access back on restores the valid text, so the line follows the flag
        // both ways.
        TestApp.waitUntil(() -> text(R.id.textview_valid).equals(app.activity.getString(R.string.link_valid)));
    }

    @Test
    public void statusTextsOfStates1To3HideTheQrControls() {
        app = TestApp.start();
        // Indexed by status minus one: 1 connecting, 2 reconnecting, 3 failure.
        int[] texts = {R.string.qr_text_connecting, R.string.qr_text_reconnecting, R.string.qr_text_failure};
        for (int s = 1; s <= 3; s++) {
            app.activity.viewModel.status.setValue(s);
            assertEquals(app.activity.getString(texts[s - 1]), text(R.id.qr_text));
            // In these states the text has no listener, so tapping it opens no menu.
            assertFalse(app.view(R.id.qr_text).hasOnClickListeners());
            assertEquals(View.INVISIBLE, app.view(R.id.qr_image).getVisibility());
            assertEquals(View.INVISIBLE, app.view(R.id.qr).getVisibility());
            assertEquals(View.INVISIBLE, app.view(R.id.generate).getVisibility());
        }
        // the engine itself fails to register at a server it cannot read
        GetscreenJNI.changeServer("not a host");
        TestApp.waitUntil(() -> text(R.id.qr_text).equals(app.activity.getString(R.string.qr_text_failure)));
    }

    @Test
    public void connectionStateTextTapOpensTheMatchingRequest() {
        app = TestApp.start();
        TextView status = app.view(R.id.status);
        // Indexed by connectionState minus two, in step with texts below: states 2 to 5.
        Class<?>[] screens = {CaptureRequestActivity.class, InputRequestActivity.class,
                StorageRequestActivity.class, SAWRequestActivity.class};
        int[] texts = {R.string.state_capture, R.string.state_input, R.string.state_storage, R.string.state_overlay};
        // Drains launch-time activity starts so the next getNextStartedActivity returns only the
        // one the tap opens.
        while (shadowOf(app.app).getNextStartedActivity() != null) { }
        for (int state = 2; state <= 5; state++) {
            app.activity.viewModel.connectionState.setValue(state);
            assertEquals(View.VISIBLE, status.getVisibility());
            // Each state text is formatted with the same host argument.
            assertEquals(app.activity.getString(texts[state - 2], "agentapp.example"), status.getText().toString());
            // performClick returns true only when a click listener ran, so states 2 to 5 must have
            // one.
            assertTrue(status.performClick());
            Intent started = shadowOf(app.app).getNextStartedActivity();
            assertEquals(screens[state - 2].getName(), started.getComponent().getClassName());
        }
        app.activity.viewModel.connectionState.setValue(1);
        assertEquals(app.activity.getString(R.string.state_network), status.getText().toString());
        // State 1 shows the network text but has no click listener.
        assertFalse(status.performClick());
        app.activity.viewModel.connectionState.setValue(6);
        assertEquals(app.activity.getString(R.string.state_addon, "agentapp.example"), status.getText().toString());
        assertFalse(status.performClick());
        app.activity.viewModel.connectionState.setValue(0);
        assertEquals(View.GONE, status.getVisibility());
        // No start after the loop: states 1, 6 and 0 opened nothing.
        assertNull(shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void footerTellsTheEngineState() {
        app = TestApp.start();
        View footer = app.view(R.id.footerLayout);
        ImageView icon = app.view(R.id.ivFooterIcon);
        // Statuses 0 to 3 all show the registered text.
        for (int s = 0; s <= 3; s++) {
            app.activity.viewModel.status.setValue(s);
            assertEquals(View.VISIBLE, footer.getVisibility());
            assertEquals(app.activity.getString(R.string.status_bar_registered), text(R.id.txtFooterMessage));
        }
        app.activity.viewModel.status.setValue(7);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(app.activity.getString(R.string.status_bar_disconnected), text(R.id.txtFooterMessage));
        // getCreatedFromResId names the drawable resource actually set on the icon.
        assertEquals(R.drawable.ic_computer_signal_32, shadowOf(icon.getDrawable()).getCreatedFromResId());
        app.activity.viewModel.status.setValue(6);
        // Status 6 hides the footer.
        assertEquals(View.INVISIBLE, footer.getVisibility());
        // Status 4 shows the domain with the plain computer icon.
        app.activity.viewModel.status.setValue(4);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(GetscreenJNI.getDomain(), text(R.id.txtFooterMessage));
        assertEquals(R.drawable.ic_computer_32, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Without a domain the status 4 footer has nothing to show and hides.
        app.activity.viewModel.domain.setValue(null);
        assertEquals(View.INVISIBLE, footer.getVisibility());
    }
}
