/*
 * Lets a unit type such as ChronoUnit hand Duration the java.time unit to measure in.
 */
package nut.java.portable.lib.common.time;

import java.time.temporal.TemporalUnit;

import nut.java.portable.lib.common.core._I;

public interface _ITemporalUnit extends _I {

    TemporalUnit temporalUnit();

}
