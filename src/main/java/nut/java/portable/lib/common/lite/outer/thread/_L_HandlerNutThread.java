/*
 * Static shortcuts for thread operations: every call looks up the shared _L_INutThreadService or
 * _L_INutThreadFactory from instanceFactory() and delegates to it. Sleeping and fetching the
 * current or main thread therefore go through whatever implementation that factory holds. The
 * service is fetched again on each call rather than kept here.
 */
package nut.java.portable.lib.common.lite.outer.thread;

import nut.java.portable.lib.common.lite.outer.handler._L_Handler;
import nut.java.portable.lib.common.lite.thread._L_INutThread;
import nut.java.portable.lib.common.lite.thread._L_INutThreadFactory;
import nut.java.portable.lib.common.lite.thread._L_INutThreadService;
import nut.java.portable.reflect.common.API;

@API
public class _L_HandlerNutThread extends _L_Handler {

    /**
     * Upper bound on thread count, 32767, the largest short value.
     */
    public static final int MAX_THREADS = Short.MAX_VALUE;

    protected _L_HandlerNutThread() {
    }

    public static _L_INutThreadService lService() {
        return instanceFactory().sharedInstance(_L_INutThreadService.class);
    }

    public static _L_INutThreadFactory lFactory() {
        return instanceFactory().sharedInstance(_L_INutThreadFactory.class);
    }

    public static void sleep(long millis) {
        lService().sleep(millis);
    }

    public static void sleep(long millis, int nanos) {
        lService().sleep(millis, nanos);
    }

    public static _L_INutThread current() {
        return lService().current();
    }

    public static _L_INutThread main() {
        return lService().main();
    }

}
