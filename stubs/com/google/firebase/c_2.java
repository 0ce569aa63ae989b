package com.google.firebase;

/**
 * Stand-in declaration for a Firebase type holding interface c; the app only needs it to exist.
 */
public final class c_2 {

    public interface c {
    }
}
