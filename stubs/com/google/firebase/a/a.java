package com.google.firebase.a;

/**
 * Stand-in declaration for a Firebase result type; the app only needs it to exist.
 */
public final class a {
}
