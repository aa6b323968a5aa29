/*
 * Wraps an AtomicBoolean behind plain get and set. set hands back its argument, not the previous
 * value, so a caller can assign and test in one expression.
 */
package nut.java.portable.lib.common.util.atomic;

import java.util.concurrent.atomic.AtomicBoolean;

import nut.java.portable.lib.common.core._Object;

public class NutAtomicBoolean extends _Object {

    private final AtomicBoolean value;

    public NutAtomicBoolean(final boolean value) {
        this.value = new AtomicBoolean(value);
    }

    public boolean get() {
        return this.value.get();
    }

    /**
     * Returns the value just set.
     */
    public boolean set(final boolean value) {
        this.value.set(value);
        return value;
    }

}
