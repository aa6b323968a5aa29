/*
 * Static object helper; hashCode gives zero for null and otherwise the object's own hash.
 */
package nut.java.portable.lib.common.lite.outer.handler;

import java.util.Objects;

public class _L_HandlerObject extends _L_Handler {

    protected _L_HandlerObject() {
    }

    public static int hashCode(final Object object) {
        return Objects.hashCode(object);
    }

}
