// Stand-in for Firebase Auth's FirebaseAuthException (not served): a failed auth call. The error code
// names the failure where it is thrown; the app reads only the message.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
    }
}
