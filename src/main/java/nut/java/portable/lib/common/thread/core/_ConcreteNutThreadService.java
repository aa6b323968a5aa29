package nut.java.portable.lib.common.thread.core;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.lite.thread._L_INutThread;
import nut.java.portable.lib.common.lite.thread._L_INutThreadService;

/**
 * Registered in META-INF/services for _L_INutThreadService.
 */
public class _ConcreteNutThreadService extends _Object implements _L_INutThreadService {

    @Override
    public int availableProcessors() {
        return this.systemAvailableProcessors();
    }

    @Override
    public int systemAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public void sleep(final long millis) {
        this.sleep(millis, 0);
    }

    /**
     * An interrupt ends the sleep early and stays set on the thread.
     */
    @Override
    public void sleep(final long millis, final int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public _L_INutThread current() {
        return NutThread.current();
    }

    /**
     * The launcher's main thread is the JVM's first Java thread, id 1; null once it has ended.
     */
    @Override
    public _L_INutThread main() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getId() == 1L)
                .findFirst()
                .map(NutThread::new)
                .orElse(null);
    }

}
