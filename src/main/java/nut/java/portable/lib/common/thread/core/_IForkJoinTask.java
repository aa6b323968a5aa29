/*
 * Contract of a fork-join task: a runnable that holds a result, a state and a thrown exception,
 * can be forked or bound under a parent, and can be joined or waited on. Its defaults find the
 * root by following parents, decide when a waiting loop should stop, and build spin loops through
 * SpinInstructions.
 */
package nut.java.portable.lib.common.thread.core;

import nut.java.portable.lib.common.core._ISpinInstruction;
import nut.java.portable.lib.common.function.SpinInstructions;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.time._ITemporalUnit;

public interface _IForkJoinTask<T> extends _IRunnable {

    T get();

    T get(long timeout, _ITemporalUnit unit);

    T join();

    _IForkJoinTask<T> fork(_IForkJoinTask<T> parent);

    _IForkJoinTask<T> bind(_IForkJoinTask<T> parent);

    _IForkJoinTask<T> parent();

    T rawResult();

    _IRunnable tryPoll();

    Throwable getThrownException();

    void setThrownException(Throwable thrownException);

    int getState();

    void setState(int state);

    boolean isDone();

    boolean isSignal();

    boolean isThrown();

    boolean isAbnormal();

    boolean isInForkJoinPool();

    _IForkJoinPool inForkJoinPool();

    /**
     * Follows parent links to the top; a task with no parent is its own root.
     */
    default _IForkJoinTask<T> root() {
        _IForkJoinTask<T> task = this;
        while (task.parent() != null) {
            task = task.parent();
        }
        return task;
    }

    /**
     * A wait ends once this task is done, or once the root has thrown or ended abnormally, so a
     * failure recorded on the root also ends the waits of the tasks under it.
     */
    default boolean shouldExit(final _IForkJoinTask<T> root) {
        return this.isDone() || root.isThrown() || root.isAbnormal();
    }

    default boolean shouldContinue(final _IForkJoinTask<T> root) {
        return !this.shouldExit(root);
    }

    default _ISpinInstruction spinning(final _ISpinInstruction... instructions) {
        return SpinInstructions.spinning(instructions);
    }

}
