/*
 * Stand-in for Bindings of the databoard library, which cannot be had here: only the members that
 * this project calls.
 */
package org.daldaren.databoard;

import org.daldaren.databoard.binding.Binding;

public class Bindings {
    /** Unchecked: a class that cannot be bound throws IllegalArgumentException. */
    public static Binding getBindingUnchecked(Class<?> clazz) {
        return new Binding(clazz);
    }
}
