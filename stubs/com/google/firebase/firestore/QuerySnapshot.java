// Stand-in for Firebase Firestore (not served): the result of a query with its changes since the
// listener's previous result.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Changes are found by comparing each document's whole data, keyed by path, with the listener's
 * previous result, and the metadata is a new object each call that never reports pending writes.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes = new ArrayList<>();

    /** Changes list ADDED, then MODIFIED documents in result order, then REMOVED ones in their former order. */
    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<QueryDocumentSnapshot> previous) {
        this.documents = documents;
        Map<String, QueryDocumentSnapshot> before = new HashMap<>();
        for (QueryDocumentSnapshot document : previous) before.put(document.path, document);
        Map<String, QueryDocumentSnapshot> after = new HashMap<>();
        for (QueryDocumentSnapshot document : documents) after.put(document.path, document);
        List<DocumentChange> modified = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) {
            QueryDocumentSnapshot old = before.get(document.path);
            if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            else if (!Objects.equals(old.data, document.data)) modified.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
        }
        changes.addAll(modified);
        for (QueryDocumentSnapshot document : previous) {
            if (!after.containsKey(document.path)) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, document));
        }
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<DocumentSnapshot>(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return new ArrayList<>(changes);
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return new ArrayList<>(documents).iterator();
    }
}
