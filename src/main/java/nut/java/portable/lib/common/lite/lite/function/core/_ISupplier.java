/*
 * Functional interface that produces a value through doProcess, taking no argument.
 */
package nut.java.portable.lib.common.lite.lite.function.core;

@FunctionalInterface
public interface _ISupplier<T> extends _IFunctional {

    T doProcess();

}
