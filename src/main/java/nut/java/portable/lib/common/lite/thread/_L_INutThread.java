/*
 * Marker interface that NutThread implements as its thread handle.
 */
package nut.java.portable.lib.common.lite.thread;

public interface _L_INutThread {
}
