/*
 * Uninstantiable holder of a static method that does nothing.
 */
package nut.java.portable.lib.common.lite.lite.core;

public final class _Odd {

    private _Odd() {
    }

    public static void idle() {
    }

}
