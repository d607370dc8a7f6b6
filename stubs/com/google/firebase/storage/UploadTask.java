// Stand-in for Firebase Storage (not served): stores the bytes of a Uri or an array as the
// reference's file.
package com.google.firebase.storage;

import java.io.IOException;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    interface Source {
        byte[] read() throws IOException;
    }

    private final StorageReference reference;
    private final Source source;

    UploadTask(StorageReference reference, Source source) {
        this.reference = reference;
        this.source = source;
    }

    UploadTask start() {
        schedule();
        return this;
    }

    @Override
    TaskSnapshot run() throws IOException {
        reference.store(source.read());
        return new TaskSnapshot(new StorageMetadata(reference));
    }

    public class TaskSnapshot {

        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
