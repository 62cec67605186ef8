/*
 * Extras that start with a copy of another extras object's entries, added with putAll; the int
 * constructor ignores its argument and starts from the entries of EmptyCreationExtras.INSTANCE.
 */
package app.viewmodel;

import support.NavigationHelper;

public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras(CreationExtras initialExtras) {
        NavigationHelper.checkParameter("initialExtras", initialExtras);
        this.map.putAll(initialExtras.map);
    }

    public MutableCreationExtras(int ignored) {
        this(EmptyCreationExtras.INSTANCE);
    }
}
