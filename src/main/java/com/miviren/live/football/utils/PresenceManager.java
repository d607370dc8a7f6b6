package com.miviren.live.football.utils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.a_2;
import com.google.firebase.database.b_2;
import com.google.firebase.database.d_2;
import com.google.firebase.database.g_2;
import com.google.firebase.database.q;

public class PresenceManager {
    /**
     * Only the latest reference and listener are kept. A second call replaces both, so
     * detachListener removes only the most recent one.
     */
    private static q valueListener;
    private static d_2 databaseReference;

    // Watches the current user's node and, on each update, sets the given child to false once the connection drops.
    public static void setOfflineOnDisconnect(final String documentName, final String uid) {
        // Does nothing when no user is signed in, and then detachListener has nothing to remove.
        if (FirebaseAuth.getInstance().h() != null) {
            databaseReference = g_2.c().e().g(documentName)
                    .g(FirebaseAuth.getInstance().h().X());
            valueListener = new q() {
                @Override
                public void b(a_2 snapshot) {
                    databaseReference.g(uid).j().d(false);
                }

                @Override
                public void a(b_2 error) {
                }
            };
            databaseReference.b(valueListener);
        }
    }

    public static void detachListener() {
        if (databaseReference != null && valueListener != null) {
            databaseReference.e(valueListener);
        }
    }
}
