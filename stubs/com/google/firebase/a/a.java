/*
 * Stand-in declaration for a Firebase result type; the app only needs it to exist.
 */
package com.google.firebase.a;

public final class a {
}
