/*
 * Adds lookup by position to the collection contract.
 */
package nut.java.portable.lib.common.util.collection.core;

public interface _IList<E> extends _ICollection<E> {

    E find(int index);

}
