// Stand-in for Firebase Firestore (not served): the increment sentinel for set().
package com.google.firebase.firestore;

public final class FieldValue {

    final long operand;

    private FieldValue(long operand) {
        this.operand = operand;
    }

    /** Adds to the field's number when the document is written; a missing or non-number field becomes l. */
    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }
}
