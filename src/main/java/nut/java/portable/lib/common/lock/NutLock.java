/*
 * Reentrant lock made of a compare-and-set on the owner thread plus a hold counter. A caller that
 * cannot take it at once runs _IInstruction strategies through lock(...) in order, until one
 * yields the lock, ends the chain or throws. Waiting strategies register their thread in
 * parkingThreads via park(). Releasing the last hold wakes every registered thread so each can
 * retry.
 */
package nut.java.portable.lib.common.lock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import nut.java.portable.lib.common.core._IParkAble;
import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.handler._HandlerException;
import nut.java.portable.lib.common.handler._HandlerInteger;
import nut.java.portable.lib.common.lite.lite.core._Odd;
import nut.java.portable.lib.common.lite.lite.exception.NutLockAcquisitionException;
import nut.java.portable.lib.common.lite.lite.function.core._IAutoCloseable;
import nut.java.portable.lib.common.lite.lite.function.core._IFunctional;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.lite.lite.function.core._ISupplier;
import nut.java.portable.lib.common.lite.outer.handler._L_HandlerObject;
import nut.java.portable.lib.common.thread.core.APIThread;
import nut.java.portable.lib.common.thread.handler._HandlerNutThread;
import nut.java.portable.lib.common.util.collection.handler._HandlerCollection;
import nut.java.portable.reflect.common.API;

@API
public class NutLock extends _Object implements _IAutoCloseable, _IParkAble {


    /**
     * tryLock returns the lock, or null to hand over to the next strategy. A true force() makes
     * lock(...) stop with null before tryLock runs. onWaiting and onAcquired default to doing
     * nothing.
     */
    @FunctionalInterface
    public interface _IInstruction extends _IFunctional, _IParkAble {

        abstract class EventInstruction<T> extends _Object implements _IInstruction {

            private T waitingValue;
            private T acquiredValue;
            private boolean fired;
            private boolean mandatory;
            private _ISupplier<T> onWaiting;
            private _ISupplier<T> onAcquired;

            /**
             * When mandatory is set and no waiting event has happened, for example because the
             * lock was free at once, this runs the waiting supplier now. Otherwise it returns the
             * stored value, which is null if the event never fired.
             */
            public T getWaitingValue() {
                if (mandatory && !fired) {
                    this.onWaiting();
                }
                return waitingValue;
            }

            public T getAcquiredValue() {
                return acquiredValue;
            }

            /**
             * Falls back to the acquired value only when the waiting value is null, which also
             * covers a waiting supplier that returned null.
             */
            public T get() {
                T value = getWaitingValue();
                return (value == null ? getAcquiredValue() : value);
            }

            public EventInstruction<T> setOnAcquired(_ISupplier<T> onAcquired) {
                this.onAcquired = onAcquired;
                return this;
            }

            public EventInstruction<T> setOnWaiting(_ISupplier<T> onWaiting, boolean mandatory) {
                this.mandatory = mandatory;
                this.onWaiting = onWaiting;
                return (this);
            }

            /**
             * Reruns the supplier on each call and overwrites the stored value. In a chain, every
             * strategy that fails its first attempt fires this again.
             */
            public void onWaiting() {
                if (onWaiting != null) {
                    waitingValue = onWaiting.doProcess();
                }
                fired = true;
            }

            public void onAcquired() {
                if (onAcquired != null) {
                    acquiredValue = onAcquired.doProcess();
                }
            }


        }


        /**
         * The wrapper delegates tryLock and force() but passes itself as receiver, so waiting
         * results are stored on the wrapper. Pass the wrapper to lock(...) so onAcquired() is
         * recorded as well. Set its suppliers first, since they start unset.
         */
        default <T> EventInstruction<T> withEvents() {
            return (new EventInstruction<T>() {
                @Override
                public NutLock tryLock(NutLock lock, _IInstruction receiver) {
                    return _IInstruction.this.tryLock(lock, this);
                }

                @Override
                public boolean force() {
                    return _IInstruction.this.force();
                }
            });
        }

        NutLock tryLock(NutLock lock, _IInstruction receiver);

        default boolean force() {
            return (false);
        }

        default void onAcquired() {
            _Odd.idle();
        }

        default void onWaiting() {
            _Odd.idle();
        }

    }

    /**
     * Identity set of waiting threads, chained per bucket and mutated in place, under its own
     * monitor, inside parkingThreads updates.
     */
    protected static class Set extends _Object {

        public static class Node extends _Object {

            public Node next;
            public final Thread thread;

            public Node(Thread thread, Node next) {
                this.thread = thread;
                this.next = next;
            }

        }

        private final Node[] table;
        private final AtomicInteger size;

        public Set() {
            // Four times the largest power of two not above the processor count, so the length
            // stays a power of two; for example, 6 processors give 4 << 2 = 16 buckets.
            this.table = new Node[_HandlerInteger.highestOneBit(_HandlerNutThread.systemAvailableProcessors()) << 2];
            this.size = new AtomicInteger();
        }

        /**
         * Creates the set on first use and returns the same instance it changed, so parkingThreads
         * only ever moves from null to one set. A duplicate add does nothing, so a retried update
         * does not count a thread twice.
         */
        public static Set ofAdd(Set set, Thread thread) {
            if (set == null) {
                set = new Set();
            }
            set.add(thread);
            return (set);
        }

        public static Set ofRemove(Set set, Thread thread) {
            if (set != null) {
                set.remove(thread);
            }
            return (set);
        }

        /**
         * Wakes every stored thread but removes none; each thread leaves through NutLock.unpark()
         * when its strategy ends.
         */
        public static Set ofUnpark(Set set) {
            if (set != null) {
                Node[] table = set.table;
                int length = table.length;
                for (int i = 0; i < length; i++) {
                    Node node = table[i];
                    while (node != null) {
                        APIThread.unpark(node.thread);
                        node = node.next;
                    }
                }
            }
            return (set);
        }

        public int size() {
            return (size.get());
        }

        /**
         * Returns false without any change when the same thread object is already in its bucket.
         */
        public synchronized boolean add(Thread thread) {
            int index = this.hashIndex(thread);
            Node node = table[index];
            if (node == null) {
                table[index] = new Node(thread, null);
                size.incrementAndGet();
                return (true);
            }
            while (node.thread != thread) {
                if (node.next == null) {
                    node.next = new Node(thread, null);
                    size.incrementAndGet();
                    return (true);
                }
                node = node.next;
            }
            return false;
        }

        /**
         * The bucket head is unlinked separately because it has no predecessor node.
         */
        public synchronized boolean remove(Thread thread) {
            int index = this.hashIndex(thread);
            Node node = table[index];
            if (node == null) {
                return (false);
            } else if (node.thread == thread) {
                table[index] = node.next;
                size.decrementAndGet();
                return (true);
            } else {
                while (node.next != null) {
                    if (node.next.thread == thread) {
                        node.next = node.next.next;
                        size.decrementAndGet();
                        return (true);
                    }
                    node = node.next;
                }
                return (false);
            }
        }

        /**
         * The mask selects a bucket only because the table length is a power of two.
         */
        protected int hashIndex(Thread thread) {
            return (_HandlerCollection.collectionHash(thread,
                    _L_HandlerObject::hashCode)
                    & (table.length - 1)
                    );
        }

    }

    private final AtomicLong holdCount;
    private final AtomicReference<Thread> owner;
    private final AtomicReference<Set> parkingThreads;

    public NutLock() {
        this.holdCount = new AtomicLong();
        this.owner = new AtomicReference<>();
        this.parkingThreads = new AtomicReference<>();
    }

    public long holdCount() {
        return (holdCount.get());
    }

    /**
     * Counts the owner plus registered waiters, so an owner and two parked threads give 3. It
     * reports 0 whenever the lock is free, even if threads are still registered.
     */
    public long queueSize() {
        long count;
        if (owner.get() == null) {
            count = 0;
        } else {
            Set parkingThreads = this.parkingThreads.get();
            count = (1 + (parkingThreads == null ? 0 : parkingThreads.size()));
        }
        return (count);
    }

    /**
     * Takes the owner out of queueSize(), so 3 becomes 2 and a free lock stays at 0.
     */
    public long waitQueueSize() {
        long count = queueSize();
        return (count == 0 ? 0 : count - 1);
    }

    public boolean isLocked() {
        return (queueSize() > 0);
    }

    public boolean tryLock() {
        return (tryLock(_Odd::idle, _Odd::idle));
    }

    /**
     * The compare-and-set takes a free lock; if it fails, the second check lets the current owner
     * re-enter. Each success adds one hold that needs its own unlock().
     */
    public boolean tryLock(_IRunnable onAcquired, _IRunnable onFailed) {
        Thread thread = Thread.currentThread();
        if (owner.compareAndSet(null, thread)
                || owner.get() == thread) {
            holdCount.incrementAndGet();
            onAcquired.run();
            return (true);
        } else {
            onFailed.run();
            return (false);
        }
    }

    /**
     * A caller that is not the owner changes nothing. Only releasing the last hold frees the lock,
     * and owner is cleared before waiters are woken so a woken thread can win its next tryLock.
     */
    public void unlock() {
        if (Thread.currentThread() == owner.get()) {
            if (holdCount.decrementAndGet() == 0) {
                owner.set(null);
                parkingThreads.updateAndGet(Set::ofUnpark);
            }
        }
    }

    /**
     * Only records the caller as a waiter for the last unlock() to wake. The blocking itself is
     * left to the caller, as the strategies do with parkNanos.
     */
    public void park() {
        Thread thread = Thread.currentThread();
        parkingThreads.updateAndGet(set -> Set.ofAdd(set, thread));
    }

    /**
     * Strategies call this in finally, so a thread leaves the set however its wait ends.
     */
    public void unpark() {
        Thread thread = Thread.currentThread();
        parkingThreads.updateAndGet(set -> Set.ofRemove(set, thread));
    }

    /**
     * After one direct attempt, this spins for up to 1024 tries and then blocks until the lock is
     * acquired, so it either returns this or keeps waiting.
     */
    public NutLock lock() {
        NutLock lock;
        if (tryLock()) {
            lock = this;
        } else {
            lock = lock(NutLockInstructions.spinning(), NutLockInstructions.blocking());
        }
        return (lock);
    }

    /**
     * The first non-null result gets onAcquired() and is returned. A force() strategy returns null
     * before any later one runs, so lock(nonBlocking(), bypassing()) gives null on a busy lock. If
     * every strategy returns null, or none is given, NutLockAcquisitionException is thrown.
     */
    public NutLock lock(_IInstruction... instructions) {
        NutLock intermediate;
        for (_IInstruction instruction : instructions) {
            if (instruction.force()) {
                return (null);
            } else if ((intermediate = instruction.tryLock(this, instruction)) != null) {
                instruction.onAcquired();
                return (intermediate);
            }
        }
        throw (_HandlerException.newInstance(NutLockAcquisitionException::new));
    }

    /**
     * Releases one hold; a close from a thread that does not own the lock does nothing.
     */
    @Override
    public void close() {
        unlock();
    }

}
