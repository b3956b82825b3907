// Stand-in for Firebase Realtime Database Query: single-value reads of the in-memory tree, in key or value order,
// answered later on the main thread as the real database answers.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class Query {
    final String path;
    private final boolean byValue;

    Query(String path, boolean byValue) { this.path = path; this.byValue = byValue; }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(keyOf(path), FirebaseDatabase.read(path), byValue);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    static String keyOf(String path) { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }
}
