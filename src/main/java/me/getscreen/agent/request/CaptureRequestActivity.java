/*
 * Opens the system screen-capture consent dialog once and reports the outcome. The engine is told
 * whether capture was granted, and when MainService is running the granted result intent is handed
 * to its connection and the service state is refreshed. A failure to open the dialog is reported
 * as a refusal, and every path ends by finishing this activity.
 */
package me.getscreen.agent.request;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainService;

/**
 * Asks the system for the screen-capture consent; the grant goes to MainService.connection.
 */
public class CaptureRequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity with saved state has already started the request, so asking again
        // would open a second consent dialog.
        if (savedInstanceState != null) return;
        try {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), 1001);
        } catch (Exception e) {
            GetscreenJNI.logger(0, "MainService", "cannot ask for screen capture: " + e);
            report(false, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            report(resultCode == RESULT_OK && data != null, data);
        }
    }

    private void report(boolean granted, Intent data) {
        GetscreenJNI.permissionResult("capture", granted);
        MainService service = MainService.instance;
        if (service != null) {
            if (granted) service.connection.setGrant(data);
            service.refreshState(true);
        }
        finish();
    }
}
