/*
 * Unchecked exception with no message or cause, so callers need no throws clause.
 */
package nut.java.portable.lib.common.thread.exception;

public class NutRejectedExecutionException extends RuntimeException {

    public NutRejectedExecutionException() {
    }

}
