// Stand-in for Firebase Realtime Database DatabaseReference: a path into the in-memory tree; writes apply at once;
// a write's completion listener is called later on the main thread, as the real database calls it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastTime, seq;

    DatabaseReference(String path) { super(path, false); }

    public DatabaseReference child(String path) { return new DatabaseReference(FirebaseDatabase.join(this.path, path)); }

    public String getKey() { return keyOf(path); }

    public Query orderByValue() { return new Query(path, true); }

    // 8 characters of time, then 12 of a process-wide counter: unique and ascending.
    public DatabaseReference push() {
        long t, n;
        synchronized (DatabaseReference.class) { t = lastTime = Math.max(lastTime, System.currentTimeMillis()); n = ++seq; }
        char[] k = new char[20];
        for (int i = 7; i >= 0; i--, t >>>= 6) k[i] = CHARS.charAt((int) (t & 63));
        for (int i = 19; i >= 8; i--, n >>>= 6) k[i] = CHARS.charAt((int) (n & 63));
        return child(new String(k));
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> values) {
        FirebaseDatabase.update(path, values);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> values, CompletionListener listener) {
        FirebaseDatabase.update(path, values);
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
