/*
 * Tests for the lite thread handler's statics. They check that its service and factory are single
 * shared objects, that sleep blocks for at least the requested time, that current and main give
 * stable per-thread handles, and that the service reports the JVM's processor count. Cross-thread
 * cases run through CompletableFuture.supplyAsync with a 10-second cap, so a hang fails the test
 * instead of blocking it.
 */
package nut.java.portable.lib.common.lite.outer.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import nut.java.portable.lib.common.lite.thread._L_INutThread;
import nut.java.portable.lib.common.thread.core.NutThread;
import nut.java.portable.lib.common.thread.handler._HandlerNutThread;

class _L_HandlerNutThreadTest {

    @Test
    void serviceAndFactoryAreSharedAcrossCallsAndThreads() throws Exception {
        assertSame(_L_HandlerNutThread.lService(), _L_HandlerNutThread.lService());
        assertSame(_L_HandlerNutThread.lFactory(), _L_HandlerNutThread.lFactory());
        // supplyAsync runs the lookup on a pool thread, so sharing is checked across threads as
        // well as across calls.
        assertSame(_L_HandlerNutThread.lService(),
                CompletableFuture.supplyAsync(_L_HandlerNutThread::lService).get(10, TimeUnit.SECONDS));
        assertSame(_L_HandlerNutThread.lFactory(),
                CompletableFuture.supplyAsync(_L_HandlerNutThread::lFactory).get(10, TimeUnit.SECONDS));
    }

    @Test
    void sleepPausesTheCallingThread() {
        long from = System.nanoTime();
        _L_HandlerNutThread.sleep(50);
        // Checked in nanoseconds: 50 ms is 50,000,000 ns.
        assertTrue(System.nanoTime() - from >= 50000000L);
        from = System.nanoTime();
        // The second argument adds nanoseconds: 20 ms plus 500,000 ns gives the 20,500,000 ns
        // checked next.
        _L_HandlerNutThread.sleep(20, 500000);
        assertTrue(System.nanoTime() - from >= 20500000L);
    }

    @Test
    void currentAndMainIdentifyThreads() throws Exception {
        final _L_INutThread current = _L_HandlerNutThread.current();
        assertSame(current, _L_HandlerNutThread.current());
        // The same thread gets the same handle on each call, while another thread's handle must
        // differ.
        assertNotEquals(current, CompletableFuture.supplyAsync(_L_HandlerNutThread::current).get(10, TimeUnit.SECONDS));
        // A task in the library's common fork-join pool sees its worker as a NutThread.ForkJoin.
        assertInstanceOf(NutThread.ForkJoin.class,
                _HandlerNutThread.commonForkJoinPool().submit(_L_HandlerNutThread::current).join());
        // Surefire runs the tests on the JVM's main thread.
        assertEquals(current, _L_HandlerNutThread.main());
        // main names the same thread wherever it is asked, not the thread that asks.
        assertEquals(_L_HandlerNutThread.main(),
                CompletableFuture.supplyAsync(_L_HandlerNutThread::main).get(10, TimeUnit.SECONDS));
    }

    @Test
    void serviceReportsTheProcessorsTheJvmSees() {
        // Both the service figure and the system figure are expected to equal the JVM's count.
        assertEquals(Runtime.getRuntime().availableProcessors(), _L_HandlerNutThread.lService().availableProcessors());
        assertEquals(Runtime.getRuntime().availableProcessors(), _L_HandlerNutThread.lService().systemAvailableProcessors());
    }

}
