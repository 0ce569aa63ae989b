/*
 * Stand-in declaration for a Firebase type holding interface c; the app only needs it to exist.
 */
package com.google.firebase;

public final class c_2 {

    public interface c {
    }
}
