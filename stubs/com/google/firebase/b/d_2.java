/*
 * Stand-in for a Firebase Realtime Database reference: a path in the JSON file of f_2.
 */
package com.google.firebase.b;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.b.d.i;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class d_2 {

    private final String file;
    private final i path;

    public d_2(String file, i path) {
        this.file = file;
        this.path = path;
    }

    /** The reference to a child of this path. */
    public d_2 a(String child) {
        return new d_2(file, path.child(child));
    }

    /**
     * Reads the value at this path once, in the background, and hands it to the listener on the
     * main thread; or hands on the reason when the file can't be read.
     */
    public void a(final n listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object value;
                try {
                    if (file == null) {
                        throw new IllegalStateException("no database file is set");
                    }
                    // Any read or parse failure goes to the error callback, unlike the Firebase
                    // database, which keeps waiting while offline.
                    value = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()),
                            StandardCharsets.UTF_8));
                    for (String key : path.keys) {
                        value = (value instanceof JSONObject) ? ((JSONObject) value).opt(key) : null;
                    }
                } catch (Exception ex) {
                    final b_2 error = new b_2(ex.toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.a(error);
                        }
                    });
                    return;
                }
                final a_2 snapshot = new a_2(value);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.a(snapshot);
                    }
                });
            }
        }).start();
    }
}
