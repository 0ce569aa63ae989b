/*
 * Stand-in declaration for a Firebase base type; the app only needs it to exist.
 */
package com.google.firebase;

public class d_2 {

    protected d_2(Object value) {
    }
}
