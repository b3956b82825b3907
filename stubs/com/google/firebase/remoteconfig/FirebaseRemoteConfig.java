// Stand-in for Firebase Remote Config: no server. The values read are the defaults the app sets, over which
// activateFetched() lays what SERVER holds (the console's published values: none unless a test sets them).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    public static final Map<String, Object> SERVER = new ConcurrentHashMap<>();
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Object> activated = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public void setDefaults(Map<String, Object> defaults) { values.putAll(defaults); }

    public Task<Void> fetch(long cacheExpirationSeconds) { return Tasks.forResult(null); }

    public boolean activateFetched() {
        activated.clear();
        activated.putAll(SERVER);
        return !SERVER.isEmpty();
    }

    private Object value(String key) { return activated.containsKey(key) ? activated.get(key) : values.get(key); }

    public boolean getBoolean(String key) {
        return String.valueOf(value(key)).matches("(?i)true|1|yes|y|on");
    }

    public String getString(String key) {
        Object v = value(key);
        return v == null ? "" : String.valueOf(v);
    }
}
