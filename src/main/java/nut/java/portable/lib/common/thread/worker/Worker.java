/*
 * Base of a pool worker: run records the current NutThread and then runs the subclass's work loop,
 * while close sets a flag that the loop checks and unparks the thread. The fields read across
 * threads are volatile, so a close or a timing written on one thread is seen by the others.
 */
package nut.java.portable.lib.common.thread.worker;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.handler._HandlerSystem;
import nut.java.portable.lib.common.lite.lite.function.core._IAutoCloseable;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.thread.core.NutThread;
import nut.java.portable.lib.common.util.collection.core._IDequeue;
import nut.java.portable.lib.common.util.collection.handler._HandlerCollection;

/**
 * Runs tasks on one thread. Its own dequeue is synchronized, because other threads steal from it.
 */
public abstract class Worker extends _Object implements _IRunnable, _IAutoCloseable {

    private final _IDequeue<_IRunnable> dequeue;

    /**
     * Set in run, so a close before run only sets the flag, and the loop then stops at its first
     * check.
     */
    private volatile NutThread thread;

    /**
     * Nanoseconds the most recent task took, written by runTimed on this worker's thread.
     */
    private volatile long lastNanos;

    private volatile boolean closed;

    protected Worker(final _IDequeue<_IRunnable> dequeue) {
        this.dequeue = _HandlerCollection.factory().newSynchronizedDequeue(dequeue);
    }

    /**
     * Null until the worker runs.
     */
    public NutThread thread() {
        return this.thread;
    }

    public long lastNanos() {
        return this.lastNanos;
    }

    public _IDequeue<_IRunnable> dequeue() {
        return this.dequeue;
    }

    @Override
    public void run() {
        this.thread = NutThread.current();
        this.work();
    }

    protected abstract void work();

    protected boolean isClosed() {
        return this.closed;
    }

    protected void runTimed(final _IRunnable task) {
        final long from = _HandlerSystem.nanoTime();
        try {
            task.run();
        } finally {
            // Set in finally so that a task which throws is timed too.
            this.lastNanos = _HandlerSystem.nanoTime() - from;
        }
    }

    /**
     * Ends the loop and wakes the thread.
     */
    @Override
    public void close() {
        // The flag is set before the unpark, so a woken worker sees it at its next check.
        this.closed = true;
        final NutThread thread = this.thread;
        if (thread != null) {
            thread.unpark();
        }
    }

}
