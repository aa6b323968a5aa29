/*
 * Tests for the library's fork-join pool. Work runs on pool threads, and recursive forking sums
 * correctly. Failures come back wrapped in NutParallelismException with the thrown object as the
 * cause, and get runs an unsubmitted task on the caller with an optional timeout. Shutdown acts
 * differently on idle and busy pools, pool figures follow configuration and use, raiseWorkers and
 * compensation match fixed expected codes, and tryRemove takes queued children from worker
 * dequeues. Waits across threads use latches and a polling helper capped at 10 seconds.
 */
package nut.java.portable.lib.common.thread.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import nut.java.portable.lib.common.lite.lite.exception.NutParallelismException;
import nut.java.portable.lib.common.lite.lite.exception.NutTimeoutException;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.thread.core._IForkJoinPool;
import nut.java.portable.lib.common.thread.core._IForkJoinTask;
import nut.java.portable.lib.common.thread.exception.NutRejectedExecutionException;
import nut.java.portable.lib.common.thread.handler._HandlerNutThread;
import nut.java.portable.lib.common.thread.task.CommonForkJoinTask;
import nut.java.portable.lib.common.thread.task.SupplierForkJoinTask;
import nut.java.portable.lib.common.time.ChronoUnit;

class _ConcreteForkJoinPoolTest {

    /**
     * One shared instance, so assertSame can check that the exact thrown object comes back as the
     * cause.
     */
    private static final IllegalStateException FAILURE = new IllegalStateException("failure");

    /**
     * Sums from..to-1; the leaf that starts at failAt throws FAILURE.
     */
    private static class Sum extends CommonForkJoinTask<Long> {

        private final int from;

        private final int to;

        private final int failAt;

        Sum(final int from, final int to, final int failAt) {
            this.from = from;
            this.to = to;
            this.failAt = failAt;
        }

        @Override
        protected Long compute() {
            // Ranges of 50 or fewer are summed directly; wider ones split in half, so 0..10000
            // gives 0+1+...+9999 = 49,995,000.
            if (this.to - this.from <= 50) {
                // Only a leaf whose start equals failAt throws; -1 never matches, since every
                // start here is at least 0.
                if (this.from == this.failAt) {
                    throw FAILURE;
                }
                long sum = 0L;
                for (int i = this.from; i < this.to; i++) {
                    sum += i;
                }
                return sum;
            }
            // The unsigned shift halves from+to correctly even if the sum overflows int.
            final int middle = (this.from + this.to) >>> 1;
            // Both halves are forked with this task as parent, and their joined results are added.
            final _IForkJoinTask<Long> left = new Sum(this.from, middle, this.failAt).fork(this);
            final _IForkJoinTask<Long> right = new Sum(middle, this.to, this.failAt).fork(this);
            return left.join() + right.join();
        }

    }

    /**
     * Polls every 5 ms for up to 10 seconds, then asserts once more, so a timeout fails on the
     * condition's final state.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Signals that a worker has entered its task, then keeps it busy until released or 10 seconds
     * pass, restoring the interrupt flag if interrupted.
     */
    private static void holdUntilReleased(final CountDownLatch started, final CountDownLatch release) {
        started.countDown();
        try {
            release.await(10, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void poolsRunWorkOnPoolThreads() throws Exception {
        // The same checks run on a fresh pool and on the shared common pool.
        for (final _IForkJoinPool pool : List.of(new _ConcreteForkJoinPool(), _HandlerNutThread.commonForkJoinPool())) {
            final CompletableFuture<Boolean> ran = new CompletableFuture<>();
            pool.execute(() -> ran.complete(_HandlerNutThread.isInForkJoinPool()));
            assertTrue(ran.get(10, TimeUnit.SECONDS));
            assertEquals(42, pool.submit(() -> 42).join());
            assertEquals(7, pool.invoke(new SupplierForkJoinTask<>(() -> 7)));
        }
    }

    @Test
    void forkedHalvesJoinToTheTotal() {
        final _IForkJoinPool common = _HandlerNutThread.commonForkJoinPool();
        // 9999 * 10000 / 2 = 49,995,000.
        assertEquals(49995000L, common.invoke(new Sum(0, 10000, -1)));
        final _IForkJoinPool pool = new _ConcreteForkJoinPool();
        // Invoked from inside a pool task through inForkJoinPool(); 0..4999 sums to 4999 * 5000 /
        // 2 = 12,497,500.
        assertEquals(12497500L, pool.submit(
                () -> _HandlerNutThread.inForkJoinPool().invoke(new Sum(0, 5000, -1))).join());
        // Neither run is expected to need compensation.
        assertEquals(0L, common.compensateCount());
        assertEquals(0L, pool.compensateCount());
    }

    @Test
    void failuresSurfaceWithTheOriginalThrowable() {
        final _IForkJoinPool pool = new _ConcreteForkJoinPool();
        final _IForkJoinTask<Object> direct = pool.submit(() -> {
            throw FAILURE;
        });
        // join and get both wrap the thrown object as the cause of NutParallelismException.
        assertSame(FAILURE, assertThrows(NutParallelismException.class, direct::join).getCause());
        assertSame(FAILURE, assertThrows(NutParallelismException.class, direct::get).getCause());
        // With failAt 2500 the splits run 0..5000, 2500..5000, 2500..3750, 2500..3125, 2500..2812,
        // 2500..2656, 2500..2578 and end at leaf 2500..2539, which throws inside a forked child.
        assertSame(FAILURE, assertThrows(NutParallelismException.class,
                () -> pool.invoke(new Sum(0, 5000, 2500))).getCause());
        // get on an unsubmitted task; failAt 0 makes the leftmost leaf 0..39 throw.
        assertSame(FAILURE, assertThrows(NutParallelismException.class,
                () -> new Sum(0, 5000, 0).get()).getCause());
        // The root keeps its own state bits when a forked child fails, so get stops waiting at once.
        final long from = System.nanoTime();
        assertSame(FAILURE, assertThrows(NutParallelismException.class,
                () -> new Sum(0, 5000, 2500).get(5, ChronoUnit.SECONDS)).getCause());
        // The failure must come back well inside the 5-second timeout.
        assertTrue(System.nanoTime() - from < TimeUnit.SECONDS.toNanos(4));
    }

    @Test
    void getComputesOnTheCallerOrWithinTheTimeout() {
        final Thread caller = Thread.currentThread();
        // get on an unsubmitted task runs it on the calling thread, so the supplier sees the test
        // thread.
        assertTrue(new SupplierForkJoinTask<>(() -> Thread.currentThread() == caller).get());
        assertEquals(12497500L, new Sum(0, 5000, -1).get(10, ChronoUnit.SECONDS));
        // A task sleeping 300 ms cannot finish within a 50 ms get timeout, so NutTimeoutException
        // is expected.
        assertThrows(NutTimeoutException.class, () -> new SupplierForkJoinTask<>(() -> {
            _HandlerNutThread.sleep(300);
            return 0;
        }).get(50, ChronoUnit.MILLIS));
    }

    @Test
    void shutdownRejectsLaterWork() throws Exception {
        final _IForkJoinPool idle = new _ConcreteForkJoinPool();
        idle.submit(() -> 1).join();
        // Waits until the pool reports idle, so shutdown finds no running work.
        await(idle::idle);
        idle.shutdown();
        assertFalse(idle.isRunning());
        assertTrue(idle.isTerminated());
        // In the idle case the pool is expected to be terminated at once, with isShutdown false,
        // so isShutdown does not cover the terminated state.
        assertFalse(idle.isShutdown());
        assertThrows(NutRejectedExecutionException.class, () -> idle.execute(() -> { }));
        assertThrows(NutRejectedExecutionException.class, () -> idle.submit(() -> 1));

        final _IForkJoinPool busy = new _ConcreteForkJoinPool();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        busy.execute(() -> holdUntilReleased(started, release));
        // Ensures the worker is inside its task before shutdown.
        started.await(10, TimeUnit.SECONDS);
        busy.shutdown();
        assertTrue(busy.isShutdown());
        // In the busy case the pool is shut down but not terminated while the task still runs.
        assertFalse(busy.isTerminated());
        release.countDown();
        // After release, every worker is expected to leave.
        await(() -> busy.poolSize() == 0);
    }

    @Test
    void figuresFollowThePool() throws Exception {
        final _IForkJoinPool pool = new _ConcreteForkJoinPool(true, 1, 0);
        // The expected figures follow from the constructor arguments: parallelism 1, core size 0,
        // max size 1, force on.
        assertEquals(1L, pool.parallelism());
        assertEquals(0L, pool.corePoolSize());
        assertEquals(1L, pool.maxPoolSize());
        assertTrue(pool.force());
        // Before any submission lazySubmit reports true; after one it is false and eagerSubmit is
        // true.
        assertTrue(pool.lazySubmit());
        pool.submit(() -> {
            _HandlerNutThread.sleep(20);
            return 0;
        }).join();
        assertFalse(pool.lazySubmit());
        assertTrue(pool.eagerSubmit());
        assertEquals(1L, pool.poolIndex());
        // The average runtime must reach at least the 20 ms the task slept.
        await(() -> pool.idle() && pool.averageRuntime().toMillis() >= 20L);
        // A short-term worker leaves as soon as it finds nothing.
        await(() -> pool.poolSize() == 0);
        assertEquals(0L, pool.queuedTaskCount());
    }

    @Test
    void raiseWorkersFollowsItsWorkedExample() {
        // Fakes poolSize so raiseWorkers sees chosen sizes without starting threads.
        class Sized extends _ConcreteForkJoinPool {

            private int size;

            Sized(final boolean force, final int size) {
                super(force, Long.MAX_VALUE, 8);
                this.size = size;
            }

            @Override
            public int poolSize() {
                return this.size;
            }

        }
        // Expected codes per faked size: 3 gives 0x03, 7 gives 0x00, and 7 with force on gives
        // 0x09.
        assertEquals(0x03, new Sized(false, 3).raiseWorkers());
        assertEquals(0x00, new Sized(false, 7).raiseWorkers());
        assertEquals(0x09, new Sized(true, 7).raiseWorkers());
        // Compensating at a size this large starts no worker.
        final Sized pool = new Sized(false, 100);
        pool.tryCompensate();
        pool.tryCompensate();
        pool.size = 8;
        // After two compensations, a faked size of 8 is expected to give 0x05.
        assertEquals(0x05, pool.raiseWorkers());
        pool.size = 100;
        for (int i = 0; i < 7; i++) {
            pool.tryCompensate();
        }
        pool.size = 15;
        // After nine compensations in all, a faked size of 15 is expected to give 0x09.
        assertEquals(0x09, pool.raiseWorkers());
        for (int i = 0; i < 9; i++) {
            // Nine calls match the 2 + 7 tryCompensate calls, bringing the count back to zero.
            pool.uncompensate();
        }
        assertEquals(0L, pool.compensateCount());
    }

    @Test
    void tryRemoveTakesFromAWorkersOwnDequeue() throws Exception {
        final _IForkJoinPool pool = new _ConcreteForkJoinPool(true, 1, 1);
        // No worker dequeue holds anything yet, so tryRemove returns null.
        assertNull(pool.tryRemove());
        final _IForkJoinTask<Integer> child = new SupplierForkJoinTask<>(() -> 1);
        assertTrue(pool.submit(() -> {
            // Forked with no parent from inside a worker, the child lands in that worker's queue,
            // which tryRemove then empties.
            child.fork(null);
            return pool.queuedTaskCount() == 1L && pool.tryRemove() == child && pool.queuedTaskCount() == 0L;
        }).join());

        // Three workers, each held in its task; only the middle one has a queued child.
        final _IForkJoinPool three = new _ConcreteForkJoinPool(true, 3, 1);
        final CountDownLatch started = new CountDownLatch(3);
        final CountDownLatch release = new CountDownLatch(1);
        final _IForkJoinTask<Integer> queued = new SupplierForkJoinTask<>(() -> 1);
        for (int i = 0; i < 3; i++) {
            // Only the second task forks a child, so exactly one worker's queue holds a task.
            final boolean middle = i == 1;
            three.execute(() -> {
                if (middle) {
                    queued.fork(null);
                }
                holdUntilReleased(started, release);
            });
        }
        started.await(10, TimeUnit.SECONDS);
        _IRunnable removed = null;
        // Retries up to 100 times and stops at the first non-null result.
        for (int i = 0; i < 100 && removed == null; i++) {
            removed = three.tryRemove();
        }
        // The workers are released before asserting, so a failure does not leave them blocked
        // until their 10-second wait ends.
        release.countDown();
        assertSame(queued, removed);
    }

}
