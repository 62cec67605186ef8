/*
 * Shows the shared request dialog for the overlay permission and reports whether overlays can now
 * be drawn once a settings screen opened with request code 1001 or 1002 returns.
 */
package me.getscreen.agent.request;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.permission.SAWRequestClickListener;
import me.getscreen.agent.R;

/**
 * Asks for the "display over other apps" (system alert window) permission.
 */
public class SAWRequestActivity extends RequestActivity {

    /**
     * Before API 23 the permission is granted at install, so the check passes without asking
     * Settings; from 23 on canDrawOverlays gives the live answer.
     */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ask(R.string.saw_request_title, R.string.saw_request_message,
                new SAWRequestClickListener(this, 1), new SAWRequestClickListener(this, 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 || requestCode == 1002) {
            sendSystemAlertResult();
        }
    }

    public void sendSystemAlertResult() {
        report("overlay", hasOverlayPermission(this));
    }
}
