// Stand-in for Firebase Auth's AuthCredential (not served): the Google ID token handed to signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
