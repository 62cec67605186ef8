package app.finance;

import java.util.ArrayList;
import java.util.Locale;

import me.getscreen.agent.GetscreenJNI;

/**
 * The block list of apps (fetched by TaskRunnable 8). Banking and payment apps are never blocked.
 */
public final class FinancialAppMonitor {
    public final ArrayList<AppEntry> apps = new ArrayList<>();

    /** A package whose name has a banking, finance, payment or wallet part. */
    public static boolean isFinancialApp(String packageName) {
        for (String part : packageName.toLowerCase(Locale.US).split("\\.")) {
            if (part.contains("bank") || part.contains("financ") || part.contains("wallet") || part.startsWith("pay")) {
                return true;
            }
        }
        return false;
    }

    /** Hands each change on to the engine's log and marks it handled. */
    public synchronized void syncApps() {
        for (AppEntry app : apps) {
            if (app.changed || app.added) {
                GetscreenJNI.logger(1, "Protector", (app.blocked ? "block " : "unblock ") + app.packageName);
                app.changed = false;
                app.added = false;
            }
        }
    }

}
