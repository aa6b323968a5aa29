/*
 * Tests for NutLock. They cover reentrant holding and release, the queue and wait counts, and how
 * instruction objects passed to lock choose to throw, return null or wait when the lock is held
 * elsewhere. They also cover the values an event instruction records and collections that lock
 * through their own lock. Waits are bounded by polling deadlines, timed joins or 10-second gets,
 * so a broken lock ends the test instead of hanging it.
 */
package nut.java.portable.lib.common.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import nut.java.portable.lib.common.lite.lite.exception.NutLockAcquisitionException;
import nut.java.portable.lib.common.util.collection.core._ICollection;
import nut.java.portable.lib.common.util.collection.handler._HandlerCollection;

class NutLockTest {

    /**
     * Runs action on a pool thread with a 10-second limit and rethrows the task's own exception
     * instead of ExecutionException, so assertThrows sees the lock's exception type.
     */
    private static <T> T inOtherThread(final Supplier<T> action) throws Throwable {
        try {
            return CompletableFuture.supplyAsync(action).get(10, TimeUnit.SECONDS);
        } catch (final ExecutionException e) {
            throw e.getCause();
        }
    }

    @Test
    void reentrantLockWaitsUntilEveryHoldIsReleased() throws Exception {
        final NutLock lock = new NutLock();
        lock.lock();
        // Held twice by this thread, so two unlocks are needed before another thread can acquire
        // it.
        lock.lock();
        final AtomicBoolean tried = new AtomicBoolean(true);
        final AtomicBoolean acquired = new AtomicBoolean();
        final Thread other = new Thread(() -> {
            // The test expects an unlock from a thread that does not hold the lock to change
            // nothing: no exception, and the hold count stays 2.
            lock.unlock();
            // tried starts true, so the check below also fails if this thread never reaches this
            // point.
            tried.set(lock.tryLock());
            // Blocks here, which is what the polling loop below waits to see as a wait-queue
            // entry.
            lock.lock();
            acquired.set(true);
            lock.unlock();
        });
        other.start();
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls for up to 10 seconds until the other thread is counted as waiting.
        while (lock.waitQueueSize() == 0 && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        assertFalse(tried.get());
        assertEquals(2, lock.holdCount());
        assertEquals(2, lock.queueSize());
        assertEquals(1, lock.waitQueueSize());
        lock.unlock();
        // After one of the two unlocks the lock is still held, so the waiter must still be blocked
        // 50 ms later.
        Thread.sleep(50);
        assertFalse(acquired.get());
        assertTrue(lock.isLocked());
        // The last release lets the waiter in; it then locks and unlocks, leaving the lock free.
        lock.unlock();
        other.join(10000);
        assertTrue(acquired.get());
        assertFalse(lock.isLocked());
        // lock() returns the lock itself as an AutoCloseable; closing it at the end of the block
        // releases the hold, as the check after the block shows.
        try (NutLock held = lock.lock()) {
            assertSame(lock, held);
            assertTrue(lock.isLocked());
        }
        assertFalse(lock.isLocked());
    }

    @Test
    void waitersRegisteringTogetherAreAllCounted() throws Exception {
        final NutLock lock = new NutLock();
        // The test thread holds the lock throughout, so the waiters can never acquire it.
        lock.lock();
        final Thread[] waiters = new Thread[8];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread(() -> {
                // Eight threads register and withdraw 20,000 times each, so a count that loses
                // updates under contention would not come out at 8.
                for (int j = 0; j < 20000; j++) {
                    lock.park();
                    lock.unpark();
                }
                // Each thread ends with one more park than unpark, which leaves 8 registrations in
                // all.
                lock.park();
            });
            waiters[i].start();
        }
        for (final Thread waiter : waiters) {
            waiter.join(10000);
        }
        assertEquals(8, lock.waitQueueSize());
    }

    @Test
    void instructionsDecideHowAHeldLockIsTried() throws Throwable {
        final NutLock lock = new NutLock();
        // An empty instruction array is rejected even though the lock is free.
        assertThrows(NutLockAcquisitionException.class, () -> lock.lock(new NutLock._IInstruction[0]));
        // From here on the test thread holds the lock, so each attempt below meets a held lock.
        lock.lock();
        assertThrows(NutLockAcquisitionException.class, () -> inOtherThread(() -> lock.lock(
                NutLockInstructions.nonBlocking(), NutLockInstructions.skipping())));
        assertThrows(NutLockAcquisitionException.class, () -> inOtherThread(() -> lock.lock(
                NutLockInstructions.throwingImmediately(), NutLockInstructions.blocking())));
        assertThrows(NutLockAcquisitionException.class, () -> inOtherThread(() -> lock.lock(
                NutLockInstructions.throwingAfterTimeout(5000000L))));
        // With bypassing, a held lock yields null instead of a lock or an exception.
        assertNull(inOtherThread(() -> lock.lock(
                NutLockInstructions.bypassing(), NutLockInstructions.blocking())));
        final CompletableFuture<Long> waiter = CompletableFuture.supplyAsync(() -> {
            // Waits, then blocks until the test thread releases the lock.
            final NutLock acquired = lock.lock(NutLockInstructions.waiting(5000000L), NutLockInstructions.blocking());
            final long holdCount = acquired.holdCount();
            acquired.unlock();
            return holdCount;
        });
        Thread.sleep(50);
        // After 50 ms the waiter must still be blocked, since the lock has not been released.
        assertFalse(waiter.isDone());
        lock.unlock();
        // Once released, the waiter holds the lock exactly once.
        assertEquals(1L, waiter.get(10, TimeUnit.SECONDS));
    }

    @Test
    void eventsKeepTheWaitingAndAcquiredValues() {
        final NutLock lock = new NutLock();
        final NutLock._IInstruction.EventInstruction<String> free = NutLockInstructions.spinning()
                .<String>withEvents()
                .setOnWaiting(() -> "waiting", true)
                .setOnAcquired(() -> "acquired");
        // The lock is free, so the waiting callback runs only because its flag is true, as the
        // optional case below shows.
        lock.lock(free).unlock();
        assertEquals("acquired", free.getAcquiredValue());
        assertEquals("waiting", free.getWaitingValue());
        // get prefers the waiting value when one is recorded; otherwise it gives the acquired
        // value.
        assertEquals("waiting", free.get());

        final NutLock._IInstruction.EventInstruction<String> optional = NutLockInstructions.spinning()
                .<String>withEvents()
                .setOnWaiting(() -> "waiting", false)
                .setOnAcquired(() -> "acquired");
        lock.lock(optional).unlock();
        assertNull(optional.getWaitingValue());
        assertEquals("acquired", optional.get());

        final NutLock._IInstruction.EventInstruction<String> waited = NutLockInstructions.waiting(1000000L)
                .<String>withEvents()
                .setOnWaiting(() -> "waited", false);
        // With a waiting instruction the waiting callback runs even with its flag false on a free
        // lock; no onAcquired was set, so that value stays null.
        lock.lock(waited, NutLockInstructions.nonBlocking()).unlock();
        assertEquals("waited", waited.get());
        assertNull(waited.getAcquiredValue());
    }

    @Test
    void lockAbleCollectionLocksThroughItsOwnLock() throws Throwable {
        final _ICollection<String> collection = _HandlerCollection.factory().newArrayList();
        // The collection's lock() returns its getLock() object.
        try (NutLock held = collection.lock()) {
            assertSame(collection.getLock(), held);
            // While this thread holds the lock, a bypassing attempt from another thread gets null.
            assertNull(inOtherThread(() -> collection.lock(
                    NutLockInstructions.nonBlocking(), NutLockInstructions.bypassing())));
        }
        // Once released, another thread acquires and gets back the same lock object.
        assertSame(collection.getLock(), inOtherThread(() -> {
            final NutLock acquired = collection.lock(NutLockInstructions.nonBlocking());
            acquired.unlock();
            return acquired;
        }));
    }

}
