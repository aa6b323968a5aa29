/*
 * Base of static handler classes; both idle methods do nothing.
 */
package nut.java.portable.lib.common.handler;

public abstract class _Handler {

    protected _Handler() {
    }

    public static void idle() {
    }

    public static void idle(final Object ignored) {
    }

}
