/*
 * Functional interface for work that takes no argument and returns no result.
 */
package nut.java.portable.lib.common.lite.lite.function.core;

@FunctionalInterface
public interface _IRunnable extends _IFunctional {

    void run();

}
