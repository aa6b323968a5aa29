/*
 * Decorates another dequeue so each operation runs inside locked, which holds the inner dequeue's
 * lock for the call. getLock returns that same inner lock, so code that locks the wrapped dequeue
 * directly and calls through this wrapper exclude each other.
 */
package nut.java.portable.lib.common.util.collection.core;

import java.util.function.Consumer;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.lite.lite.function.core._ISupplier;
import nut.java.portable.lib.common.lock.NutLock;

/**
 * Every call holds the wrapped dequeue's lock.
 */
public class _ConcreteSynchronizedDequeue<E> extends _Object implements _IDequeue<E> {

    private final _IDequeue<E> dequeue;

    public _ConcreteSynchronizedDequeue(final _IDequeue<E> dequeue) {
        this.dequeue = dequeue;
    }

    @Override
    public NutLock getLock() {
        return this.dequeue.getLock();
    }

    @Override
    public boolean add(final E element) {
        return this.locked(() -> this.dequeue.add(element));
    }

    @Override
    public boolean remove(final E element) {
        return this.locked(() -> this.dequeue.remove(element));
    }

    @Override
    public boolean isEmpty() {
        return this.locked(this.dequeue::isEmpty);
    }

    @Override
    public int size() {
        return this.locked(this.dequeue::size);
    }

    @Override
    public void forEachNut(final Consumer<? super E> action) {
        // locked needs a result, so the void traversal is wrapped to return null; the action runs
        // with the lock held for the whole traversal.
        this.locked(() -> {
            this.dequeue.forEachNut(action);
            return null;
        });
    }

    @Override
    public E pop() {
        return this.locked(this.dequeue::pop);
    }

    @Override
    public E poll() {
        return this.locked(this.dequeue::poll);
    }

    /**
     * Acquires through lock() in a try-with-resources block, so the lock is closed when action
     * returns or throws, and returns the action's result unchanged.
     */
    private <R> R locked(final _ISupplier<R> action) {
        try (
                final NutLock ignored = this.lock()
        ) {
            return action.doProcess();
        }
    }

}
