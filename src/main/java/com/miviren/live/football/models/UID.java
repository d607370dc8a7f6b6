/*
 * The base class for Firestore-mapped models. withId stores the document id and returns this
 * object cast to the caller's subclass, so calls can be chained.
 */
package com.miviren.live.football.models;

import com.google.firebase.firestore.Exclude;

public class UID {

    /**
     * Firestore's object mapping skips this field.
     */
    @Exclude
    public String DocumentID;

    private HelperClass helperClass;

    public HelperClass getHelperClass() {
        return helperClass;
    }

    public void setHelperClass(HelperClass helperClass) {
        this.helperClass = helperClass;
    }

    /**
     * This is an unchecked cast: if T does not match the object's real class, the caller's
     * assignment throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T extends UID> T withId(final String id) {
        this.DocumentID = id;
        return (T) this;

    }


}
