/*
 * Marks a signed-in user as offline when their connection to the Firebase Realtime Database drops.
 * setOfflineOnDisconnect attaches a listener to that user's node, and each update re-arms a
 * server-side disconnect write of false to the given child. The listener and its reference are
 * kept in static fields shared by both methods, so detachListener removes the registration made
 * most recently.
 */
package com.miviren.live.football.utils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class PresenceManager {
    /**
     * Overwritten by every registration, so earlier listeners are no longer held here.
     */
    private static ValueEventListener valueListener;
    private static DatabaseReference databaseReference;

    // Watches the current user's node and, on each update, sets the given child to false once the connection drops.
    public static void setOfflineOnDisconnect(final String nodeName, final String childName) {
        // Without a signed-in user nothing is registered and the static fields keep their earlier
        // values.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            databaseReference = FirebaseDatabase.getInstance().getReference().child(nodeName)
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
            valueListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    databaseReference.child(childName).onDisconnect().setValue(false);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            };
            databaseReference.addValueEventListener(valueListener);
        }
    }

    public static void detachListener() {
        // Does nothing before the first registration.
        if (databaseReference != null && valueListener != null) {
            databaseReference.removeEventListener(valueListener);
        }
    }
}
