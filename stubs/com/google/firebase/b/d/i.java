/*
 * Stand-in for the Firebase Realtime Database's path: the keys from the root down.
 */
package com.google.firebase.b.d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class i {

    public final List<String> keys;

    private i(List<String> keys) {
        this.keys = Collections.unmodifiableList(keys);
    }

    /** The empty path, the database's root. */
    public static i a() {
        return new i(new ArrayList<String>());
    }

    /** This path with one more key. */
    public i child(String key) {
        List<String> childKeys = new ArrayList<>(keys);
        childKeys.add(key);
        return new i(childKeys);
    }
}
