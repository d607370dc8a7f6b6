// Stand-in for Firebase Firestore (not served): the callback of a snapshot listener.
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
