/*
 * Static integer helpers that pass straight to Integer and Math.
 */
package nut.java.portable.lib.common.handler;

public class _HandlerInteger extends _Handler {

    protected _HandlerInteger() {
    }

    public static int highestOneBit(final int value) {
        return Integer.highestOneBit(value);
    }

    /**
     * As with Math.abs, Integer.MIN_VALUE comes back negative.
     */
    public static int abs(final int value) {
        return Math.abs(value);
    }

}
