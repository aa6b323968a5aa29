/*
 * Array-list dequeue for fork-join tasks: it takes from its end as a stack and from its front as a
 * queue, and keeps a task counter in step with every add and take.
 */
package nut.java.portable.lib.common.thread.core;

import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.util.atomic.NutAtomicLong;
import nut.java.portable.lib.common.util.collection.core._ConcreteArrayList;
import nut.java.portable.lib.common.util.collection.core._IDequeue;

/**
 * Adding raises the shared queued-task count and taking lowers it.
 */
public class ForkJoinArrayListDequeue extends _ConcreteArrayList<_IRunnable> implements _IDequeue<_IRunnable> {

    private final NutAtomicLong queuedTaskCount;

    /**
     * The counter is passed in rather than owned, so several dequeues can add to one total.
     */
    public ForkJoinArrayListDequeue(final NutAtomicLong queuedTaskCount) {
        this.queuedTaskCount = queuedTaskCount;
    }

    @Override
    public boolean add(final _IRunnable element) {
        final boolean added = super.add(element);
        this.queuedTaskCount.incrementAndGet();
        return added;
    }

    @Override
    public _IRunnable pop() {
        // pop takes the newest element, so a thread working its own dequeue runs what it forked
        // last. An empty dequeue gives null and leaves the count unchanged.
        return this.isEmpty() ? null : this.taken(this.elements.remove(this.size() - 1));
    }

    @Override
    public _IRunnable poll() {
        // poll takes the oldest element, the end opposite to pop; removing index zero shifts all
        // the remaining elements down.
        return this.isEmpty() ? null : this.taken(this.elements.remove(0));
    }

    private _IRunnable taken(final _IRunnable element) {
        this.queuedTaskCount.decrementAndGet();
        return element;
    }

}
