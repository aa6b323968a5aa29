package nut.java.portable.lib.common.thread.core;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.lite.thread._L_INutThreadFactory;

/**
 * Registered in META-INF/services for _L_INutThreadFactory.
 */
public class _ConcreteNutThreadFactory extends _Object implements _L_INutThreadFactory {
}
