/*
 * Stand-in for the Firebase Realtime Database's snapshot: the value read at one path, reached as a.b.a().
 */
package com.google.firebase.b;

public final class a_2 {

    public final Indexed a;

    a_2(Object value) {
        a = new Indexed(new Node(value));
    }

    public static final class Indexed {

        public final Node b;

        Indexed(Node node) {
            b = node;
        }
    }

    public static final class Node {

        private final Object value;

        Node(Object value) {
            this.value = value;
        }

        /** The value: a JSON number, string, boolean or object, or null when the path is empty. */
        public Object a() {
            return value;
        }
    }
}
