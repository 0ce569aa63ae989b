package com.google.firebase.b;

/**
 * Stand-in for the database's error: the reason a read failed.
 */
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
