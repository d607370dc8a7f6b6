// Stand-in for Firebase Storage (not served): progress callback of a StorageTask, on the main thread.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
