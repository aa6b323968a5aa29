/*
 * Adapts any java.util.Collection to _ICollection by forwarding each call to the wrapped elements,
 * and pairs it with its own NutLock for callers to coordinate on. Results follow the backing type:
 * add on a HashSet returns false for a duplicate, while an ArrayList accepts it.
 */
package nut.java.portable.lib.common.util.collection.core;

import java.util.Collection;
import java.util.function.Consumer;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.lock.NutLock;

/**
 * Does no locking of its own: callers hold getLock() where they share it.
 */
public class _ConcreteCollection<E, C extends Collection<E>> extends _Object implements _ICollection<E> {

    protected final C elements;

    /**
     * Created once per instance and final, so getLock hands out the same object for the
     * collection's whole life.
     */
    private final NutLock lock;

    public _ConcreteCollection(final C elements) {
        // The passed collection is stored by reference, so changes made through another reference
        // to it show here too.
        this.elements = elements;
        this.lock = new NutLock();
    }

    @Override
    public NutLock getLock() {
        return this.lock;
    }

    @Override
    public boolean add(final E element) {
        return this.elements.add(element);
    }

    @Override
    public boolean remove(final E element) {
        return this.elements.remove(element);
    }

    @Override
    public boolean isEmpty() {
        return this.elements.isEmpty();
    }

    @Override
    public int size() {
        return this.elements.size();
    }

    @Override
    public void forEachNut(final Consumer<? super E> action) {
        this.elements.forEach(action);
    }

}
