// Stand-in for Firebase Realtime Database DataSnapshot: a copy of one node of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    // Firebase key order: 32-bit integer keys first, numerically, then the rest as strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private final String key;
    private final Object value;
    private final boolean byValue;

    DataSnapshot(String key, Object value, boolean byValue) { this.key = key; this.value = value; this.byValue = byValue; }

    public boolean exists() { return value != null; }

    public String getKey() { return key; }

    public Object getValue() { return value; }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) list.add(new DataSnapshot((String) e.getKey(), e.getValue(), false));
        if (byValue) list.sort(DataSnapshot::compareValues); // stable: ties stay in key order
        return list;
    }

    // Firebase value order: booleans (false first), numbers, strings, then objects.
    private static int compareValues(DataSnapshot a, DataSnapshot b) {
        int r = rank(a.value) - rank(b.value);
        if (r != 0) return r;
        if (a.value instanceof Number) return Double.compare(((Number) a.value).doubleValue(), ((Number) b.value).doubleValue());
        if (a.value instanceof String) return ((String) a.value).compareTo((String) b.value);
        return 0;
    }

    private static int rank(Object v) {
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    private static Integer asInt(String k) {
        try {
            int i = Integer.parseInt(k);
            return String.valueOf(i).equals(k) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
