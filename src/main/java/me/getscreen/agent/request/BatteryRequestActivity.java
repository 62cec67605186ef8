package me.getscreen.agent.request;

import android.content.Intent;
import android.os.Bundle;

import app.agent.config.AgentUtils;
import app.permission.BatteryRequestClickListener;
import me.getscreen.agent.R;

/**
 * Asks to exempt the app from battery optimisation (opened from Settings).
 */
public class BatteryRequestActivity extends RequestActivity {
    /** Set while this screen asks; cleared once the system screen has opened. */
    public static boolean mBatteryOptimizationRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBatteryOptimizationRequested = true;
        ask(R.string.battery_request_title, R.string.battery_request_message,
                new BatteryRequestClickListener(this, 1), new BatteryRequestClickListener(this, 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            report("battery", AgentUtils.isIgnoringBatteryOptimizations(this));
        }
    }
}
