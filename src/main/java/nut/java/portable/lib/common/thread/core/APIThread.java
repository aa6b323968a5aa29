/*
 * Static thread helper; unpark wakes a parked thread, or makes that thread's next park return at
 * once.
 */
package nut.java.portable.lib.common.thread.core;

import java.util.concurrent.locks.LockSupport;

import nut.java.portable.lib.common.core._Helper;

public class APIThread extends _Helper {

    protected APIThread() {
    }

    public static void unpark(final Thread thread) {
        LockSupport.unpark(thread);
    }

}
