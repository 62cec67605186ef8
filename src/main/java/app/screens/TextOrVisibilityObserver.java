package app.screens;

import android.view.View;
import android.widget.TextView;

import me.getscreen.agent.R;

/**
 * Handles both login text and device ID field updates
 */
public final class TextOrVisibilityObserver implements androidx.lifecycle.Observer {

    public final int mode;
    public final View view;

    /**
     * @param view Target view to update
     * @param mode 0 = login text, otherwise device ID visibility
     */
    public TextOrVisibilityObserver(View view, int mode) {
        // Mode 0 writes the login text. Any other mode shows or hides the device card.
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onChanged(Object o) {
        switch (mode) {
            case 0: // Login text update
                String loginText = (String) o;
                // If the layout has no passcode field, the update is ignored.
                TextView text = (TextView) view.findViewById(R.id.passcodeText);
                if (text != null) {
                    text.setText(loginText);
                }
                break;

            default: // Device ID visibility update
                String deviceId = (String) o;
                View parent = view.findViewById(R.id.card_device);
                TextView deviceText = (TextView) view.findViewById(R.id.device_text);

                // Both views must exist, otherwise the update is skipped.
                if (parent != null && deviceText != null) {
                    // deviceId must be non-null, because equals on null throws. An empty id clears
                    // the text and hides the card; any other id shows it.
                    if (deviceId.equals("")) {  // Always hide for empty strings
                        deviceText.setText("");
                        parent.setVisibility(View.GONE);
                    } else {                                         // Show for non-empty strings
                        deviceText.setText(deviceId);
                        parent.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }
}
