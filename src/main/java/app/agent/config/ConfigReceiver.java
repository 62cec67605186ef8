/*
 * Routes two kinds of broadcast to the shared ConfigManager. Kind 0 reloads managed restrictions
 * or the config file into its fields without applying them. Any other kind logs the update action
 * and reads the intent's extras.
 */
package app.agent.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.getscreen.agent.GetscreenJNI;

public final class ConfigReceiver
extends BroadcastReceiver {
    public final int kind;
    public ConfigReceiver(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                ConfigManager.getInstance().loadRestrictions(context);
                return;
            default:
                GetscreenJNI.logger(1, "ConfigManager", "received 'me.getscreen.agent.action.UPDATE_CONFIG'");
                ConfigManager.getInstance().readIntentExtras(context, intent);
                return;
        }
    }
}
