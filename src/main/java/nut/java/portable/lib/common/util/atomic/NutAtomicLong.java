/*
 * Wraps an AtomicLong that starts at zero. Each update is atomic and returns the new value, so
 * incrementAndGet followed by addAndGet(5) returns 1 and then 6.
 */
package nut.java.portable.lib.common.util.atomic;

import java.util.concurrent.atomic.AtomicLong;

import nut.java.portable.lib.common.core._Object;

public class NutAtomicLong extends _Object {

    private final AtomicLong value;

    public NutAtomicLong() {
        this.value = new AtomicLong();
    }

    public long get() {
        return this.value.get();
    }

    public long incrementAndGet() {
        return this.value.incrementAndGet();
    }

    public long decrementAndGet() {
        return this.value.decrementAndGet();
    }

    public long addAndGet(final long delta) {
        return this.value.addAndGet(delta);
    }

}
