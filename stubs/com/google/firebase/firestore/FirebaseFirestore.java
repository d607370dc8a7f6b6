// Stand-in for Firebase Firestore (not served): an in-process document store shared by every
// getInstance(); writes commit at once, snapshot listeners and Tasks complete on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Document data by full path, e.g. "posts/p1/likes/u1". */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, path(null, collectionPath, false));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, path(null, documentPath, true));
    }

    /** Joins a relative path to its parent and checks that it names a document or a collection. */
    static String path(String parent, String relative, boolean document) {
        Objects.requireNonNull(relative, "Provided path must not be null.");
        String path = parent == null ? relative : parent + "/" + relative;
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
        }
        if ((segments.length % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + (document ? "document" : "collection") + " reference. "
                    + (document ? "Document" : "Collection") + " references must have an " + (document ? "even" : "odd")
                    + " number of segments, but " + path + " has " + segments.length);
        }
        return path;
    }

    synchronized DocumentSnapshot read(String path) {
        Map<String, Object> data = documents.get(path);
        return new DocumentSnapshot(path, data == null ? null : copyMap(data));
    }

    /** The documents directly inside a collection, in document id order. */
    synchronized List<QueryDocumentSnapshot> documentsOf(String collectionPath) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.subMap(prefix, prefix + '\uffff').entrySet()) {
            if (entry.getKey().indexOf('/', prefix.length()) < 0) {
                result.add(new QueryDocumentSnapshot(entry.getKey(), copyMap(entry.getValue())));
            }
        }
        return result;
    }

    /** Replaces, merges into (merge) or deletes (data null) a document, then refreshes every listener. */
    synchronized Task<Void> write(String path, Map<String, Object> data, boolean merge) {
        if (data == null) {
            documents.remove(path);
        } else {
            documents.put(path, merged(merge ? documents.get(path) : null, data));
        }
        for (Watch watch : new ArrayList<>(watches)) deliver(watch);
        return completed(null);
    }

    synchronized ListenerRegistration listen(final Watch watch) {
        watches.add(watch);
        deliver(watch);
        return () -> {
            synchronized (FirebaseFirestore.this) {
                watch.removed = true;
                watches.remove(watch);
            }
        };
    }

    private void deliver(final Watch watch) {
        final Runnable event = watch.refresh();
        if (event != null) post(() -> {
            if (!watch.removed) event.run();
        });
    }

    static <T> Task<T> completed(final T result) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Applies changes on a copy of base (null: an empty document), field by field, deep into maps. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merged(Map<String, Object> base, Map<String, ?> changes) {
        Map<String, Object> result = base == null ? new HashMap<>() : copyMap(base);
        for (Map.Entry<String, ?> entry : changes.entrySet()) {
            Object value = entry.getValue();
            Object prior = result.get(entry.getKey());
            if (value instanceof FieldValue) {
                long operand = ((FieldValue) value).operand;
                if (prior instanceof Long) value = (Long) prior + operand;
                else if (prior instanceof Double) value = (Double) prior + operand;
                else value = operand;
            } else if (value instanceof Map) {
                value = merged(prior instanceof Map ? (Map<String, Object>) prior : null, (Map<String, ?>) value);
            } else {
                value = copy(value);
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    static Map<String, Object> copyMap(Map<String, ?> map) {
        return merged(null, map);
    }

    /** Stores values the way Firestore returns them: whole numbers as Long, fractions as Double. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof Map) return copyMap((Map<String, ?>) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            return list;
        }
        return value;
    }

    /** A snapshot listener: refresh() runs under the store's lock and returns the event to post, or null. */
    abstract static class Watch {
        volatile boolean removed;

        abstract Runnable refresh();
    }
}
