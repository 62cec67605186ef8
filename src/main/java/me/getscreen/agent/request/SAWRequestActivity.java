package me.getscreen.agent.request;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.permission.SAWRequestClickListener;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainService;
import me.getscreen.agent.R;

/**
 * Asks for the "display over other apps" (system alert window) permission.
 */
public class SAWRequestActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 1000;
    private AlertDialog dialog;

    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.saw_request_title)
                .setMessage(R.string.saw_request_message)
                .setPositiveButton(R.string.request_open_settings, new SAWRequestClickListener(this, 1))
                .setNegativeButton(R.string.request_not_now, new SAWRequestClickListener(this, 0))
                .setOnCancelListener(d -> sendSystemAlertResult())
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 || requestCode == 1002) {
            sendSystemAlertResult();
        }
    }

    /** Tells the engine and the service whether the permission is held now, then closes. */
    public void sendSystemAlertResult() {
        GetscreenJNI.permissionResult("overlay", hasOverlayPermission(this));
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
