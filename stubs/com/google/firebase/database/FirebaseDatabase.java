// Stand-in for Firebase Realtime Database (not served): in-process tree shared by every getInstance().
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the whole tree as nested maps of String, Boolean, Long, Double and Map values, the forms the
 * real SDK hands back. Value listeners get a snapshot on the main thread when added and after each
 * write that changes the data at their path.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /**
     * The tree lives only in this process's memory, unlike the real service, so data is neither
     * shared between devices nor kept after the process ends.
     */
    private final Map<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    /** Writes queued by OnDisconnect, kept by path. This process never disconnects. */
    private final Map<String, Object> onDisconnectWrites = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void write(String path, Object value) {
        Object data = toStored(value);
        String[] keys = segments(path);
        if (keys.length == 0) {
            root.clear();
            if (data instanceof Map) {
                root.putAll(asNode(data));
            }
        } else {
            writeUnder(root, keys, 0, data);
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            if (related(registration.path, path)) {
                Object current = read(registration.path);
                if (!Objects.equals(current, registration.lastValue)) {
                    registration.lastValue = current;
                    deliver(registration, current);
                }
            }
        }
    }

    synchronized void queueOnDisconnect(String path, Object value) {
        // The queued value is only stored and never written to the tree, whereas the real server
        // applies it once the client's connection drops.
        onDisconnectWrites.put(path, toStored(value));
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        registration.lastValue = read(path);
        registrations.add(registration);
        deliver(registration, registration.lastValue);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.path.equals(path) && registration.listener == listener) {
                registrations.remove(registration);
            }
        }
    }

    private void deliver(Registration registration, Object value) {
        final Object copy = copyOf(value);
        mainHandler.post(() -> {
            synchronized (FirebaseDatabase.this) {
                if (!registrations.contains(registration)) {
                    return;
                }
            }
            registration.listener.onDataChange(new DataSnapshot(copy));
        });
    }

    private Object read(String path) {
        Object node = root.isEmpty() ? null : root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = asNode(node).get(key);
        }
        return copyOf(node);
    }

    private static void writeUnder(Map<String, Object> node, String[] keys, int index, Object data) {
        String key = keys[index];
        if (index == keys.length - 1) {
            if (data == null) {
                node.remove(key);
            } else {
                node.put(key, data);
            }
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (data == null) {
                return;
            }
            child = new HashMap<String, Object>();
            node.put(key, child);
        }
        Map<String, Object> childNode = asNode(child);
        writeUnder(childNode, keys, index + 1, data);
        if (childNode.isEmpty()) {
            node.remove(key);
        }
    }

    /** Integers become Long and decimals Double; an empty map, like null, means no data. */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> node = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toStored(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        // Any other class, such as a List or a plain object, throws here, unlike the real SDK,
        // which also stores lists and turns bean-style objects into their fields.
        throw new IllegalArgumentException("Failed to parse node with class " + value.getClass());
    }

    static Object copyOf(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : asNode(value).entrySet()) {
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asNode(Object value) {
        return (Map<String, Object>) value;
    }

    static String[] segments(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    private static boolean related(String listenerPath, String writePath) {
        return listenerPath.isEmpty() || writePath.isEmpty() || listenerPath.equals(writePath)
                || listenerPath.startsWith(writePath + "/") || writePath.startsWith(listenerPath + "/");
    }

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        Object lastValue;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
