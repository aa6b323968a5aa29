/*
 * Static entry point to thread services. Processor counts come from the service that lService
 * returns, and the fork-join helpers read the current NutThread to find its pool and dequeue. Any
 * thread that is not a pool thread is directed to the single common pool, which is made lazily.
 */
package nut.java.portable.lib.common.thread.handler;

import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.lite.outer.thread._L_HandlerNutThread;
import nut.java.portable.lib.common.thread.core.NutThread;
import nut.java.portable.lib.common.thread.core._IForkJoinPool;
import nut.java.portable.lib.common.thread.pool._ConcreteForkJoinPool;
import nut.java.portable.lib.common.util.collection.core._IDequeue;

public class _HandlerNutThread extends _L_HandlerNutThread {

    /**
     * Made on first use, one for the JVM.
     */
    private static final class Common {

        /**
         * Holder-class initialisation makes this pool on the first call to commonForkJoinPool,
         * once only, with no explicit locking.
         */
        private static final _IForkJoinPool POOL = new _ConcreteForkJoinPool();

    }

    protected _HandlerNutThread() {
    }

    public static int systemAvailableProcessors() {
        return lService().systemAvailableProcessors();
    }

    public static int availableProcessors() {
        return lService().availableProcessors();
    }

    public static _IForkJoinPool commonForkJoinPool() {
        return Common.POOL;
    }

    public static boolean isInForkJoinPool() {
        return NutThread.current() instanceof NutThread.ForkJoin;
    }

    public static _IForkJoinPool inForkJoinPool() {
        return NutThread.current() instanceof NutThread.ForkJoin forkJoin
                ? forkJoin.pool()
                : commonForkJoinPool();
    }

    /**
     * Null off a pool thread, since only pool threads carry a dequeue to fork into.
     */
    public static _IDequeue<_IRunnable> workingDequeue() {
        return NutThread.current() instanceof NutThread.ForkJoin forkJoin
                ? forkJoin.dequeue()
                : null;
    }

    /**
     * A pool thread reaches its own pool's common dequeue; any other thread reaches the common
     * pool's.
     */
    public static _IDequeue<_IRunnable> commonDequeue() {
        return inForkJoinPool().commonDequeue();
    }

}
