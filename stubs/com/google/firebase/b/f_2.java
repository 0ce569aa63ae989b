/*
 * Stand-in for the Firebase Realtime Database, which can't be had here: the database is a JSON
 * file on this machine, named by the system property "jmanager.database".
 */
package com.google.firebase.b;

public final class f_2 {

    private static f_2 instance;

    /** Path of the database file, or null when none is set. */
    public String a;

    public static synchronized f_2 a() {
        if (instance == null) {
            instance = new f_2();
        }
        return instance;
    }

    /** Readies the database: takes the file named by the system property. */
    public void c() {
        a = System.getProperty("jmanager.database");
    }
}
