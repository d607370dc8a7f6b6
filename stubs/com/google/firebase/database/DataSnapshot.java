// Stand-in for Firebase Realtime Database (not served): an immutable copy of the data at a path.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : FirebaseDatabase.segments(path)) {
            node = node instanceof Map ? FirebaseDatabase.asNode(node).get(key) : null;
        }
        return new DataSnapshot(node);
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    /** String, Boolean, Long, Double or Map<String, Object>; null where there is no data. */
    public Object getValue() {
        return FirebaseDatabase.copyOf(value);
    }
}
