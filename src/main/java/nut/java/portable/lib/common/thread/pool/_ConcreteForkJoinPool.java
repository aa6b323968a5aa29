/*
 * Runs submitted tasks on a growing set of daemon worker threads, each with its own dequeue, and
 * keeps one shared common dequeue for overflow. A submission first tries to wake parked threads.
 * When none are parked, it may start a worker that takes the task as its first job; otherwise the
 * task goes on the common dequeue. Workers report back through callbacks for parking, running,
 * timing and removal, and these keep the busy count, the parked-thread set and the run statistics.
 * A thread blocked in a join can call tryCompensate so that an extra worker may start while the
 * thread waits to be woken by unpark.
 */
package nut.java.portable.lib.common.thread.pool;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.handler._Handler;
import nut.java.portable.lib.common.handler._HandlerException;
import nut.java.portable.lib.common.handler._HandlerInteger;
import nut.java.portable.lib.common.handler._HandlerLong;
import nut.java.portable.lib.common.handler._HandlerObject;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.lite.lite.function.core._ISupplier;
import nut.java.portable.lib.common.lock.NutLock;
import nut.java.portable.lib.common.lock.NutLockInstructions;
import nut.java.portable.lib.common.random.core._ConcreteRandom;
import nut.java.portable.lib.common.random.core._IRandom;
import nut.java.portable.lib.common.thread.core.ForkJoinArrayListDequeue;
import nut.java.portable.lib.common.thread.core.NutThread;
import nut.java.portable.lib.common.thread.core._IForkJoinPool;
import nut.java.portable.lib.common.thread.core._IForkJoinTask;
import nut.java.portable.lib.common.thread.exception.NutRejectedExecutionException;
import nut.java.portable.lib.common.thread.handler._HandlerNutThread;
import nut.java.portable.lib.common.thread.task.SupplierForkJoinTask;
import nut.java.portable.lib.common.thread.worker.ForkJoinWorker;
import nut.java.portable.lib.common.thread.worker.Worker;
import nut.java.portable.lib.common.time.Duration;
import nut.java.portable.lib.common.util.atomic.NutAtomicBoolean;
import nut.java.portable.lib.common.util.atomic.NutAtomicLong;
import nut.java.portable.lib.common.util.collection.core._ICollection;
import nut.java.portable.lib.common.util.collection.core._IDequeue;
import nut.java.portable.lib.common.util.collection.core._IList;
import nut.java.portable.lib.common.util.collection.handler._HandlerCollection;

public class _ConcreteForkJoinPool extends _Object implements _IForkJoinPool {

    /**
     * @see #isRunning()
     */
    protected static final int RUNNING = 1;

    /**
     * @see #isShutdown()
     */
    protected static final int SHUTDOWN = 2;

    /**
     * @see #isTerminated()
     */
    protected static final int TERMINATED = 4;

    /**
     * Bit set of RUNNING, SHUTDOWN and TERMINATED. shutdown clears RUNNING and adds exactly one of
     * the other two; nothing here sets RUNNING again, so new work is rejected from then on.
     */
    private volatile int mode;

    /**
     * When true, raiseWorkers lets the pool grow past the core size up to maxPoolSize without any
     * compensation, using short-term workers.
     */
    private final boolean force;

    /**
     * One less than parallelism, so a parallelism of 4 gives 3 and a parallelism of 1 gives 0.
     */
    private final long corePoolSize;

    private final long maxPoolSize;

    private final long parallelism;

    private final _IRandom random;

    /**
     * Recomputed from bit 0x02 of raiseWorkers whenever a worker is created or removed, so it
     * tracks whether the pool was below its core size at that moment.
     */
    private final NutAtomicBoolean lazySubmit;

    /**
     * Raised once per worker started and never lowered here, so it counts workers ever created,
     * not live ones.
     */
    private final NutAtomicLong poolIndex;

    /**
     * Workers running rather than parked; removeParkingWorker raises it, addParkingWorker lowers
     * it, and idle() reads zero as no work in progress.
     */
    private final NutAtomicLong busyWorkerCount;

    /**
     * Shared by the common dequeue and every worker dequeue built here, so it sums queued tasks
     * across all of them.
     */
    private final NutAtomicLong queuedTaskCount;

    /**
     * Threads currently compensating; raiseWorkers subtracts it from the pool size so blocked
     * joiners do not count as available workers.
     */
    private final NutAtomicLong compensateCount;

    private final NutAtomicLong totalNanos;

    private final NutAtomicLong runs;

    private final _IDequeue<_IRunnable> commonDequeue;

    /**
     * Threads that unpark wakes: parked workers plus threads inside tryCompensate.
     */
    private final _ICollection<NutThread> parkingThreads;

    /**
     * Live workers; its lock serializes worker creation with removal and shutdown.
     */
    private final _IList<ForkJoinWorker> workers;

    public _ConcreteForkJoinPool(final boolean force, final long maxPoolSize, final long parallelism) {
        this.force = force;
        this.maxPoolSize = maxPoolSize;
        this.parallelism = _HandlerLong.max(parallelism, 1L);
        this.corePoolSize = (this.parallelism - 1L);
        this.random = new _ConcreteRandom();
        this.lazySubmit = new NutAtomicBoolean(true);
        this.poolIndex = new NutAtomicLong();
        this.busyWorkerCount = new NutAtomicLong();
        this.queuedTaskCount = new NutAtomicLong();
        this.compensateCount = new NutAtomicLong();
        this.totalNanos = new NutAtomicLong();
        this.runs = new NutAtomicLong();
        this.parkingThreads = _HandlerCollection.factory().newHashSet();
        this.commonDequeue = _HandlerCollection.factory().newSynchronizedDequeue(
                new ForkJoinArrayListDequeue(this.queuedTaskCount)
        );
        this.workers = _HandlerCollection.factory().newArrayList();
        this.mode = RUNNING;
    }

    public _ConcreteForkJoinPool(final boolean force) {
        this(
                force, Long.MAX_VALUE,
                _HandlerNutThread.availableProcessors()
        );
    }

    public _ConcreteForkJoinPool() {
        this(false);
    }

    @Override
    public <T> void execute(final _IForkJoinTask<T> task) {
        this.signalWork(task);
    }

    @Override
    public long compensateCount() {
        return this.compensateCount.get();
    }

    @Override
    public long tryCompensate() {
        return this.signalCompensate();
    }

    @Override
    public long uncompensate() {
        return this.signalUncompensate();
    }

    @Override
    public _IDequeue<_IRunnable> commonDequeue() {
        return this.commonDequeue;
    }

    @Override
    public <T> T invoke(final _IForkJoinTask<T> task) {
        // Schedules the task, then blocks in join until its result or failure is ready.
        return this.signalWork(task).join();
    }

    @Override
    public <T> _IForkJoinTask<T> submit(final _ISupplier<T> task) {
        return this.signalWork(new SupplierForkJoinTask<>(task));
    }

    @Override
    public boolean force() {
        return this.force;
    }

    @Override
    public <T> _IForkJoinTask<T> submit(final _IForkJoinTask<T> task) {
        return this.signalWork(task);
    }

    @Override
    public void execute(final _IRunnable target) {
        this.signalWork(target);
    }

    @Override
    public Duration averageRuntime() {
        return Duration.ofNanos(this.averageNanos());
    }

    @Override
    public long poolIndex() {
        return this.poolIndex.get();
    }

    @Override
    public boolean idle() {
        return this.busyWorkerCount.get() == 0L;
    }

    @Override
    public boolean isShutdown() {
        return (this.mode & SHUTDOWN) != 0;
    }

    @Override
    public boolean isTerminated() {
        return (this.mode & TERMINATED) != 0;
    }

    @Override
    public boolean isRunning() {
        return (this.mode & RUNNING) != 0;
    }

    @Override
    public void shutdown() {
        try (
                final NutLock ignored = this.workers.lock()
        ) {
            // Done under the workers lock so no worker can start in between; TERMINATED is chosen
            // only if no worker is busy right now, otherwise SHUTDOWN, and every worker is closed
            // either way.
            this.mode &= ~RUNNING;
            if (this.idle()) {
                this.mode |= TERMINATED;
            } else {
                this.mode |= SHUTDOWN;
            }
            this.workers.forEachNut(
                    Worker::close
            );
        }
    }

    @Override
    public boolean unpark() {
        // Wakes every parked thread, not just one. It returns false only for an empty set, and
        // signalWork reads that as the cue to try starting a worker.
        try (
                final NutLock ignored = this.parkingThreads.lock()
        ) {
            if (this.parkingThreads.isEmpty()) {
                return false;
            }
            this.parkingThreads.forEachNut(
                    NutThread::unpark
            );
            return true;
        }
    }

    @Override
    public int poolSize() {
        return this.workers.size();
    }

    @Override
    public long corePoolSize() {
        return this.corePoolSize;
    }

    @Override
    public long parallelism() {
        return this.parallelism;
    }

    @Override
    public long maxPoolSize() {
        return this.maxPoolSize;
    }

    @Override
    public long queuedTaskCount() {
        return this.queuedTaskCount.get();
    }

    /**
     * The lock is tried without blocking, and a null lock means it was not acquired, so null is
     * returned. The waiting value modulo size keeps the index within 0..size-1, so every worker
     * can be chosen; for example, 3 workers give 0, 1 or 2.
     */
    @Override
    public _IRunnable tryRemove() {
        final NutLock._IInstruction.EventInstruction<Integer> nonBlocking;
        try (
                final NutLock lock = this.workers.lock(
                        (nonBlocking = NutLockInstructions.nonBlocking(10000000L).withEvents())
                                .setOnWaiting(this.random::nextInt, true),
                        NutLockInstructions.bypassing()
                )
        ) {
            if (lock == null || this.workers.isEmpty()) {
                return null;
            }
            // Polls only the chosen worker's dequeue, so null comes back when that one is empty
            // even if other workers hold tasks.
            return this.workers.find(
                            _HandlerInteger.abs(nonBlocking.getWaitingValue() % this.workers.size())
                    ).dequeue()
                    .poll();
        }
    }

    @Override
    public boolean lazySubmit() {
        return this.lazySubmit.get();
    }

    /**
     * Returns a bit set of worker options:
     * <ul>
     *     <li>{@code 0x01}: a new worker should be created</li>
     *     <li>{@code 0x02}: pool size is below core pool size; lazy submit and a long-term worker</li>
     *     <li>{@code 0x04}: a medium-term worker</li>
     *     <li>{@code 0x08}: pool size reached twice the core pool size, or force flag is set</li>
     * </ul>
     * {@code 0x00} means no worker should be created.
     *
     * @return worker options
     */
    protected int raiseWorkers() {
        final long poolSize;
        if ((poolSize = this.poolSize()) < this.maxPoolSize) {
            if (poolSize < this.corePoolSize) {
                return 0x03;
            } else if (this.force) {
                return 0x09;
            } else if (poolSize - this.compensateCount.get() < this.corePoolSize) {
                if (poolSize < this.corePoolSize << 1) {
                    return 0x05;
                } else {
                    return 0x09;
                }
            }
        }
        return 0x00;
    }

    /**
     * Rejects work once RUNNING is cleared. If a parked thread was woken, the task goes to the
     * common dequeue for it to find. If none was parked, a new worker may take the task as its
     * first job, and only when raiseWorkers refuses does the task fall back to the common dequeue.
     * The same object is returned so submit can hand it back.
     */
    protected <T extends _IRunnable> T signalWork(final T target) {
        if (!this.isRunning()) {
            throw _HandlerException.newInstance(
                    NutRejectedExecutionException::new
            );
        }
        if (!this.unpark()) {
            try (
                    final NutLock ignored = this.workers.lock()
            ) {
                if (this.computeWorker(target)) {
                    return target;
                }
            }
        }
        this.commonDequeue.add(target);
        return target;
    }

    /**
     * Registers the caller as parked so a finishing task's unpark wakes it, then may start a
     * worker with no first task. raiseWorkers runs before the count rises, so the old compensate
     * count applies. Locks are taken workers first, then parkingThreads, the same order
     * removeWorker uses.
     */
    protected long signalCompensate() {
        if (!this.isRunning()) {
            throw _HandlerException.newInstance(
                    NutRejectedExecutionException::new
            );
        }
        try (
                final NutLock ignored1 = this.workers.lock();
                final NutLock ignored2 = this.parkingThreads.lock()
        ) {
            this.parkingThreads.add(
                    NutThread.current()
            );
            this.computeWorker(null);
            return this.compensateCount.incrementAndGet();
        }
    }

    /**
     * Undoes signalCompensate for the calling thread; no worker starts or stops, so the workers
     * lock is not needed.
     */
    protected long signalUncompensate() {
        try (
                final NutLock ignored = this.parkingThreads.lock()
        ) {
            this.parkingThreads.remove(
                    NutThread.current()
            );
            return this.compensateCount.decrementAndGet();
        }
    }

    /**
     * Every caller holds the workers lock, since this reads the pool size and then adds a worker.
     * Bit 0x02 picks a long-term worker, 0x04 a medium-term one, and anything else a short-term
     * one; for example, 0x05 gives medium-term. Each worker gets a fresh dequeue counted in
     * queuedTaskCount, plus this pool's callbacks. Returns true only when a worker was started
     * with target.
     */
    protected boolean computeWorker(final _IRunnable target) {
        final int option;
        if (((option = this.raiseWorkers()) & 0x01) != 0) {
            ForkJoinWorker worker;
            if (this.lazySubmit.set((option & 0x02) != 0)) {
                worker = ForkJoinWorker.longTerm(
                        this::tryRemove,
                        this.commonDequeue(),
                        new ForkJoinArrayListDequeue(this.queuedTaskCount),
                        target, this::removeParkingWorker,
                        this::prepareWorkerRun, this::trackWorkerRun,
                        this::addParkingWorker, this::removeWorker
                );
            } else if ((option & 0x04) != 0) {
                worker = ForkJoinWorker.midTerm(
                        this::tryRemove,
                        this.commonDequeue(),
                        new ForkJoinArrayListDequeue(this.queuedTaskCount),
                        target, this::removeParkingWorker,
                        this::prepareWorkerRun, this::trackWorkerRun,
                        this::addParkingWorker, this::removeWorker
                );
            } else {
                worker = ForkJoinWorker.shortTerm(
                        this::tryRemove,
                        this.commonDequeue(),
                        new ForkJoinArrayListDequeue(this.queuedTaskCount),
                        target, this::removeParkingWorker,
                        this::prepareWorkerRun, this::trackWorkerRun,
                        this::addParkingWorker, this::removeWorker
                );
            }
            this.poolIndex.incrementAndGet();
            // The thread starts before the worker joins the list, but removeWorker needs the
            // workers lock held here, so it cannot remove the worker in between. The last argument
            // marks threads of the common pool.
            new NutThread.ForkJoin(
                    worker, this, worker.dequeue(),
                    _HandlerNutThread.commonForkJoinPool() == this
            )
                    .setDaemon(true)
                    .start();
            this.workers.add(worker);
            return true;
        }
        return false;
    }

    /**
     * Moves a worker from parked to busy under the parkingThreads lock, so unpark and the busy
     * count see one consistent change.
     */
    protected void removeParkingWorker(final Worker worker) {
        try (
                final NutLock ignored = this.parkingThreads.lock()
        ) {
            this.parkingThreads.remove(
                    worker.thread()
            );
            this.busyWorkerCount.incrementAndGet();
        }
    }

    protected void prepareWorkerRun(final Worker worker) {
        _Handler.idle(worker);
    }

    protected void trackWorkerRun(final Worker worker) {
        this.runs.incrementAndGet();
        this.totalNanos.addAndGet(worker.lastNanos());
    }

    /**
     * Inverse of removeParkingWorker: the worker stops counting as busy and becomes wakeable by
     * unpark.
     */
    protected void addParkingWorker(final Worker worker) {
        try (
                final NutLock ignored = this.parkingThreads.lock()
        ) {
            this.busyWorkerCount.decrementAndGet();
            this.parkingThreads.add(worker.thread());
        }
    }

    /**
     * The worker is the first resource, so it is closed last, after both locks are released.
     * lazySubmit is recomputed for the smaller pool, so falling back below the core size turns it
     * on again.
     */
    protected void removeWorker(final Worker worker) {
        try (
                worker;
                final NutLock ignored1 = this.workers.lock();
                final NutLock ignored2 = this.parkingThreads.lock()
        ) {
            this.workers.remove(
                    _HandlerObject.cast(worker)
            );
            this.parkingThreads.remove(worker.thread());
            this.lazySubmit.set((this.raiseWorkers() & 0x02) != 0);
        }
    }

    /**
     * Returns 0 before any run instead of dividing by zero; for example, 9000 ns over 3 runs gives
     * 3000 ns, and integer division drops any remainder.
     */
    protected long averageNanos() {
        if (this.runs.get() == 0L) {
            return 0L;
        }
        return this.totalNanos.get() / this.runs.get();
    }

}
