// Stand-in for Firebase Realtime Database Query: single-value reads of the in-memory tree, in key or value order.
package com.google.firebase.database;

public class Query {
    final String path;
    private final boolean byValue;

    Query(String path, boolean byValue) { this.path = path; this.byValue = byValue; }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(keyOf(path), FirebaseDatabase.read(path), byValue));
    }

    static String keyOf(String path) { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }
}
