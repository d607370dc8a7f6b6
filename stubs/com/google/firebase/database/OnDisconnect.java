// Stand-in for Firebase Realtime Database (not served): writes queued for a disconnect, which an
// in-process database never has, so they are only recorded.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    private final FirebaseDatabase database;
    private final String path;

    OnDisconnect(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        database.queueOnDisconnect(path, value);
        return Tasks.forResult(null);
    }
}
