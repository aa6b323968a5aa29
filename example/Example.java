/*
 * Shows the fork-join API three ways: a recursive range sum on the shared common pool, a supplier
 * submitted to a newly made pool and joined, and eight tasks on that pool that raise one counter
 * under a NutLock. Only the pool made here is shut down at the end; the common pool is left
 * running.
 */
import nut.java.portable.lib.common.lock.NutLock;
import nut.java.portable.lib.common.thread.core._IForkJoinPool;
import nut.java.portable.lib.common.thread.core._IForkJoinTask;
import nut.java.portable.lib.common.thread.handler._HandlerNutThread;
import nut.java.portable.lib.common.thread.pool._ConcreteForkJoinPool;
import nut.java.portable.lib.common.thread.task.CommonForkJoinTask;

public class Example {

    /**
     * Sums the integers of the half-open range from..to, halving it until a piece spans at most
     * 100 values.
     */
    static class Sum extends CommonForkJoinTask<Long> {

        private final int from;

        private final int to;

        Sum(final int from, final int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        protected Long compute() {
            // Example: Sum(0, 10000) halves to 5000, 2500, 1250, 625, then 312 or 313, 156 or 157,
            // and finally 78 or 79 values, which are summed directly.
            if (this.to - this.from <= 100) {
                long sum = 0L;
                for (int i = this.from; i < this.to; i++) {
                    sum += i;
                }
                return sum;
            }
            // The unsigned shift halves the sum correctly even if from + to overflows int, as long
            // as both are non-negative.
            final int middle = (this.from + this.to) >>> 1;
            // Both halves are forked with this task as parent before either is joined, so they can
            // run at the same time.
            final _IForkJoinTask<Long> left = new Sum(this.from, middle).fork(this);
            final _IForkJoinTask<Long> right = new Sum(middle, this.to).fork(this);
            return left.join() + right.join();
        }

    }

    public static void main(final String[] args) {
        final long sum = _HandlerNutThread.commonForkJoinPool().invoke(new Sum(0, 10000));
        System.out.println("sum of 0..9999 on the common pool: " + sum);

        final _IForkJoinPool pool = new _ConcreteForkJoinPool();
        System.out.println("supplier on its own pool: " + pool.submit(() -> 6 * 7).join());

        final NutLock lock = new NutLock();
        // A one-element array lets the lambdas change the count, which a captured local variable
        // could not.
        final long[] counter = {0L};
        final _IForkJoinTask<?>[] tasks = new _IForkJoinTask<?>[8];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = pool.submit(() -> {
                for (int j = 0; j < 1000; j++) {
                    // The lock is held only for the increment and is released by
                    // try-with-resources, so 8 tasks of 1000 increments each should give 8000.
                    try (NutLock ignored = lock.lock()) {
                        counter[0]++;
                    }
                }
                return null;
            });
        }
        // Each task is joined before the count is read and printed.
        for (final _IForkJoinTask<?> task : tasks) {
            task.join();
        }
        System.out.println("counter guarded by a NutLock across 8 pool tasks: " + counter[0]);

        pool.shutdown();
        System.out.println("pool shut down: running " + pool.isRunning());
    }

}
