package nut.java.portable.lib.common.core;

import nut.java.portable.lib.common.lite.lite.function.core._IAutoCloseable;

/**
 * One step of a spin loop: given the value of the step before, it either exits with a value or
 * lets the next step continue with one.
 */
@FunctionalInterface
public interface _ISpinInstruction extends _IAutoCloseable {

    Outcome trySpin(Object prev);

    @Override
    default void close() {
    }

    final class Outcome extends _Object {

        private final boolean exit;

        private final Object value;

        private Outcome(final boolean exit, final Object value) {
            this.exit = exit;
            this.value = value;
        }

        public static Outcome ofExit(final Object value) {
            return new Outcome(true, value);
        }

        public static Outcome ofContinue(final Object value) {
            return new Outcome(false, value);
        }

        public boolean isExit() {
            return this.exit;
        }

        public Object value() {
            return this.value;
        }

    }

}
