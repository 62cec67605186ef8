/*
 * A retained view model that holds a SparseObjectArray and is created through the shared FACTORY
 * instance. Its b override empties the array by nulling each used slot and resetting the count and
 * the garbage flag.
 */
package app.retained;

import androidx.fragment.app.P_2;
import androidx.lifecycle.S_2;

import collection.SparseObjectArray;

public final class StoreViewModel extends S_2 {
    public static final P_2 FACTORY = new P_2(1);
    public final SparseObjectArray store = new SparseObjectArray();

    @Override // androidx.lifecycle.S_2
    public final void b() {
        SparseObjectArray store = this.store;
        if (store.size() > 0) {
            util.TypeChecks.checkValue(store.valueAt(0));
            throw null;
        }
        // clear the stored values
        int count = store.count;
        Object[] values = store.values;
        for (int i = 0; i < count; i++) {
            // Nulling the slots drops the references to the stored objects while keeping the
            // backing array for reuse.
            values[i] = null;
        }
        store.count = 0;
        store.garbage = false;
    }
}
