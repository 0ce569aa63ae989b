/*
 * Stand-in for the Firebase Realtime Database's value listener.
 */
package com.google.firebase.b;

public interface n {

    /** The value read. */
    void a(a_2 snapshot);

    /** The read failed. */
    void a(b_2 error);
}
