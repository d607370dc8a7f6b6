// Stand-in for Firebase Firestore (not served): the handle of a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
