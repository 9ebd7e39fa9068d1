/*
 * A null-tolerant equality test: two nulls are equal, and a null never equals a non-null.
 */
package com.bellaro.Guinea.Pig.Sounds;

/**
 * Object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return True if both are null, or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
