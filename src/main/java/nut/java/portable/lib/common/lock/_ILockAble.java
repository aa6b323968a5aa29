/*
 * Gives any type that exposes a NutLock its lock() and lock(instructions) calls, both delegating
 * to getLock().
 */
package nut.java.portable.lib.common.lock;

import nut.java.portable.lib.common.core._I;

public interface _ILockAble extends _I {

    NutLock getLock();

    default NutLock lock() {
        return (getLock().lock());
    }

    default NutLock lock(NutLock._IInstruction... pInstructions) {
        return (getLock().lock(pInstructions));
    }

}
