// Stand-in for Firebase Remote Config: no server, so the values read are the defaults the app sets.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public void setDefaults(Map<String, Object> defaults) { values.putAll(defaults); }

    public Task<Void> fetch(long cacheExpirationSeconds) { return Tasks.forResult(null); }

    public boolean activateFetched() { return false; }

    public boolean getBoolean(String key) {
        return String.valueOf(values.get(key)).matches("(?i)true|1|yes|y|on");
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? "" : String.valueOf(v);
    }
}
