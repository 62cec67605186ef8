/*
 * Shows the shared request dialog for file access and reports to the engine whether
 * hasStoragePermission holds once the user is done. Runtime permission results arrive with
 * DEFAULT_CODE and settings screens return with 1001. On API 30 and 31 a granted write permission
 * leads on to the all-files access page, and the report is sent only after that page returns or
 * when it could not be opened.
 */
package me.getscreen.agent.request;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.permission.StorageRequestClickListener;
import me.getscreen.agent.R;

/**
 * Asks for file access: the write permission on API 23 to 31, all-files access on 30 and up.
 */
public class StorageRequestActivity extends RequestActivity {
    public static final int DEFAULT_CODE = 1000;

    public static boolean hasStoragePermission(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        // API 32 and up are not checked for the write permission, and on 23 to 31 its absence
        // fails before all-files access is looked at. Example: on API 31 with the write permission
        // held but no all-files access, this test passes and the return below gives false.
        if (sdk >= 23 && sdk < 32 && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return sdk < 30 || isFilesManager();
    }

    private static boolean isFilesManager() {
        // Any RuntimeException from the check counts as no all-files access.
        try {
            return Environment.isExternalStorageManager();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ask(R.string.storage_request_title, R.string.storage_request_message,
                new StorageRequestClickListener(this, 1), new StorageRequestClickListener(this, 0));
    }

    /** Opens the all-files access page (API 30+); false when no screen could be opened. */
    public boolean openManageAllFilesSettings() {
        if (Build.VERSION.SDK_INT < 30) return false;
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
        // The per-app page is tried first. If no activity handles it, the general all-files list
        // is opened instead, and both use request code 1001 so onActivityResult reports
        // afterwards.
        try {
            startActivityForResult(intent, 1001);
            return true;
        } catch (Exception e) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), 1001);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != DEFAULT_CODE) return;
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // on API 30 and 31 the write permission is followed by all-files access
        if (granted && Build.VERSION.SDK_INT >= 30 && !isFilesManager() && openManageAllFilesSettings()) {
            return;
        }
        sendStorageResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            sendStorageResult();
        }
    }

    public void sendStorageResult() {
        report("storage", hasStoragePermission(this));
    }
}
