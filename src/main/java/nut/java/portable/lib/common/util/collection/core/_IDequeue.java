package nut.java.portable.lib.common.util.collection.core;

public interface _IDequeue<E> extends _ICollection<E> {

    /**
     * Takes the newest element, or null when empty.
     */
    E pop();

    /**
     * Takes the oldest element, or null when empty.
     */
    E poll();

}
