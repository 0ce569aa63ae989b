package com.google.android.gms.f;

/**
 * Stand-in declaration for the Play services task type; the app only needs it to exist.
 */
public abstract class g<T> {
}
