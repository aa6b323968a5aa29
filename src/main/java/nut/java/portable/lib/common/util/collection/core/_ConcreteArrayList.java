/*
 * Collection backed by a new ArrayList that adds lookup by position; find throws
 * IndexOutOfBoundsException outside 0..size()-1.
 */
package nut.java.portable.lib.common.util.collection.core;

import java.util.ArrayList;

public class _ConcreteArrayList<E> extends _ConcreteCollection<E, ArrayList<E>> implements _IList<E> {

    public _ConcreteArrayList() {
        super(new ArrayList<>());
    }

    @Override
    public E find(final int index) {
        return this.elements.get(index);
    }

}
