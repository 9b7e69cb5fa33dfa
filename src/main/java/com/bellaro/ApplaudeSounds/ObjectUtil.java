/*
 * Compares two values that may be null, treating two nulls as equal.
 */
package com.bellaro.ApplaudeSounds;

/** Null-safe object helpers. */
final class ObjectUtil {

    private ObjectUtil() {
    }

    static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
