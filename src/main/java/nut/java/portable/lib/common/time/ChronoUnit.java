package nut.java.portable.lib.common.time;

import java.time.temporal.TemporalUnit;

/**
 * Each constant maps onto the java.time unit of the same name.
 */
public enum ChronoUnit implements _ITemporalUnit {

    NANOS, MICROS, MILLIS, SECONDS, MINUTES, HOURS, DAYS;

    @Override
    public TemporalUnit temporalUnit() {
        return java.time.temporal.ChronoUnit.valueOf(this.name());
    }

}
