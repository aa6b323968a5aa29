/*
 * Marker for a thread factory that the instance factory shares.
 */
package nut.java.portable.lib.common.lite.thread;

import nut.java.portable.lib.common.lite.core._L_IFactory;

public interface _L_INutThreadFactory extends _L_IFactory {
}
