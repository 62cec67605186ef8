/*
 * Pairs a view model class with the function that builds it, for lookup by InitializerFactory; the
 * constructor casts the function to LambdaObject, so any other UnaryFunction fails with
 * ClassCastException.
 */
package app.viewmodel;

import functions.UnaryFunction;

import support.LambdaObject;

public final class InitializerEntry {
    public final Class viewModelClass;
    public final LambdaObject initializer;

    public InitializerEntry(Class viewModelClass, UnaryFunction initializer) {
        this.viewModelClass = viewModelClass;
        this.initializer = (LambdaObject) initializer;
    }
}
