/*
 * Base of static helper classes, which only subclasses can instantiate.
 */
package nut.java.portable.lib.common.core;

public abstract class _Helper {

    protected _Helper() {
    }

}
