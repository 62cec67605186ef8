package app.agent.config;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.getscreen.agent.BuildConfig;
import me.getscreen.agent.GetscreenSession;

/**
 * Device checks, vendor settings screens and the session text formats the screens share.
 */
public final class AgentUtils {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Vendor autostart managers: manufacturer, then package and activity pairs. */
    private static final String[][] AUTOSTART_SETTINGS = {
        {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
        {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
        {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
        {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
        {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
        {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
        {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
    };

    /** MIUI's app-op for starting in the background on its own. */
    private static final int OP_MIUI_AUTO_START = 10008;

    /**
     * True where remote input goes through the addon: addon builds below Android 7.0, which has
     * no accessibility gestures.
     */
    public static boolean isPreNougat() {
        return BuildConfig.USE_ADDON && Build.VERSION.SDK_INT < 24;
    }

    public static boolean isLandscape(Resources resources) {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Phones keep portrait; tablets and TVs (600 dp and wider) turn freely.
     */
    public static void lockPortrait(Activity activity) {
        if (activity.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The system list of battery exemptions when the app is already exempt, else the request to
     * exempt it; null below Android 6.0, which has no such setting.
     */
    public static Intent createBatteryOptimizationIntent(Context context) {
        if (context == null || Build.VERSION.SDK_INT < 23) {
            return null;
        }
        if (isIgnoringBatteryOptimizations(context)) {
            return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Whether this device's vendor has an autostart manager. Without a context only the
     * manufacturer is checked; with one the screen must also be installed. With open set the
     * first screen found is started; the result then says whether one started.
     */
    public static boolean openAutostartSettings(Context context, boolean open) {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        for (String[] vendor : AUTOSTART_SETTINGS) {
            if (!manufacturer.equals(vendor[0])) {
                continue;
            }
            if (context == null) {
                return true;
            }
            for (int i = 1; i + 1 < vendor.length; i += 2) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(vendor[i], vendor[i + 1]));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                    continue;
                }
                if (!open) {
                    return true;
                }
                try {
                    context.startActivity(intent);
                    return true;
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * False only on MIUI while its autostart permission is not granted to this app.
     */
    public static boolean isAutoStartAllowed(Context context) {
        if (!"xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Object mode = checkOp.invoke(appOps, OP_MIUI_AUTO_START, Process.myUid(), context.getPackageName());
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A time in milliseconds as date and time; empty for 0 (not yet ended).
     */
    public static String formatTimestamp(long time) {
        if (time <= 0L) {
            return "";
        }
        synchronized (dateFormat) {
            return dateFormat.format(new Date(time));
        }
    }

    /**
     * The session's length as h:mm:ss, up to now while it runs.
     */
    public static String formatDuration(GetscreenSession session) {
        if (session == null || session.start <= 0L) {
            return "";
        }
        long end = session.stop > 0L ? session.stop : System.currentTimeMillis();
        long seconds = Math.max(0L, (end - session.start) / 1000L);
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }

    public static String formatLocation(GetscreenSession session) {
        if (session == null || session.city == null) {
            return "";
        }
        return session.city;
    }
}
