package nut.java.portable.lib.common.thread.core;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.lite.thread._L_INutThread;
import nut.java.portable.lib.common.thread.worker.Worker;
import nut.java.portable.lib.common.util.collection.core._IDequeue;

/**
 * Wraps a java.lang.Thread. Two NutThreads are equal when they wrap the same thread.
 */
public class NutThread extends _Object implements _L_INutThread {

    /**
     * A thread started through a NutThread finds that NutThread here; any other thread gets its own
     * on first use.
     */
    private static final ThreadLocal<NutThread> CURRENT = ThreadLocal.withInitial(
            () -> new NutThread(Thread.currentThread())
    );

    private final Thread thread;

    public NutThread(final Thread thread) {
        this.thread = thread;
    }

    protected NutThread(final _IRunnable target, final String name) {
        this.thread = new Thread(() -> {
            CURRENT.set(this);
            target.run();
        }, name);
    }

    public static NutThread current() {
        return CURRENT.get();
    }

    public NutThread setDaemon(final boolean on) {
        this.thread.setDaemon(on);
        return this;
    }

    public void start() {
        this.thread.start();
    }

    public void unpark() {
        APIThread.unpark(this.thread);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof NutThread nutThread && nutThread.thread == this.thread;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.thread);
    }

    /**
     * A pool thread: runs its worker and knows its pool and the dequeue its tasks fork into.
     */
    public static class ForkJoin extends NutThread {

        private final _IForkJoinPool pool;

        private final _IDequeue<_IRunnable> dequeue;

        public ForkJoin(final Worker worker, final _IForkJoinPool pool,
                        final _IDequeue<_IRunnable> dequeue, final boolean common) {
            super(worker, common ? "nut-common-fork-join" : "nut-fork-join");
            this.pool = pool;
            this.dequeue = dequeue;
        }

        public _IForkJoinPool pool() {
            return this.pool;
        }

        public _IDequeue<_IRunnable> dequeue() {
            return this.dequeue;
        }

    }

}
