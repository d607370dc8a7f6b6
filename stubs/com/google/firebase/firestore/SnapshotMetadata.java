// Stand-in for Firebase Firestore (not served): snapshot metadata of the in-process store.
package com.google.firebase.firestore;

public class SnapshotMetadata {

    SnapshotMetadata() {
    }

    /** The in-process store is the backend and commits every write at once, so none is ever pending. */
    public boolean hasPendingWrites() {
        return false;
    }
}
