// Stand-in for Firebase Firestore (not served): the error type of snapshot listeners (the in-process
// store has no access rules, so it never reports one).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
}
