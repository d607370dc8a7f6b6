// Stand-in for Firebase Auth's GoogleAuthProvider (not served): wraps a Google ID token as a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null)
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        // An access token alone cannot be read by the stand-in: signing in with it fails as malformed.
        return new AuthCredential(idToken);
    }
}
