/*
 * Unchecked cast helper; a wrong target type fails only where the result is used.
 */
package nut.java.portable.lib.common.handler;

public class _HandlerObject extends _Handler {

    protected _HandlerObject() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(final Object object) {
        return (T) object;
    }

}
