/*
 * Stand-in for the Firebase Realtime Database's error: the reason a read failed.
 */
package com.google.firebase.b;

public final class b_2 {

    private final String reason;

    b_2(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + reason;
    }
}
