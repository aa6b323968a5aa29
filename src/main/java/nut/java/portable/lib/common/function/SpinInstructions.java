package nut.java.portable.lib.common.function;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import nut.java.portable.lib.common.core._Helper;
import nut.java.portable.lib.common.core._ISpinInstruction;
import nut.java.portable.lib.common.core._ISpinInstruction.Outcome;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.lite.lite.function.core._ISupplier;

public class SpinInstructions extends _Helper {

    private static final int SPINS = 64;

    private static final int PARKS = 16;

    private static final long PARK_NANOS = 1000000L;

    protected SpinInstructions() {
    }

    /**
     * Runs each instruction in order, each given the value of the one before. The first exit ends
     * the pass and is returned.
     */
    public static _ISpinInstruction spinning(final _ISpinInstruction... instructions) {
        return prev -> {
            Outcome outcome = Outcome.ofContinue(prev);
            for (final _ISpinInstruction instruction : instructions) {
                if ((outcome = instruction.trySpin(outcome.value())).isExit()) {
                    break;
                }
            }
            return outcome;
        };
    }

    /**
     * Calls supplier up to SPINS times while predicate holds of its value, and continues with the
     * last value.
     */
    public static <T> _ISpinInstruction spinningIf(final _ISupplier<T> supplier,
                                                   final Predicate<? super T> predicate) {
        return prev -> {
            T value = supplier.doProcess();
            for (int i = 1; i < SPINS && predicate.test(value); i++) {
                Thread.onSpinWait();
                value = supplier.doProcess();
            }
            return Outcome.ofContinue(value);
        };
    }

    /**
     * Runs the value when it is an _IRunnable; with exit the pass then ends so the caller's loop
     * checks its condition again.
     */
    public static _ISpinInstruction executing(final boolean exit) {
        return prev -> {
            if (prev instanceof _IRunnable runnable) {
                runnable.run();
                return exit ? Outcome.ofExit(null) : Outcome.ofContinue(null);
            }
            return Outcome.ofContinue(prev);
        };
    }

    public static _ISpinInstruction exitingIf(final BooleanSupplier condition) {
        return prev -> condition.getAsBoolean() ? Outcome.ofExit(prev) : Outcome.ofContinue(prev);
    }

    /**
     * Exits when exit or await does. Otherwise await has continued and is closed on leaving, so
     * each of its trySpin calls is matched by one close. Meanwhile it parks in steps of PARK_NANOS,
     * at most PARKS times, while supplier's value meets predicate, checking exit after each step,
     * and continues with the first value that does not.
     */
    public static <T> _ISpinInstruction parkingIf(final _ISpinInstruction exit,
                                                  final _ISpinInstruction await,
                                                  final _ISupplier<T> supplier,
                                                  final Predicate<? super T> predicate) {
        return prev -> {
            Outcome outcome;
            if ((outcome = exit.trySpin(prev)).isExit() || (outcome = await.trySpin(prev)).isExit()) {
                return outcome;
            }
            try (await) {
                for (int i = 0; i < PARKS; i++) {
                    final T value = supplier.doProcess();
                    if (!predicate.test(value)) {
                        return Outcome.ofContinue(value);
                    }
                    LockSupport.parkNanos(PARK_NANOS);
                    if ((outcome = exit.trySpin(prev)).isExit()) {
                        return outcome;
                    }
                }
                return Outcome.ofContinue(null);
            }
        };
    }

}
