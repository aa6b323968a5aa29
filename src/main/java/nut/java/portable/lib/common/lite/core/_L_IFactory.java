package nut.java.portable.lib.common.lite.core;

/**
 * Marks what the instance factory shares, one instance per interface.
 */
public interface _L_IFactory {
}
