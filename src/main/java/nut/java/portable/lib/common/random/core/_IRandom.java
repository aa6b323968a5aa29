/*
 * Source of random ints, giving one for each nextInt call.
 */
package nut.java.portable.lib.common.random.core;

import nut.java.portable.lib.common.core._I;

public interface _IRandom extends _I {

    int nextInt();

}
