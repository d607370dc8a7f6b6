// Stand-in for Firebase Remote Config (not served): defaults from an XML resource; fetch reads the
// published values from the JSON object file named by the system property firebase.remoteconfig.file
// (the console's stand-in; no file means nothing is published). Tasks complete on the main thread.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Values from the last fetch win over defaults; because the settings are ignored, every
 * fetchAndActivate rereads the file, where Remote Config would reuse a fetch younger than the
 * minimum interval.
 */
public class FirebaseRemoteConfig {

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** The stand-in keeps no fetch cache, so the minimum fetch interval has nothing to throttle. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return onMainThread(() -> null);
    }

    /** Reads the {@code <defaultsMap><entry><key/><value/></entry>...} resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        Exception failure = null;
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext()
                .getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag))
                        key = parser.getText();
                    else if ("value".equals(tag))
                        value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null)
                            parsed.put(key, value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            failure = e;
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        Exception error = failure;
        return onMainThread(() -> {
            if (error != null)
                throw error;
            return null;
        });
    }

    /** True when the values just fetched differ from the active ones and were activated. */
    public Task<Boolean> fetchAndActivate() {
        return onMainThread(() -> {
            Map<String, String> published = new HashMap<>();
            String path = System.getProperty("firebase.remoteconfig.file");
            if (path != null && new File(path).isFile()) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()),
                        StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    published.put(key, String.valueOf(json.get(key)));
                }
            }
            synchronized (this) {
                boolean changed = !published.equals(active);
                active = published;
                return changed;
            }
        });
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }

    private static <T> Task<T> onMainThread(Callable<T> operation) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, operation);
    }
}
