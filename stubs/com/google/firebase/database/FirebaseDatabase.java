// Stand-in for Firebase Realtime Database: an in-memory tree shared by the process.
package com.google.firebase.database;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final TreeMap<String, Object> ROOT = new TreeMap<>(DataSnapshot.KEY_ORDER);

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(""); }

    public DatabaseReference getReference(String path) { return new DatabaseReference(join("", path)); }

    /**
     * Keys are not checked here; the real database rejects keys containing '.', '#', '$', '[' or
     * ']'.
     */
    static String join(String base, String path) {
        StringBuilder s = new StringBuilder(base);
        for (String k : path.split("/")) if (!k.isEmpty()) s.append(s.length() > 0 ? "/" : "").append(k);
        return s.toString();
    }

    static synchronized Object read(String path) {
        Object n = ROOT;
        for (String k : path.isEmpty() ? new String[0] : path.split("/")) n = n instanceof Map ? ((Map<?, ?>) n).get(k) : null;
        return copy(n);
    }

    @SuppressWarnings("unchecked")
    static synchronized void write(String path, Object value) {
        Object v = copy(value);
        if (path.isEmpty()) { ROOT.clear(); if (v instanceof Map) ROOT.putAll((Map<String, Object>) v); return; }
        String[] keys = path.split("/");
        Map<String, Object> n = ROOT;
        for (int i = 0; i < keys.length - 1; i++) {
            Object c = n.get(keys[i]);
            if (!(c instanceof Map)) n.put(keys[i], c = new TreeMap<String, Object>(DataSnapshot.KEY_ORDER));
            n = (Map<String, Object>) c;
        }
        if (v == null) n.remove(keys[keys.length - 1]); else n.put(keys[keys.length - 1], v);
        prune(ROOT);
    }

    static synchronized void update(String path, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) write(join(path, e.getKey()), e.getValue());
    }

    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> m) {
        m.values().removeIf(c -> c instanceof Map && prune((Map<String, Object>) c));
        return m.isEmpty();
    }

    // Deep copy in stored form: whole numbers as Long, ServerValue.TIMESTAMP as the time, objects as maps, empty maps as null.
    private static Object copy(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        // Uses this device's clock, whereas the real database puts in the server's time when the
        // write reaches it.
        if (ServerValue.TIMESTAMP.equals(v)) return System.currentTimeMillis();
        if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        Map<?, ?> in = v instanceof Map ? (Map<?, ?>) v : new ObjectMapper().convertValue(v, Map.class);
        TreeMap<String, Object> out = new TreeMap<>(DataSnapshot.KEY_ORDER);
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Object c = copy(e.getValue());
            if (c != null) out.put(String.valueOf(e.getKey()), c);
        }
        return out.isEmpty() ? null : out;
    }
}
