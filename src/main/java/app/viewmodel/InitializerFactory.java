/*
 * Creates view models from a fixed list of InitializerEntry pairs, matching by exact class
 * equality. Only the overload that receives creation extras works; the class-only overload always
 * throws.
 */
package app.viewmodel;

import functions.UnaryFunction;

import support.NavigationHelper;

import androidx.lifecycle.S_2;
import androidx.lifecycle.V_2;

public final class InitializerFactory implements V_2 {
    public final InitializerEntry[] initializers;

    public InitializerFactory(InitializerEntry... initializers) {
        NavigationHelper.checkParameter("initializers", initializers);
        this.initializers = initializers;
    }

    @Override // androidx.lifecycle.V_2
    public final S_2 a(Class modelClass) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    @Override // androidx.lifecycle.V_2
    public final S_2 b(Class required_class, MutableCreationExtras has_CreationExtras) {
        S_2 create_out = null;
        // the last matching initializer wins
        for (final InitializerEntry initializer : initializers) {
            if (initializer.viewModelClass.equals(required_class)) {
                final Object single_out = ((UnaryFunction) initializer.initializer).invoke(has_CreationExtras);
                // A result that is not an S_2, null included, clears any earlier match and leads
                // to the IllegalArgumentException below.
                create_out = (single_out instanceof S_2) ? (S_2) single_out : null;
            }
        }
        if (create_out != null) {
            return create_out;
        }
        throw new IllegalArgumentException("No initializer set for given class ".concat(required_class.getName()));
    }
}
