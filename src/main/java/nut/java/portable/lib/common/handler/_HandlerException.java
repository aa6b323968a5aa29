/*
 * Builds runtime exceptions from a constructor reference, so a caller passes the exception type
 * and gets back an instance to throw. The exception is returned, not thrown.
 */
package nut.java.portable.lib.common.handler;

import java.util.function.Function;

import nut.java.portable.lib.common.lite.lite.function.core._ISupplier;

public class _HandlerException extends _Handler {

    protected _HandlerException() {
    }

    public static <E extends RuntimeException> E newInstance(final _ISupplier<E> constructor) {
        return constructor.doProcess();
    }

    /**
     * The cause goes to the constructor unchanged; the caller's choice of constructor decides
     * where it ends up.
     */
    public static <E extends RuntimeException> E newInstance(final Function<Throwable, E> constructor,
                                                             final Throwable cause) {
        return constructor.apply(cause);
    }

    /**
     * The option becomes the exception's message.
     */
    public static <E extends RuntimeException> E newOptionInstance(final Function<String, E> constructor,
                                                                   final String option) {
        return constructor.apply(option);
    }

}
