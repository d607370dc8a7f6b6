// Stand-in for Firebase Storage (not served): copies the reference's stored bytes to a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads the whole stored object into memory and writes it in one go, so the snapshot it returns
 * counts every byte as already transferred.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    private final StorageReference reference;
    private final File destinationFile;

    FileDownloadTask(StorageReference reference, File destinationFile) {
        this.reference = reference;
        this.destinationFile = destinationFile;
    }

    FileDownloadTask start() {
        schedule();
        return this;
    }

    @Override
    TaskSnapshot run() throws StorageException, IOException {
        byte[] bytes = reference.load();
        try (OutputStream out = new FileOutputStream(destinationFile)) {
            out.write(bytes);
        }
        return new TaskSnapshot(bytes.length, bytes.length);
    }

    public class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
