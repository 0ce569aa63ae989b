/*
 * Stand-in declaration for the Play services task type; the app only needs it to exist.
 */
package com.google.android.gms.f;

public abstract class g<T> {
}
