// Stand-in for Firebase Realtime Database (not served): the in-process database never cancels a
// listener, so no error is ever made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
