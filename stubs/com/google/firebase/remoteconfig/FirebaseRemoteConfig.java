// Stand-in for Firebase Remote Config: fetchAndActivate reads a flat JSON object of string values from the file named by
// the system property "stubs.remoteconfig.file" (default stubs/data/remote-config.json) and activates it.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    public Task<Boolean> fetchAndActivate() {
        try {
            String file = System.getProperty("stubs.remoteconfig.file", "stubs/data/remote-config.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, json.getString(key));
            }
            synchronized (this) {
                boolean changed = !fetched.equals(active);
                active.clear();
                active.putAll(fetched);
                return new Task<>(changed, null);
            }
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<>(null, null);
    }
}
