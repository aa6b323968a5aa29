/*
 * Unchecked exception with neither a message nor a cause.
 */
package nut.java.portable.lib.common.lite.lite.exception;

public class NutTimeoutException extends RuntimeException {

    public NutTimeoutException() {
    }

}
