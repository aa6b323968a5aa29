/*
 * Unchecked exception with neither a message nor a cause.
 */
package nut.java.portable.lib.common.lite.lite.exception;

public class NutLockAcquisitionException extends RuntimeException {

    public NutLockAcquisitionException() {
    }

}
