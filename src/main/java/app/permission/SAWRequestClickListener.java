/*
 * Handles the buttons of the overlay permission dialog shown by SAWRequestActivity. Action 0
 * reports back at once through sendSystemAlertResult. Any other action walks a chain of settings
 * screens and stops at the first one that starts: the overlay permission page with request code
 * 1001, then a permission editor with request code 1002. It reports the result directly only when
 * neither could be launched.
 */
package app.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.agent.config.AgentUtils;

import me.getscreen.agent.request.SAWRequestActivity;

public final class SAWRequestClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SAWRequestActivity activity;

    public SAWRequestClickListener(SAWRequestActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SAWRequestActivity requestActivity = this.activity;
        switch (this.action) {
            case 0: {
                requestActivity.sendSystemAlertResult();
                return;
            }
            default: {
                // The overlay page is tried only on API 23 and later, and only while the
                // permission is missing; if the permission is already granted, control still falls
                // through to the editor check below.
                if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(requestActivity)) {
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    // The package URI makes the settings page open on this app's own entry.
                    intent.setData(Uri.parse("package:" + requestActivity.getPackageName()));
                    try {
                        requestActivity.startActivityForResult(intent, 1001);
                        return;
                    } catch (Exception ignored) {
                    }
                }
                String packageName = requestActivity.getPackageName();
                // fall back to the MIUI permission editor
                Intent miuiIntent;
                // The editor is offered only when AgentUtils.isAutoStartAllowed reports false;
                // otherwise miuiIntent stays null and the result is sent straight away.
                if (!AgentUtils.isAutoStartAllowed(requestActivity)) {
                    miuiIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    miuiIntent.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    miuiIntent.putExtra("extra_pkgname", packageName);
                } else {
                    miuiIntent = null;
                }
                if (miuiIntent != null) {
                    try {
                        requestActivity.startActivityForResult(miuiIntent, 1002);
                        return;
                    } catch (Exception ignored) {
                    }
                }
                requestActivity.sendSystemAlertResult();
                return;
            }
        }
    }
}
