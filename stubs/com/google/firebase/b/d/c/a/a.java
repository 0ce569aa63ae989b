/*
 * Stand-in for the Firebase Realtime Database's value converter.
 */
package com.google.firebase.b.d.c.a;

public final class a {

    /** Converts a read value to the class asked for (a whole number to Integer); throws when it can't. */
    public static <T> T a(Object value, Class<T> type) {
        if (type == Integer.class && value instanceof Number) {
            Number number = (Number) value;
            if (number.doubleValue() == number.intValue()) {
                return type.cast(number.intValue());
            }
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        throw new IllegalArgumentException("Can't convert " + value + " to " + type.getSimpleName());
    }
}
