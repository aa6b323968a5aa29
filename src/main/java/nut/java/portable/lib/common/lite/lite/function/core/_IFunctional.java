/*
 * Empty marker interface extended by _IRunnable and _ISupplier.
 */
package nut.java.portable.lib.common.lite.lite.function.core;

public interface _IFunctional {
}
