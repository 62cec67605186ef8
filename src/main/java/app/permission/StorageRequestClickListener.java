/*
 * Handles the buttons of the storage permission dialog shown by StorageRequestActivity. Action 0
 * reports back at once through sendStorageResult. Any other action first asks for the write
 * permission at runtime, then, on API 30 and later, for all-files access through
 * openManageAllFilesSettings. It reports the result directly only when neither step starts or when
 * an exception is thrown.
 */
package app.permission;

import androidx.core.content.ContextCompat;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import me.getscreen.agent.request.StorageRequestActivity;

public final class StorageRequestClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final StorageRequestActivity activity;

    public StorageRequestClickListener(StorageRequestActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StorageRequestActivity requestActivity = this.activity;
        switch (this.action) {
            case 0: {
                requestActivity.sendStorageResult();
                return;
            }
            default: {
                try {
                    int sdk = Build.VERSION.SDK_INT;
                    // The list holds at most the single write permission; an empty list skips the
                    // runtime request.
                    ArrayList permissions = new ArrayList(4);
                    // the write permission is only requested at runtime on API 23 to 31
                    if (sdk >= 23 && sdk < 32 && (requestActivity == null || ContextCompat.checkSelfPermission(requestActivity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)) {
                        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    }
                    if (permissions.size() > 0 && sdk >= 23) {
                        // The answer goes to the activity under request code DEFAULT_CODE, so no
                        // result is sent here.
                        ActivityCompat.requestPermissions(requestActivity, (String[]) permissions.toArray(new String[0]), StorageRequestActivity.DEFAULT_CODE);
                        return;
                    }
                    // Below API 30 this check counts as granted; for example, on API 29 with the
                    // write permission already held, control goes straight to sendStorageResult.
                    boolean isExternalStorageManager = sdk >= 30 ? Environment.isExternalStorageManager() : true;
                    if (!isExternalStorageManager) {
                        if (requestActivity.openManageAllFilesSettings()) {
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
                requestActivity.sendStorageResult();
                return;
            }
        }
    }
}
