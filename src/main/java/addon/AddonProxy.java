package addon;

import android.os.IBinder;
import android.os.IInterface;

/**
 * The input addon's interface over its binder (interface token me.getscreen.addon.IAddonInterface;
 * transaction 2 asks whether it works, see TaskRunnable 7).
 */
public final class AddonProxy implements IInterface {
    public final IBinder binder;

    public AddonProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
