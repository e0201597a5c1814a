// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: values come from a local JSON file
// named by the system property "remoteconfig.file" instead of from Firebase servers.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class FirebaseRemoteConfig {

    /** System property holding the path of the JSON object file that fetch() reads. */
    public static final String FILE_PROPERTY = "remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private JSONObject fetched;
    private JSONObject active;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(configSettings);
    }

    /**
     * Reads the file now and keeps its values as fetched (not yet active). The cache expiration is
     * ignored. On failure the earlier fetched values are left as they were.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null) {
            return Tasks.forException(new IllegalStateException("System property " + FILE_PROPERTY + " is not set"));
        }
        try {
            JSONObject values = new JSONObject(readFile(path));
            synchronized (this) {
                fetched = values;
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Makes the fetched values active; returns false when there was nothing new to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized boolean getBoolean(String key) {
        if (active == null || active.isNull(key)) {
            return false;
        }
        return active.optBoolean(key, false);
    }

    public synchronized String getString(String key) {
        if (active == null || active.isNull(key)) {
            return "";
        }
        return active.optString(key, "");
    }

    public synchronized long getLong(String key) {
        if (active == null || active.isNull(key)) {
            return 0L;
        }
        return active.optLong(key, 0L);
    }

    private static String readFile(String path) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }
}
