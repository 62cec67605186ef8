package me.getscreen.agent.request;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainService;
import me.getscreen.agent.R;

/**
 * A permission request screen: asks in a dialog, reports the answer to the engine and the
 * service, and closes.
 */
public abstract class RequestActivity extends AppCompatActivity {
    private AlertDialog dialog;

    /** Shows the question; leaving the dialog counts as declining. */
    protected final void ask(int title, int message, DialogInterface.OnClickListener accept, DialogInterface.OnClickListener decline) {
        dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.request_open_settings, accept)
                .setNegativeButton(R.string.request_not_now, decline)
                .setOnCancelListener(d -> decline.onClick(d, DialogInterface.BUTTON_NEGATIVE))
                .show();
    }

    /** Tells the engine and the service whether the permission is held now, then closes. */
    protected final void report(String permission, boolean granted) {
        GetscreenJNI.permissionResult(permission, granted);
        if (MainService.instance != null) {
            MainService.instance.refreshState(true);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }
}
