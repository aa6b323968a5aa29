package nut.java.portable.reflect.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a constructor kept only as an access point for subclasses.
 */
@Documented
@Target(ElementType.CONSTRUCTOR)
public @interface AccessPoint {
}
