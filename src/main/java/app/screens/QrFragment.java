/*
 * Shows the agent's connection link as text and as a QR image, and offers menu actions that copy,
 * share or manage that link. Observers on the activity-scoped StatusViewModel call updateUi, which
 * picks texts and visibilities from the status code and calls renderQr to draw the link. renderQr
 * keeps the encoded bitmap and its URL in the view model, so the bitmap is only re-encoded when
 * the URL changes. onMenuItemClick does not use the view model: it reads the link from
 * GetscreenJNI and acts only while the activity is bound to its service.
 */
package app.screens;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;
import java.util.Map;

import app.agent.config.AgentUtils;
import app.agent.config.MainActivityHolder;
import app.agent.config.StatusViewModel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.R;
import me.getscreen.agent.ui.PieProgressView;

public class QrFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Fetched in onViewCreated from the activity's provider, so it is shared with the activity's
     * other fragments. It is null until then, which updateUi checks.
     */
    public StatusViewModel viewModel;
    /**
     * Both listeners are built once per fragment. updateUi attaches qrClickListener to the text
     * and the button only while the QR is shown, and attaches generateClickListener only while the
     * generate button is shown.
     */
    public final SettingsClickListener qrClickListener = new SettingsClickListener(this, 0);
    public final SettingsClickListener generateClickListener = new SettingsClickListener(this, 1);

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qr, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Scoping to requireActivity keeps the view model, and the bitmap cached in it, alive
        // while this fragment's view is destroyed and rebuilt.
        viewModel = new ViewModelProvider(requireActivity()).get(StatusViewModel.class);
        
        // Refresh the UI whenever one of the observed values changes
        viewModel.url.observe(getViewLifecycleOwner(), v -> updateUi(view));
        // Each observer is tied to the view lifecycle owner, so it is removed when this view is
        // destroyed and never updates a view that is gone.
        viewModel.status.observe(getViewLifecycleOwner(), v -> updateUi(view));
        // The validity observer refreshes the UI, then sets the validity line from the one-time flag.
        viewModel.oneTime.observe(getViewLifecycleOwner(), new SettingsObserver(this, view, 2));
        viewModel.pendingRequest.observe(getViewLifecycleOwner(), v -> updateUi(view));
        // The arc observer then draws the request's progress on the pie.
        viewModel.pendingRequest.observe(getViewLifecycleOwner(), new SettingsObserver(this, view, 3));
    }

    /**
     * Rebuilds the whole screen from the current view-model values rather than applying changes,
     * so any observer can call it after any update. Every control starts invisible, and only the
     * status 4 branch can make one visible; views missing from the layout are skipped.
     */
    public final void updateUi(View view) {
        if (view == null || viewModel == null) return;

        final TextView textView = view.findViewById(R.id.qr_text);
        final ImageView imageView = view.findViewById(R.id.qr_image);
        final PieProgressView pieProgress = view.findViewById(R.id.pie_progress);
        final Button qrButton = view.findViewById(R.id.qr);
        final Button generateBtn = view.findViewById(R.id.generate);
        final TextView generateText = view.findViewById(R.id.generate_text);

        int qrVisibility = View.INVISIBLE;
        int generateVisibility = View.INVISIBLE;
        int imageVisibility = View.INVISIBLE;

        // The status code picks the text. Codes 1, 2 and 3 show the connecting, reconnecting and
        // failure strings, 4 and 5 depend on the one-time flag, and any other code clears the
        // text.
        final int state = (Integer) viewModel.status.getValue();

        switch (state) {
            case 1: {
                qrVisibility = View.INVISIBLE;
                if (textView != null) {
                    textView.setText(R.string.qr_text_connecting);
                }
                break;
            }
            case 2: {
                qrVisibility = View.INVISIBLE;
                if (textView != null) {
                    textView.setText(R.string.qr_text_reconnecting);
                }
                break;
            }
            case 3: {
                qrVisibility = View.INVISIBLE;
                if (textView != null) {
                    textView.setText(R.string.qr_text_failure);
                }
                break;
            }
            // With the one-time flag off, this case sets no text and leaves every control
            // invisible.
            case 4: {
                final boolean oneTime = (Boolean) viewModel.oneTime.getValue();
                if (oneTime) {
                    // A non-empty URL shows the QR, its button and the pie, and resets the pie to
                    // 0/0. An empty URL shows the generate button and the arrow placeholder that
                    // renderQr put into the image.
                    if (renderQr(textView, imageView)) {
                        qrVisibility = View.VISIBLE;
                        imageVisibility = View.VISIBLE;

                        setPieProgress(view, 0, 0);
                    } else {
                        generateVisibility = View.VISIBLE;
                        imageVisibility = View.VISIBLE;
                    }
                }
                break;
            }
            case 5: {
                if ((Boolean) viewModel.oneTime.getValue()) {
                    // Passing a null image view updates only the link text. The image, button and
                    // pie stay invisible because their flags keep their defaults.
                    renderQr(textView, null);
                    setPieProgress(view, 0, 0);
                }
                break;
            }
            default: {
                if (textView != null) {
                    textView.setText("");
                }
                break;
            }
        }

        // Visibilities are applied after the switch, so each branch only sets flags and does not
        // touch the views.
        if (imageView != null) {
            imageView.setVisibility(imageVisibility);
        }
        
        View.OnClickListener copyListener = qrClickListener;
        // Listeners are removed whenever the QR is hidden, so tapping the text or the button then
        // does nothing.
        if (textView != null) {
            if (qrVisibility == View.VISIBLE) {
                textView.setOnClickListener(copyListener);
            } else {
                textView.setOnClickListener(null);
            }
        }
        if (qrButton != null) {
            qrButton.setVisibility(qrVisibility);
            if (qrVisibility == View.VISIBLE) {
                qrButton.setOnClickListener(copyListener);
            } else {
                qrButton.setOnClickListener(null);
            }
        }
        // The pie shares the QR's visibility.
        if (pieProgress != null) {
            pieProgress.setVisibility(qrVisibility);
        }
        
        if (generateBtn != null) {
            generateBtn.setVisibility(generateVisibility);
            if (generateVisibility == View.VISIBLE) {
                generateBtn.setOnClickListener(generateClickListener);
            } else {
                generateBtn.setOnClickListener(null);
            }
        }
        if (generateText != null) {
            generateText.setVisibility(generateVisibility);
        }
    }

    /**
     * Writes the view model's URL into the text and, when an image view is given, a QR code of it;
     * returns true when the URL is non-empty. With a null or empty URL it clears the text, shows
     * the qr_arrow drawable and returns false, which updateUi uses to offer the generate button.
     */
    public final boolean renderQr(TextView textView, ImageView imageView) {
        String qrString = (String) viewModel.url.getValue();
        if (qrString != null && qrString.length() > 0) {
            if (textView != null) {
                textView.setText(qrString);
            }
            if (imageView != null) {
                // The URL is read again here, so the cache check, the encode and the value stored
                // in qrUrl all use the same string.
                String current = (String) viewModel.url.getValue();
                // Avoid expensive drawing if URL hasn't changed
                if (current != null && current.length() > 0
                        && (viewModel.qrBitmap == null || viewModel.qrUrl == null
                        || !viewModel.qrUrl.equals(current))) {
                    // qrUrl holds the url the cached bitmap encodes. The cache is cleared
                    // first, so a failed encode leaves no bitmap from the previous url.
                    viewModel.qrBitmap = null;
                    try {
                        Map<EncodeHintType, Integer> hints = new HashMap<>();
                        // A margin of 0 drops the quiet zone, so the code fills the whole bitmap.
                        hints.put(EncodeHintType.MARGIN, 0);
                        int size = 256;
                        // Turn the QR matrix into black and white pixels
                        int[] pixels = new int[size * size];
                        // encode scales the code to the requested 256 by 256 size and throws
                        // WriterException if the content can't be encoded.
                        BitMatrix matrix = new QRCodeWriter().encode(current, BarcodeFormat.QR_CODE, size, size, hints);
                        for (int x = 0; x < size; x++) {
                            for (int y = 0; y < size; y++) {
                                // Pixels are stored row by row, so module (x, y) lands at y * 256
                                // + x. For example, x = 3 and y = 1 give index 259.
                                pixels[y * size + x] = matrix.get(x, y)
                                    ? Color.BLACK : Color.WHITE;
                            }
                        }
                        viewModel.qrBitmap =
                            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
                        // qrUrl is stored only after a successful encode, so a URL that failed to
                        // encode is tried again on the next call.
                        viewModel.qrUrl = current;
                    } catch (WriterException e) {
                        viewModel.qrBitmap = null;
                    }
                }
                // If encoding failed, the bitmap is null and the image view keeps whatever it
                // showed before.
                Bitmap qrBitmap = viewModel.qrBitmap;
                if (qrBitmap != null) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // In portrait the QR is drawn at full scale, which undoes the half scale used
                    // for the arrow. In landscape the scale is left unchanged.
                    if (!AgentUtils.isLandscape(getResources())) {
                        imageView.setScaleX(1);
                        imageView.setScaleY(1);
                    }
                    imageView.setImageBitmap(qrBitmap);
                }
            }

            return true;
        }
        if (textView != null) {
            textView.setText("");
        }
        if (imageView != null) {
            // In portrait the arrow is shown at half scale, centered and never enlarged.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (!AgentUtils.isLandscape(getResources())) {
                imageView.setScaleX(0.5f);
                imageView.setScaleY(0.5f);
            }
            imageView.setImageResource(R.drawable.qr_arrow);
        }

        return false;
    }

    /**
     * Static, so it needs only the root view. updateUi passes 0 and 0 to clear the pie.
     */
    public static void setPieProgress(View view, int max, int progress) {
        final PieProgressView pieProgress = view.findViewById(R.id.pie_progress);
        if (pieProgress != null) {
            pieProgress.setMaxProgress(max);
            pieProgress.setProgress(progress);
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        MainActivityHolder holder = (MainActivityHolder) getActivity();
        if (holder != null) {
            final int which = menuItem.getItemId();
            final MainActivity activity = (MainActivity) holder;
            if (activity.bound) {
                // The link is read from the native side at click time, not from the view model.
                String qrString = GetscreenJNI.getUrl();
                if (qrString != null && qrString.length() > 0) {
                    if (which == R.id.qr_open_copy) {
                        ClipboardManager clipboard =
                                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            // The link is used as the clip label as well as the clip text.
                            clipboard.setPrimaryClip(ClipData.newPlainText(qrString, qrString));
                            Toast.makeText(activity, R.string.qrsharescrlink,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (which == R.id.qr_share_facebook) {
                        // Facebook
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        // Pinning a package makes startActivity throw ActivityNotFoundException
                        // when that app isn't installed. The Telegram and WhatsApp branches work
                        // the same way, and each shows its own failure toast.
                        i.setPackage("com.facebook.katana");
                        i.putExtra(Intent.EXTRA_TEXT, qrString);
                        try {
                            activity.startActivity(i);
                        } catch (ActivityNotFoundException ignored) {
                            Toast.makeText(activity, R.string.qrsharefail, Toast.LENGTH_SHORT).show();
                        }
                    } else if (which == R.id.qr_share_telegram) {
                        // Telegram
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.setPackage("org.telegram.messenger");
                        i.putExtra(Intent.EXTRA_TEXT, qrString);
                        try {
                            activity.startActivity(i);
                        } catch (ActivityNotFoundException ignored) {
                            Toast.makeText(activity, R.string.qrsharefail2, Toast.LENGTH_SHORT).show();
                        }
                    } else if (which == R.id.qr_share_whatsapp) {
                        // Whatsapp
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.setPackage("com.whatsapp");
                        i.putExtra(Intent.EXTRA_TEXT, qrString);
                        try {
                            activity.startActivity(i);
                        } catch (ActivityNotFoundException ignored) {
                            Toast.makeText(activity, R.string.qrsharefail3, Toast.LENGTH_SHORT).show();
                        }
                    } else if (which == R.id.qr_share_email) {
                        // Email
                        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        // ACTION_SENDTO with a mailto: URI limits the choice to email apps; the
                        // link goes into the message body.
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, qrString);
                        try {
                            activity.startActivity(emailIntent);
                        } catch (ActivityNotFoundException ignored) {
                            Toast.makeText(activity, R.string.qrsharefail4, Toast.LENGTH_SHORT).show();
                        }
                    } else if (which == R.id.qr_share_other) {
                        // Other apps
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, qrString);
                        sendIntent.setType("text/plain");

                        // The chooser offers every app that accepts plain text. Any exception from
                        // starting it shows a generic error toast.
                        Intent shareIntent = Intent.createChooser(sendIntent, null);
                        try {
                            activity.startActivity(shareIntent);
                        } catch (Exception ignored) {
                            Toast.makeText(activity, R.string.qrshareerr, Toast.LENGTH_SHORT).show();
                        }
                    } else if (which == R.id.qr_generate) {
                        // Starts or stops one-time link generation on the native side; nothing on
                        // screen is changed here.
                        if (activity.bound) {
                            GetscreenJNI.generateOneTime();
                        }
                    } else if (which == R.id.generate_cancel) {
                        if (activity.bound) {
                            GetscreenJNI.stopOneTime();
                        }
                    }
                }
            }
        }
        return false;
    }
}
