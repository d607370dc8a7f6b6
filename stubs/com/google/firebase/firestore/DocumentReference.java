// Stand-in for Firebase Firestore (not served): a document path in the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.Objects;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.path(path, collectionPath, false));
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.completed(firestore.read(path));
    }

    /** Replaces the whole document with the map's fields. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        return firestore.write(path, (Map<String, Object>) Objects.requireNonNull(data), false);
    }

    /** Merges the map's fields into the document (SetOptions.merge() is the only option). */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        Objects.requireNonNull(options);
        return firestore.write(path, (Map<String, Object>) Objects.requireNonNull(data), true);
    }

    public Task<Void> delete() {
        return firestore.write(path, null, false);
    }

    /** Fires at once with the current state, then whenever the document's data or existence changes. */
    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        return firestore.listen(new FirebaseFirestore.Watch() {
            private DocumentSnapshot last;

            @Override
            Runnable refresh() {
                final DocumentSnapshot now = firestore.read(path);
                if (last != null && Objects.equals(last.data, now.data)) return null;
                last = now;
                return () -> listener.onEvent(now, null);
            }
        });
    }
}
