package nut.java.portable.lib.common.core;

public abstract class _Object {

    /**
     * Waits on this object's monitor for at most millis; zero or less does not wait.
     */
    protected void waitNut(final long millis) {
        synchronized (this) {
            try {
                if (millis > 0L) {
                    this.wait(millis);
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void notifyNut() {
        synchronized (this) {
            this.notifyAll();
        }
    }

}
