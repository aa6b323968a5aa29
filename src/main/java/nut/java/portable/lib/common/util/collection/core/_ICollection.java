/*
 * Minimal contract that _IList and _IDequeue build on: add, remove, size checks and traversal,
 * plus a lock through _ILockAble for guarding compound steps.
 */
package nut.java.portable.lib.common.util.collection.core;

import java.util.function.Consumer;

import nut.java.portable.lib.common.lock._ILockAble;

public interface _ICollection<E> extends _ILockAble {

    boolean add(E element);

    boolean remove(E element);

    boolean isEmpty();

    int size();

    void forEachNut(Consumer<? super E> action);

}
