/*
 * Immutable wrapper around java.time.Duration. It is built from an amount and a unit, from
 * nanoseconds, or as the span from one LocalDateTime to another, read through that class's
 * package-private field, and it is read back as milliseconds or compared.
 */
package nut.java.portable.lib.common.time;

import nut.java.portable.lib.common.core._Object;

public class Duration extends _Object implements Comparable<Duration> {

    private final java.time.Duration duration;

    protected Duration(final java.time.Duration duration) {
        this.duration = duration;
    }

    public static Duration of(final long amount, final _ITemporalUnit unit) {
        // The unit comes from temporalUnit(); java.time.Duration.of throws ArithmeticException if
        // the total overflows, for example of(Long.MAX_VALUE, DAYS).
        return new Duration(java.time.Duration.of(amount, unit.temporalUnit()));
    }

    public static Duration ofNanos(final long nanos) {
        return new Duration(java.time.Duration.ofNanos(nanos));
    }

    public static Duration between(final LocalDateTime from, final LocalDateTime to) {
        // Negative when to is earlier than from.
        return new Duration(java.time.Duration.between(from.dateTime, to.dateTime));
    }

    public long toMillis() {
        // Drops sub-millisecond parts, so ofNanos(1500000) gives 1, and throws ArithmeticException
        // if the result does not fit in a long.
        return this.duration.toMillis();
    }

    @Override
    public int compareTo(final Duration other) {
        return this.duration.compareTo(other.duration);
    }

}
