/*
 * Static clock helper; nanoTime is good only for measuring intervals.
 */
package nut.java.portable.lib.common.handler;

public class _HandlerSystem extends _Handler {

    protected _HandlerSystem() {
    }

    public static long nanoTime() {
        return System.nanoTime();
    }

}
