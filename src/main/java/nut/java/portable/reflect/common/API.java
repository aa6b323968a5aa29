package nut.java.portable.reflect.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type that is part of the public surface.
 */
@Documented
@Target(ElementType.TYPE)
public @interface API {
}
