/*
 * Static factory of predicates; isNull returns one that is true only for null input.
 */
package nut.java.portable.lib.common.function;

import java.util.Objects;
import java.util.function.Predicate;

import nut.java.portable.lib.common.core._Helper;

public class PredicateBuilder extends _Helper {

    protected PredicateBuilder() {
    }

    public static <T> Predicate<T> isNull() {
        return Objects::isNull;
    }

}
