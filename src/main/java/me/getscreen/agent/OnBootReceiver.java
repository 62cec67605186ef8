/*
 * Stores an on/off start-on-boot flag in the private "agent" preferences and, on the
 * boot-completed broadcast, starts MainService only when that flag is set. The flag reads as off
 * until setAutoStartEnabled(context, true) has stored it.
 */
package me.getscreen.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the agent after the device boots, when start on boot is on.
 */
public class OnBootReceiver extends BroadcastReceiver {
    private static final String PREFS = "agent";
    private static final String AUTO_START = "AutoStart";

    public static boolean isAutoStartEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(AUTO_START, false);
    }

    public static void setAutoStartEnabled(Context context, boolean enabled) {
        // apply() writes to disk in the background, but the in-memory preferences return the new
        // value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(AUTO_START, enabled).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered here is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && isAutoStartEnabled(context)) {
            GetscreenJNI.logger(1, "OnBootReceiver", "start on boot");
            context.startService(new Intent(context, MainService.class));
        }
    }
}
