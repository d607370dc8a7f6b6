// Stand-in for Firebase Firestore (not served): one document's change between two query results.
package com.google.firebase.firestore;

public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    /** The document as it is now (as it was last, for REMOVED). */
    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
