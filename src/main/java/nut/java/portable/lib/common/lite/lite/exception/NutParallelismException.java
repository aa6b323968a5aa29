/*
 * Unchecked exception built either around a cause or from a message.
 */
package nut.java.portable.lib.common.lite.lite.exception;

public class NutParallelismException extends RuntimeException {

    public NutParallelismException(final Throwable cause) {
        super(cause);
    }

    public NutParallelismException(final String message) {
        super(message);
    }

}
