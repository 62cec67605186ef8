/*
 * Handles the buttons of the input permission dialog. Actions 0 and 1 only report back through
 * notifyInputResult. Any other action tries to open the system accessibility settings for a result
 * with request code 1001. If those settings cannot be opened, the user sees a toast and the result
 * is still reported, so each click either starts the settings screen or calls notifyInputResult.
 */
package app.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import me.getscreen.agent.R;
import me.getscreen.agent.request.InputRequestActivity;

public final class InputRequestClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final InputRequestActivity activity;

    public InputRequestClickListener(InputRequestActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InputRequestActivity inputRequestActivity = this.activity;
        switch (this.action) {
            case 0: {
                inputRequestActivity.notifyInputResult();
                return;
            }
            case 1: {
                inputRequestActivity.notifyInputResult();
                return;
            }
            default: {
                Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                // resolveActivity returns null when no installed app handles the settings action,
                // which skips straight to the toast.
                if (intent.resolveActivity(inputRequestActivity.getPackageManager()) != null) {
                    try {
                        inputRequestActivity.startActivityForResult(intent, 1001);
                        return;
                    } catch (Exception ignored) {
                    }
                }
                // The toast uses the application context, and it is reached both when nothing
                // resolves the intent and when starting it throws.
                Toast.makeText(inputRequestActivity.getApplicationContext(), R.string.cannot_open_accessibility_settings, Toast.LENGTH_LONG).show();
                inputRequestActivity.notifyInputResult();
                return;
            }
        }
    }
}
