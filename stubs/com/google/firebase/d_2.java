package com.google.firebase;

/**
 * Stand-in declaration for a Firebase base type; the app only needs it to exist.
 */
public class d_2 {

    protected d_2(Object value) {
    }
}
