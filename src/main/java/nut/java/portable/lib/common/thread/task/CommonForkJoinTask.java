/*
 * Gives fork/join tasks a shared lifecycle: run calls compute, records the result or the failure,
 * marks the task done, wakes parked pool threads and notifies any timed waiter. Failures and
 * abnormal state are kept on the root task, so once one task fails, checkState makes get and join
 * fail on every task of the tree. fork puts a task either on the current pool thread's own dequeue
 * or through the pool. join keeps running other queued tasks while it waits and compensates the
 * pool when it has to park.
 */
package nut.java.portable.lib.common.thread.task;

import nut.java.portable.lib.common.core._ISpinInstruction;
import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.function.PredicateBuilder;
import nut.java.portable.lib.common.function.SpinInstructions;
import nut.java.portable.lib.common.handler._Handler;
import nut.java.portable.lib.common.handler._HandlerException;
import nut.java.portable.lib.common.lite.lite.exception.NutParallelismException;
import nut.java.portable.lib.common.lite.lite.exception.NutTimeoutException;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.thread.core._IForkJoinPool;
import nut.java.portable.lib.common.thread.core._IForkJoinTask;
import nut.java.portable.lib.common.thread.handler._HandlerNutThread;
import nut.java.portable.lib.common.time.Duration;
import nut.java.portable.lib.common.time.LocalDateTime;
import nut.java.portable.lib.common.time._ITemporalUnit;
import nut.java.portable.lib.common.util.collection.core._IDequeue;

public abstract class CommonForkJoinTask<T> extends _Object implements _IForkJoinTask<T> {

    /**
     * @see _IForkJoinTask#isDone()
     */
    protected static final int DONE = 1;

    /**
     * @see _IForkJoinTask#isAbnormal()
     */
    protected static final int ABNORMAL = 2;

    /**
     * @see _IForkJoinTask#isThrown()
     */
    protected static final int THROWN = 4;

    /**
     * @see _IForkJoinTask#isSignal()
     */
    protected static final int SIGNAL = 8;

    /**
     * Bit set of DONE, ABNORMAL, THROWN and SIGNAL; read-modify-write updates run under the
     * monitor of the task being changed.
     */
    private volatile int state;

    private volatile T rawResult;

    /**
     * Like the two dequeues below, cached on first use from whichever thread makes the call, so
     * later calls from other threads keep that first thread's pool or dequeue.
     */
    private volatile _IForkJoinPool inForkJoinPool;

    private volatile _IDequeue<_IRunnable> workingDequeue;

    private volatile _IDequeue<_IRunnable> commonDequeue;

    private volatile Throwable thrownException;

    private volatile _IForkJoinTask<T> parent;

    @Override
    public T get() {
        // Runs compute directly on the calling thread without the pool; each call computes again.
        this.run();
        this.checkState();
        return this.rawResult();
    }

    @Override
    public T get(final long timeout, final _ITemporalUnit unit) {
        final Duration duration = Duration.of(timeout, unit);
        final LocalDateTime then = LocalDateTime.now();
        synchronized (this) {
            // SIGNAL is set before the task is submitted, so a run that finishes at once still
            // sees it and notifies this waiter.
            this.setState(this.getState() | SIGNAL);
        }
        this.inForkJoinPool().execute(this);
        this.waitNut(
                duration.toMillis()
        );
        synchronized (this) {
            // Clearing SIGNAL ends the notify loop at the end of run.
            this.setState(this.getState() & ~SIGNAL);
        }
        // Judged by elapsed time rather than DONE: with a 2 s timeout, a wait that returns after
        // 2.5 s throws even if the task has finished.
        if (
                duration.compareTo(
                        Duration.between(then, LocalDateTime.now())
                ) < 0
        ) {
            throw _HandlerException.newInstance(
                    NutTimeoutException::new
            );
        }
        this.checkState();
        return this.rawResult();
    }

    @Override
    public Throwable getThrownException() {
        return this.thrownException;
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public void setState(final int state) {
        this.state = state;
    }

    @Override
    public void setThrownException(final Throwable thrownException) {
        this.thrownException = thrownException;
    }

    @Override
    public boolean isDone() {
        return (this.getState() & DONE) != 0;
    }

    @Override
    public boolean isSignal() {
        return (this.getState() & SIGNAL) != 0;
    }

    @Override
    public boolean isThrown() {
        return (this.getState() & THROWN) != 0;
    }

    @Override
    public boolean isAbnormal() {
        return (this.getState() & ABNORMAL) != 0;
    }

    @Override
    public _IForkJoinTask<T> parent() {
        return this.parent;
    }

    @Override
    public _IForkJoinTask<T> bind(final _IForkJoinTask<T> parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public _IForkJoinTask<T> fork(final _IForkJoinTask<T> parent) {
        // The parent is bound before the task is scheduled, so a thread that takes it at once
        // records a failure on the real root. Inside a pool thread whose pool submits eagerly, the
        // task goes onto that thread's own dequeue. Otherwise the pool schedules it.
        this.bind(parent);
        if (
                this.isInForkJoinPool()
                        && this.inForkJoinPool().eagerSubmit()
        ) {
            this.workingDequeue().add(this);
        } else {
            this.inForkJoinPool().execute(this);
        }
        return this;
    }

    @Override
    public T join() {
        // Loops while shouldContinue(root) holds. Each pass uses tryPoll to pick up queued tasks
        // to run meanwhile; when it must park, awaitDone compensates the pool so another worker
        // can take over.
        final _IForkJoinTask<T> root = this.root();
        final _ISpinInstruction instruction = spinning(
                SpinInstructions.spinningIf(
                        this::tryPoll,
                        PredicateBuilder.isNull()
                ),
                SpinInstructions.executing(true),
                SpinInstructions.parkingIf(
                        SpinInstructions.exitingIf(
                                () -> this.shouldExit(root)
                        ),
                        this.awaitDone(root),
                        this::tryPoll,
                        PredicateBuilder.isNull()
                ),
                SpinInstructions.executing(true)
        );
        while (this.shouldContinue(root)) {
            instruction.trySpin(
                    null
            );
        }
        this.checkState();
        return this.rawResult();
    }

    @Override
    public _IRunnable tryPoll() {
        // Prefers this thread's working dequeue, taken with pop, over the common one, taken with
        // poll; returns null when both are missing or empty.
        _IDequeue<_IRunnable> queue;
        final _IRunnable workingTarget;
        if (
                (queue = this.workingDequeue()) != null
                        && (workingTarget = queue.pop()) != null
        ) {
            return workingTarget;
        }
        final _IRunnable commonTarget;
        if (
                (queue = this.commonDequeue()) != null
                        && (commonTarget = queue.poll()) != null
        ) {
            return commonTarget;
        }
        return null;
    }

    @Override
    public T rawResult() {
        return this.rawResult;
    }

    @Override
    public void run() {
        try {
            this.rawResult = this.compute();
        } catch (final NutParallelismException e) {
            _Handler.idle();
        } catch (final Throwable e) {
            // The exception is stored before THROWN is set, so a reader that sees THROWN also
            // finds the cause.
            this.root().setThrownException(e);
            synchronized (this.root()) {
                this.root().setState(
                        this.root().getState() | THROWN
                );
            }
        }
        synchronized (this) {
            this.setState(
                    this.getState() | DONE
            );
        }
        // Wakes threads parked in the pool, then keeps notifying for as long as a timed get still
        // has SIGNAL set.
        this.inForkJoinPool().unpark();
        while (this.isSignal()) {
            this.notifyNut();
        }
    }

    @Override
    public boolean isInForkJoinPool() {
        return _HandlerNutThread.isInForkJoinPool();
    }

    @Override
    public _IForkJoinPool inForkJoinPool() {
        if (this.inForkJoinPool == null) {
            this.inForkJoinPool = _HandlerNutThread.inForkJoinPool();
        }
        return this.inForkJoinPool;
    }

    protected abstract T compute();

    /**
     * THROWN is checked before ABNORMAL, so a recorded exception is rethrown as the cause instead
     * of the generic task.state message.
     */
    protected void checkState() {
        if (this.root().isThrown()) {
            throw _HandlerException.newInstance(
                    NutParallelismException::new,
                    this.root().getThrownException()
            );
        }
        if (this.root().isAbnormal()) {
            throw _HandlerException.newOptionInstance(
                    NutParallelismException::new,
                    "task.state"
            );
        }
    }

    protected _IDequeue<_IRunnable> workingDequeue() {
        if (this.workingDequeue == null) {
            this.workingDequeue = _HandlerNutThread.workingDequeue();
        }
        return this.workingDequeue;
    }

    protected _IDequeue<_IRunnable> commonDequeue() {
        if (this.commonDequeue == null) {
            this.commonDequeue = _HandlerNutThread.commonDequeue();
        }
        return this.commonDequeue;
    }

    /**
     * Each pass that does not exit calls tryCompensate, which registers this thread as parked and
     * may start a worker; close calls uncompensate once.
     */
    protected _ISpinInstruction awaitDone(final _IForkJoinTask<T> root) {
        return new _ISpinInstruction() {

            @Override
            public Outcome trySpin(final Object prev) {
                if (CommonForkJoinTask.this.shouldExit(root)) {
                    return Outcome.ofExit(prev);
                }
                CommonForkJoinTask.this.inForkJoinPool().tryCompensate();
                return Outcome.ofContinue(prev);
            }

            @Override
            public void close() {
                CommonForkJoinTask.this.inForkJoinPool().uncompensate();
            }

        };
    }

}
