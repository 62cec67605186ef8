package input;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import addon.AddonProxy;
import me.getscreen.agent.GetscreenJNI;

/**
 * The connection to the input addon's service; TaskRunnable 7 checks through it whether the
 * addon works and keeps addonWorking.
 */
public final class InputManagerPlugin implements ServiceConnection {
    public volatile AddonProxy addon;
    public volatile boolean addonWorking;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        addon = new AddonProxy(service);
        GetscreenJNI.logger(1, "InputManagerPlugin", "addon connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        addon = null;
        GetscreenJNI.logger(1, "InputManagerPlugin", "addon disconnected");
    }
}
