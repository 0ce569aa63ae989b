package com.google.firebase.b;

/**
 * Stand-in for the database's value listener.
 */
public interface n {

    /** The value read. */
    void a(a_2 snapshot);

    /** The read failed. */
    void a(b_2 error);
}
