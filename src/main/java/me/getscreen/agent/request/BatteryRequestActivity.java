package me.getscreen.agent.request;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.agent.config.AgentUtils;
import app.permission.BatteryRequestClickListener;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.R;

/**
 * Asks to exempt the app from battery optimisation (opened from Settings).
 */
public class BatteryRequestActivity extends AppCompatActivity {
    /** Set while this screen asks; cleared once the system screen has opened. */
    public static boolean mBatteryOptimizationRequested;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBatteryOptimizationRequested = true;
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.battery_request_title)
                .setMessage(R.string.battery_request_message)
                .setPositiveButton(R.string.request_open_settings, new BatteryRequestClickListener(this, 1))
                .setNegativeButton(R.string.request_not_now, new BatteryRequestClickListener(this, 0))
                .setOnCancelListener(d -> finish())
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            GetscreenJNI.permissionResult("battery", AgentUtils.isIgnoringBatteryOptimizations(this));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }
}
