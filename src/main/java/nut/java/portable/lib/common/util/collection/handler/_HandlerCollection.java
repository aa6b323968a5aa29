/*
 * Static entry point for building collections: factory() returns one shared Factory whose methods
 * each return a new wrapper, and collectionHash mixes a key's hash for tables indexed by
 * power-of-two masks. The protected constructor leaves the statics or a subclass as the way in.
 */
package nut.java.portable.lib.common.util.collection.handler;

import java.util.HashSet;
import java.util.function.ToIntFunction;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.handler._Handler;
import nut.java.portable.lib.common.util.collection.core._ConcreteArrayList;
import nut.java.portable.lib.common.util.collection.core._ConcreteCollection;
import nut.java.portable.lib.common.util.collection.core._ConcreteSynchronizedDequeue;
import nut.java.portable.lib.common.util.collection.core._ICollection;
import nut.java.portable.lib.common.util.collection.core._IDequeue;
import nut.java.portable.lib.common.util.collection.core._IList;

public class _HandlerCollection extends _Handler {

    /**
     * Built once when the class initializes, so every caller gets the same Factory without extra
     * synchronization.
     */
    private static final Factory FACTORY = new Factory();

    protected _HandlerCollection() {
    }

    /**
     * Spreads the high bits into the low ones, so a power-of-two table that masks the result still
     * sees them.
     */
    public static int collectionHash(final Object key, final ToIntFunction<Object> hash) {
        final int h = hash.applyAsInt(key);
        // Example: a hash of 0x00010000 becomes 0x00010001, so masking with 15 gives 1 instead of
        // 0.
        return h ^ (h >>> 16);
    }

    public static Factory factory() {
        return FACTORY;
    }

    public static class Factory extends _Object {

        public <E> _ICollection<E> newHashSet() {
            // Backed by HashSet: add returns false for a duplicate, and one null element is
            // allowed.
            return new _ConcreteCollection<>(new HashSet<>());
        }

        public <E> _IList<E> newArrayList() {
            return new _ConcreteArrayList<>();
        }

        public <E> _IDequeue<E> newSynchronizedDequeue(final _IDequeue<E> dequeue) {
            // The wrapper shares the given dequeue's lock, so the original and the wrapper guard
            // the same lock.
            return new _ConcreteSynchronizedDequeue<>(dequeue);
        }

    }

}
