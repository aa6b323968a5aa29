/*
 * Contract for thread services: processor counts, sleeps at millisecond or
 * millisecond-plus-nanosecond precision, and access to the current and main threads.
 */
package nut.java.portable.lib.common.lite.thread;

import nut.java.portable.lib.common.lite.core._L_IFactory;

public interface _L_INutThreadService extends _L_IFactory {
    int availableProcessors();

    int systemAvailableProcessors();

    void sleep(long millis);

    void sleep(long millis, int nanos);

    _L_INutThread current();

    _L_INutThread main();

}
