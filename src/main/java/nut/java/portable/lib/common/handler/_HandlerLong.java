/*
 * Static long helper; max passes straight to Math.max.
 */
package nut.java.portable.lib.common.handler;

public class _HandlerLong extends _Handler {

    protected _HandlerLong() {
    }

    public static long max(final long a, final long b) {
        return Math.max(a, b);
    }

}
