package nut.java.portable.lib.common.thread.core;

import nut.java.portable.lib.common.core._I;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.lite.lite.function.core._ISupplier;
import nut.java.portable.lib.common.time.Duration;
import nut.java.portable.lib.common.util.collection.core._IDequeue;

public interface _IForkJoinPool extends _I {

    <T> void execute(_IForkJoinTask<T> task);

    void execute(_IRunnable target);

    <T> T invoke(_IForkJoinTask<T> task);

    <T> _IForkJoinTask<T> submit(_ISupplier<T> task);

    <T> _IForkJoinTask<T> submit(_IForkJoinTask<T> task);

    long compensateCount();

    /**
     * Called by a thread about to wait for a task; may start a worker to replace it.
     */
    long tryCompensate();

    long uncompensate();

    _IDequeue<_IRunnable> commonDequeue();

    boolean force();

    Duration averageRuntime();

    long poolIndex();

    boolean idle();

    boolean isShutdown();

    boolean isTerminated();

    boolean isRunning();

    void shutdown();

    boolean unpark();

    int poolSize();

    long corePoolSize();

    long parallelism();

    long maxPoolSize();

    long queuedTaskCount();

    _IRunnable tryRemove();

    boolean lazySubmit();

    /**
     * When true, a task forked on a pool thread goes onto that thread's own dequeue.
     */
    default boolean eagerSubmit() {
        return !this.lazySubmit();
    }

}
