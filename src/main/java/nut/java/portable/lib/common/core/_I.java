/*
 * Empty marker interface that other interfaces in the library extend.
 */
package nut.java.portable.lib.common.core;

public interface _I {
}
