/*
 * Builds the standard strategies for NutLock.lock(...): a bounded spin and an unbounded block. It
 * also builds timed variants that return null, throw or only wait, and ones that throw, bypass or
 * skip at once. The waiting ones share one loop: the first failed attempt fires
 * receiver.onWaiting() instead of waiting. Later failures register with lock.park() and sleep with
 * parkNanos for a growing interval, and lock.unpark() in finally takes the thread out of the wait
 * set.
 */
package nut.java.portable.lib.common.lock;

import nut.java.portable.lib.common.core._Helper;
import nut.java.portable.lib.common.handler._HandlerException;
import nut.java.portable.lib.common.handler._HandlerSystem;
import nut.java.portable.lib.common.lite.lite.exception.NutLockAcquisitionException;
import nut.java.portable.reflect.common.AccessPoint;

public class NutLockInstructions extends _Helper {

    @AccessPoint
    protected NutLockInstructions() {
    }

    /**
     * Makes up to 1024 attempts without sleeping. The first failure fires onWaiting and later
     * failures call onSpinWait; if every attempt fails it returns null, passing control to the
     * next strategy.
     */
    public static NutLock._IInstruction spinning() {
        return new NutLock._IInstruction() {
            @Override
            public NutLock tryLock(NutLock lock,
                                   NutLock._IInstruction receiver) {
                boolean shouldNotify = true;
                for (int i = 0; i < 1024; ++i) {
                    if (lock.tryLock()) {
                        return (lock);
                    } else if (shouldNotify) {
                        receiver.onWaiting();
                        shouldNotify = false;
                    } else {
                        onSpinWait();
                    }
                }
                return (null);
            }
        };
    }

    /**
     * Returns only once tryLock succeeds, so strategies after it in a chain never run.
     */
    public static NutLock._IInstruction blocking() {
        return new NutLock._IInstruction() {
            @Override
            public NutLock tryLock(NutLock lock,
                                   NutLock._IInstruction receiver) {
                boolean shouldNotify = true;
                int i = 0;
                try {
                    while (!lock.tryLock()) {
                        if (shouldNotify) {
                            receiver.onWaiting();
                            shouldNotify = false;
                        } else {
                            lock.park();
                            // i is incremented before the shift until it reaches 10, so sleeps run
                            // from 1000000 << 1 to 1000000 << 10 ns. That is about 2 ms up to
                            // 1.024 s, after which each sleep stays at 1.024 s.
                            parkNanos(1000000L << (i > 9 ? i : ++i));
                        }
                    }
                    return (lock);
                } finally {
                    // Runs even if onWaiting throws; removing a thread that never registered just
                    // returns false.
                    lock.unpark();
                }
            }
        };
    }

    /**
     * One attempt with no waiting event; a null result lets the chain continue.
     */
    public static NutLock._IInstruction nonBlocking() {
        return ((lock, receiver) -> (lock.tryLock()
                ? lock
                : null
        ));
    }

    /**
     * The do-while makes at least one attempt even when nanos is 0 or below. The deadline is
     * checked only after each sleep, so the last sleep can run past it.
     */
    public static NutLock._IInstruction nonBlocking(long nanos) {
        return new NutLock._IInstruction() {
            @Override
            public NutLock tryLock(NutLock lock,
                                   NutLock._IInstruction receiver) {
                boolean shouldNotify = true;
                int i = 0;
                long from = _HandlerSystem.nanoTime();
                try {
                    do {
                        if (lock.tryLock()) {
                            return (lock);
                        } else if (shouldNotify) {
                            receiver.onWaiting();
                            shouldNotify = false;
                        } else {
                            lock.park();
                            parkNanos(1000000L << (i > 9 ? i : ++i));
                        }
                    } while (nanos > _HandlerSystem.nanoTime() - from);
                    return (null);
                } finally {
                    lock.unpark();
                }
            }
        };
    }

    /**
     * Never calls tryLock: it fires onWaiting, then sleeps in backoff steps until nanos have
     * elapsed and returns null, which only delays the next strategy. With nanos 0 it returns null
     * at once without firing onWaiting.
     */
    public static NutLock._IInstruction waiting(long nanos) {
        return new NutLock._IInstruction() {
            @Override
            public NutLock tryLock(NutLock lock,
                                   NutLock._IInstruction receiver) {
                boolean shouldNotify = true;
                int i = 0;
                long from = _HandlerSystem.nanoTime();
                try {
                    while (nanos > _HandlerSystem.nanoTime() - from) {
                        if (shouldNotify) {
                            receiver.onWaiting();
                            shouldNotify = false;
                        } else {
                            lock.park();
                            parkNanos(1000000L << (i > 9 ? i : ++i));
                        }
                    }
                    return (null);
                } finally {
                    lock.unpark();
                }
            }
        };
    }

    /**
     * Throws without attempting the lock, so strategies after it never run.
     */
    public static NutLock._IInstruction throwingImmediately() {
        return ((lock, receiver) -> {
            throw (_HandlerException.newInstance(NutLockAcquisitionException::new));
        });
    }

    /**
     * Same loop as nonBlocking(nanos), but throws instead of returning null once time runs out.
     */
    public static NutLock._IInstruction throwingAfterTimeout(long nanos) {
        return new NutLock._IInstruction() {
            @Override
            public NutLock tryLock(NutLock lock,
                                   NutLock._IInstruction receiver) {
                boolean shouldNotify = true;
                int i = 0;
                long from = _HandlerSystem.nanoTime();
                try {
                    do {
                        if (lock.tryLock()) {
                            return (lock);
                        } else if (shouldNotify) {
                            receiver.onWaiting();
                            shouldNotify = false;
                        } else {
                            lock.park();
                            parkNanos(1000000L << (i > 9 ? i : ++i));
                        }
                    } while (nanos > _HandlerSystem.nanoTime() - from);
                    throw (_HandlerException.newInstance(NutLockAcquisitionException::new));
                } finally {
                    lock.unpark();
                }
            }
        };
    }

    /**
     * force() returns true, so lock(...) returns null as soon as it reaches this strategy, without
     * calling tryLock.
     */
    public static NutLock._IInstruction bypassing() {
        return new NutLock._IInstruction() {
            @Override
            public NutLock tryLock(NutLock lock,
                                   NutLock._IInstruction receiver) {
                return (null);
            }

            @Override
            public boolean force() {
                return (true);
            }
        };
    }

    /**
     * Returns null so lock(...) moves on; as the last strategy, this leads to the exception.
     */
    public static NutLock._IInstruction skipping() {
        return ((lock, receiver) -> (null));
    }
}
