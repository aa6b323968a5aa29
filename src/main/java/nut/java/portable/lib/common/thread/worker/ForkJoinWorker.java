/*
 * Runs a pool worker's loop: it takes a task, wraps its run in the pool's callbacks, and otherwise
 * parks until work arrives or its keep-alive runs out. The three factories differ only in
 * keep-alive: Long.MAX_VALUE, MID_TERM_NANOS or zero. The pool supplies everything the loop
 * touches: the stealing supplier, the common dequeue, this worker's dequeue and five callbacks,
 * which tell it when the worker is busy, has finished a task, is idle or has gone.
 */
package nut.java.portable.lib.common.thread.worker;

import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import nut.java.portable.lib.common.handler._HandlerSystem;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.lite.lite.function.core._ISupplier;
import nut.java.portable.lib.common.util.collection.core._IDequeue;

/**
 * Takes its first target, then from its own dequeue, the common dequeue and tryRemove in that
 * order. When it finds nothing it parks in bounded steps, and leaves once it has been idle for its
 * keep-alive time.
 */
public class ForkJoinWorker extends Worker {

    /**
     * One second in nanoseconds, the keep-alive of a midTerm worker.
     */
    private static final long MID_TERM_NANOS = 1000000000L;

    /**
     * Nanoseconds without a task after which the loop ends. Zero ends it on the first empty take,
     * and Long.MAX_VALUE keeps it running until it is closed.
     */
    private final long keepAliveNanos;

    /**
     * Asked last by take, after both dequeues are empty; it may give null.
     */
    private final _ISupplier<_IRunnable> tryRemove;

    private final _IDequeue<_IRunnable> commonDequeue;

    /**
     * Each callback runs on this worker's thread with this worker as its argument, in the order
     * that work fixes.
     */
    private final Consumer<Worker> onBusy;

    private final Consumer<Worker> onPrepare;

    private final Consumer<Worker> onTrack;

    private final Consumer<Worker> onIdle;

    private final Consumer<Worker> onExit;

    /**
     * The first task to run, handed in at construction; take clears it after one use, so it runs
     * only once.
     */
    private _IRunnable target;

    protected ForkJoinWorker(final long keepAliveNanos, final _ISupplier<_IRunnable> tryRemove,
                             final _IDequeue<_IRunnable> commonDequeue, final _IDequeue<_IRunnable> dequeue,
                             final _IRunnable target, final Consumer<Worker> onBusy,
                             final Consumer<Worker> onPrepare, final Consumer<Worker> onTrack,
                             final Consumer<Worker> onIdle, final Consumer<Worker> onExit) {
        super(dequeue);
        this.keepAliveNanos = keepAliveNanos;
        this.tryRemove = tryRemove;
        this.commonDequeue = commonDequeue;
        this.target = target;
        this.onBusy = onBusy;
        this.onPrepare = onPrepare;
        this.onTrack = onTrack;
        this.onIdle = onIdle;
        this.onExit = onExit;
    }

    /**
     * Stays until closed.
     */
    public static ForkJoinWorker longTerm(final _ISupplier<_IRunnable> tryRemove,
                                          final _IDequeue<_IRunnable> commonDequeue, final _IDequeue<_IRunnable> dequeue,
                                          final _IRunnable target, final Consumer<Worker> onBusy,
                                          final Consumer<Worker> onPrepare, final Consumer<Worker> onTrack,
                                          final Consumer<Worker> onIdle, final Consumer<Worker> onExit) {
        // In practice no nanoTime difference reaches Long.MAX_VALUE, so only close ends this
        // worker.
        return new ForkJoinWorker(Long.MAX_VALUE, tryRemove, commonDequeue, dequeue, target,
                onBusy, onPrepare, onTrack, onIdle, onExit);
    }

    /**
     * Leaves after MID_TERM_NANOS without a task.
     */
    public static ForkJoinWorker midTerm(final _ISupplier<_IRunnable> tryRemove,
                                         final _IDequeue<_IRunnable> commonDequeue, final _IDequeue<_IRunnable> dequeue,
                                         final _IRunnable target, final Consumer<Worker> onBusy,
                                         final Consumer<Worker> onPrepare, final Consumer<Worker> onTrack,
                                         final Consumer<Worker> onIdle, final Consumer<Worker> onExit) {
        return new ForkJoinWorker(MID_TERM_NANOS, tryRemove, commonDequeue, dequeue, target,
                onBusy, onPrepare, onTrack, onIdle, onExit);
    }

    /**
     * Leaves as soon as it finds nothing.
     */
    public static ForkJoinWorker shortTerm(final _ISupplier<_IRunnable> tryRemove,
                                           final _IDequeue<_IRunnable> commonDequeue, final _IDequeue<_IRunnable> dequeue,
                                           final _IRunnable target, final Consumer<Worker> onBusy,
                                           final Consumer<Worker> onPrepare, final Consumer<Worker> onTrack,
                                           final Consumer<Worker> onIdle, final Consumer<Worker> onExit) {
        return new ForkJoinWorker(0L, tryRemove, commonDequeue, dequeue, target,
                onBusy, onPrepare, onTrack, onIdle, onExit);
    }

    /**
     * onTrack and onIdle follow every task, even one that throws; onExit follows the loop.
     */
    @Override
    protected void work() {
        try {
            // Idle time counts from here and from the end of each task, not from the last empty
            // take.
            long idleFrom = _HandlerSystem.nanoTime();
            // i counts the parks since the last task and sets the length of the next park.
            int i = 0;
            while (!this.isClosed()) {
                final _IRunnable task = this.take();
                if (task != null) {
                    // onBusy runs outside the try, so if it throws, onTrack and onIdle are skipped
                    // and only onExit runs.
                    this.onBusy.accept(this);
                    // A task that throws is not caught here: it ends the loop, and the outer
                    // finally still runs onExit.
                    try {
                        this.onPrepare.accept(this);
                        // runTimed records the run time in lastNanos even when the task throws,
                        // before onTrack is called.
                        this.runTimed(task);
                    } finally {
                        this.onTrack.accept(this);
                        this.onIdle.accept(this);
                    }
                    idleFrom = _HandlerSystem.nanoTime();
                    // The reset makes the next empty take park for 2 ms again: i goes 1, 2, 3, 4
                    // and then stays at 4, giving parks of 2, 4, 8, 16, 16 ms.
                    i = 0;
                } else if (_HandlerSystem.nanoTime() - idleFrom >= this.keepAliveNanos) {
                    // Example: a midTerm worker idle since time t leaves on the first empty take
                    // at or after t + 1 s; a shortTerm worker leaves on its first empty take,
                    // since any elapsed time is at least zero.
                    break;
                } else {
                    // The steps grow from 2 ms to 16 ms; the pool's unpark ends one early.
                    LockSupport.parkNanos(this, 1000000L << (i > 3 ? i : ++i));
                }
            }
        } finally {
            // onExit runs however the loop ends: by close, by the keep-alive running out, or by a
            // thrown exception.
            this.onExit.accept(this);
        }
    }

    /**
     * pop and poll act as the dequeue type defines them; with ForkJoinArrayListDequeue, this
     * worker's own tasks come newest first and common tasks oldest first.
     */
    private _IRunnable take() {
        _IRunnable task = this.target;
        if (task != null) {
            // Cleared before returning so that the first target is not run a second time.
            this.target = null;
            return task;
        }
        if ((task = this.dequeue().pop()) != null || (task = this.commonDequeue.poll()) != null) {
            return task;
        }
        // A null from here means nothing was found, which sends the loop to its keep-alive check.
        return this.tryRemove.doProcess();
    }

}
