/*
 * Holds a java.time.LocalDateTime read from the system clock in the default time zone;
 * Duration.between reads the package-private field directly.
 */
package nut.java.portable.lib.common.time;

import nut.java.portable.lib.common.core._Object;

public class LocalDateTime extends _Object {

    final java.time.LocalDateTime dateTime;

    protected LocalDateTime(final java.time.LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    public static LocalDateTime now() {
        return new LocalDateTime(java.time.LocalDateTime.now());
    }

}
