/*
 * Gives implementers default waits: a timed park with this object as blocker, and a spin-wait
 * hint.
 */
package nut.java.portable.lib.common.core;

import java.util.concurrent.locks.LockSupport;

public interface _IParkAble extends _I {

    default void parkNanos(final long nanos) {
        LockSupport.parkNanos(this, nanos);
    }

    default void onSpinWait() {
        Thread.onSpinWait();
    }

}
