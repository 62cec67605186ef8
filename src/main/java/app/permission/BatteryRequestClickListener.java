/*
 * Handles the two buttons of the battery optimization dialog shown by BatteryRequestActivity, one
 * instance per button with its own action code. A click either closes the activity or tries to
 * open the system battery optimization screen for a result with request code 1001, and finishes
 * the activity when that screen cannot be opened.
 */
package app.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.agent.config.AgentUtils;

import me.getscreen.agent.R;
import me.getscreen.agent.request.BatteryRequestActivity;

public final class BatteryRequestClickListener implements DialogInterface.OnClickListener {
    // 0 closes the activity, any other value opens the battery optimization settings
    public final int action;
    public final BatteryRequestActivity activity;

    public BatteryRequestClickListener(BatteryRequestActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BatteryRequestActivity requestActivity = this.activity;
        switch (this.action) {
            case 0:
                requestActivity.finish();
                return;
            default:
                // The helper may return null, in which case no settings screen is tried and the
                // activity finishes without a toast.
                Intent optimizationIntent = AgentUtils.createBatteryOptimizationIntent(requestActivity);
                if (optimizationIntent != null) {
                    try {
                        requestActivity.startActivityForResult(optimizationIntent, 1001);
                        // The static flag is cleared only after the settings screen has started;
                        // if the start throws, the flag is left unchanged.
                        BatteryRequestActivity.mBatteryOptimizationRequested = false;
                        return;
                    } catch (Exception ignored) {
                        Toast.makeText(requestActivity, R.string.cannot_open_battery_settings, Toast.LENGTH_LONG).show();
                    }
                }
                requestActivity.finish();
                return;
        }
    }
}
