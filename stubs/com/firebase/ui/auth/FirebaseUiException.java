// Stand-in for FirebaseUI Auth's FirebaseUiException (not served): a sign-in error with its code
// (the stand-in reports 0, FirebaseUI's UNKNOWN_ERROR, when the sign-in fails).
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    private final int errorCode;

    public FirebaseUiException(int code, String message) {
        super(message);
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
