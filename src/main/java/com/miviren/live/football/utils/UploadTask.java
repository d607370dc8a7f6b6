/*
 * Runs as a started foreground service that publishes a post to Firestore, first uploading any
 * local image and a compressed thumbnail to Firebase Storage. onStartCommand reads the intent
 * extras and calls uploadPost, whose chained asynchronous callbacks step one shared progress
 * notification through 0, 20, 40, 60, 80 and 100 percent. saveDocument writes the document, and
 * the success and failure callbacks end in finishUpload, which swaps the progress notification for
 * a result notification, posts a status event on EventBus and stops the service for that start id.
 * onCreate must set up the notification manager before any progress update runs.
 */
package com.miviren.live.football.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.miviren.live.football.R;
import com.miviren.live.football.models.UpdateMainActivityView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class UploadTask extends Service {
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Shared by all starts of the service; each progress or result call overwrites the fields the
     * previous call set before building.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Upload");
    /**
     * Names the Firestore document and the storage objects after the post time down to
     * milliseconds, using the default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS");
    /**
     * Set in onCreate through updateNotificationChannel; updateProgress uses it without a null
     * check.
     */
    private NotificationManager notificationManager;
    private Notification currentNotification;

    /**
     * On Android O and later this registers the high-importance "Upload" channel the builder posts
     * to, and calling it again does not add a second channel; earlier versions have no channels
     * and only fetch the manager.
     */
    private void updateNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("Upload", "Upload", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        } else
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * On O and later a missing channel counts as disabled, as does one whose importance is NONE;
     * earlier versions ask NotificationManagerCompat whether the app may post notifications.
     */
    private boolean isNotificationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = null;
            if (notificationManager != null)
                notificationChannel = notificationManager.getNotificationChannel("Upload");
            return (notificationChannel != null ? notificationChannel.getImportance() : NotificationManager
                    .IMPORTANCE_NONE) != NotificationManager.IMPORTANCE_NONE;
        } else {
            return NotificationManagerCompat.from(UploadTask.this).areNotificationsEnabled();
        }
    }

    /**
     * New posts treat path as a collection and documentName as the document id, replacing the
     * whole document; updates treat path as a full document path and merge, so fields absent from
     * data keep their stored values. Success jumps progress to 100, which finishes the upload.
     */
    private void saveDocument(String path, String documentName, Map<String, Object> data, int startId, boolean isUpdate) {
        if (!isUpdate) firestore.collection(path).document(documentName).set(data)
                .addOnSuccessListener(task -> updateProgress(100, startId))
                .addOnFailureListener(e -> {
                    finishUpload(false, startId);
                    showToast("Error : " + e.getMessage());
                });
        else firestore.document(path).set(data, SetOptions.merge())
                .addOnSuccessListener(task -> updateProgress(100, startId))
                .addOnFailureListener(e -> {
                    finishUpload(false, startId);
                    showToast("Error : " + e.getMessage());
                });
    }

    /**
     * Ends one start: success posts event code 1 and failure code 2, and the progress notification
     * under startId is cancelled and replaced by a dismissable result. stopSelf(startId) stops the
     * service only if no later start has arrived.
     */
    private void finishUpload(boolean isSuccess, int startId) {
        updateNotificationChannel();
        String description = isSuccess ? "Publishing success!" : "Publishing Failed!";
        EventBus.getDefault().post(new UpdateMainActivityView(isSuccess ? 1 : 2));
        int resourceId = isSuccess ? R.drawable.ic_cloud_done : R.drawable.ic_cloud_off;
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // A max of zero removes the progress bar left by updateProgress.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentText(description);
        // Clears the percentage text set during progress.
        notificationBuilder.setContentInfo(null);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(resourceId);
        notificationBuilder.setOngoing(false);
        currentNotification = notificationBuilder.build();
        notificationManager.cancel(startId);
        stopForeground(true);
        // A fresh id built from the text and the current time keeps this result apart from the
        // progress notification under startId and from earlier results.
        int uniqueID = (description + System.currentTimeMillis()).hashCode();
        notificationManager.notify(uniqueID, currentNotification);
        stopSelf(startId);
    }

    private void showToast(final String text) {
        // Posts to the main looper so the toast can be raised from any thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(UploadTask.this, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Rebuilds the ongoing notification for this step, e.g. 40 shows a bar at 40 of 100 and "40%".
     * It reposts it under startId so it replaces the previous step, and at 100 it hands over to
     * finishUpload(true).
     */
    private void updateProgress(int progress, int startId) {
        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setContentInfo(progress + "%");
        notificationBuilder.setSmallIcon(R.drawable.ic_file_upload);
        notificationBuilder.setCategory("progress");
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText("Uploading...");
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        currentNotification = notificationBuilder.build();
        notificationManager.notify(startId, currentNotification);
        if (progress == 100) finishUpload(true, startId);
    }

    /**
     * Builds the document map, then either runs the storage chain or saves at once. Updates leave
     * uid and time out so a merge keeps the original author and post time.
     */
    private void uploadPost(String path, final String uid, String description, Uri attachment, Date timePosted, int startId, boolean isUpdate) {
        Map<String, Object> documentData = new HashMap<>();
        documentData.put(getString(R.string.description), description.trim());
        if (!isUpdate) {
            documentData.put(getString(R.string.uid), uid);
            documentData.put(getString(R.string.time), timePosted.getTime());
        }
        // For updates this name only places the storage objects, because saveDocument writes to
        // path.
        String documentName = dateFormat.format(timePosted);
        // Only a local attachment is uploaded; one beginning with https is taken as already
        // hosted, so image and thumbnail stay out of the map and, on a merge update, keep their
        // stored values.
        if (attachment != null && !attachment.toString().startsWith("https") && attachment.getPath() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and height, a quarter of the pixels, before the JPEG
            // compression.
            options.inSampleSize = 2;
            // Objects go under Posts Image/uid/documentName: the full image as a child named
            // documentName and the thumbnail in a folder named by the thumbnail string resource.
            com.google.firebase.storage.StorageReference storageReference = FirebaseStorage.getInstance()
                    .getReference().child("Posts Image").child(uid).child(documentName);
            com.google.firebase.storage.UploadTask uploadTask = storageReference.child(documentName).putFile(attachment);
            uploadTask.addOnSuccessListener(snapshot -> {
                // Each later step starts only from the previous step's success callback, so the
                // percentages arrive in order.
                updateProgress(20, startId);
                if (snapshot.getMetadata() != null && snapshot.getMetadata().getReference() != null) {
                    snapshot.getMetadata().getReference().getDownloadUrl().addOnSuccessListener(imageUri -> {
                        documentData.put(getString(R.string.image), imageUri.toString());
                        updateProgress(40, startId);
                        // Compress thumbnail
                        Bitmap bitmap = BitmapFactory.decodeFile(new File(attachment.getPath())
                                .getAbsolutePath(), options);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Quality 50 JPEG bytes are uploaded straight from memory with putBytes.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                        byte[] imageData = baos.toByteArray();
                        com.google.firebase.storage.UploadTask uploadTaskThumb = storageReference.child(getResources().getString(R.string.thumbnail))
                                .child(documentName)
                                .putBytes(imageData);
                        uploadTaskThumb.addOnSuccessListener(snapshotThumb -> {
                            updateProgress(60, startId);
                            Objects.requireNonNull(Objects.requireNonNull(snapshotThumb
                                    .getMetadata()).getReference())
                                    .getDownloadUrl().addOnSuccessListener(thumbnailURL -> {
                                        documentData.put(getString(R.string
                                                .thumbnail), thumbnailURL.toString());
                                        updateProgress(80, startId);
                                        // Only now, with both download URLs in the map, is the
                                        // document written.
                                        saveDocument(path, documentName, documentData, startId, isUpdate);
                                    }).addOnFailureListener(e -> {
                                        finishUpload(false, startId);
                                        showToast("Error : " + e.getMessage());
                                    });
                        });
                        uploadTaskThumb.addOnFailureListener(e -> {
                            finishUpload(false, startId);
                            showToast("Error : " + e.getMessage());
                        });
                    }).addOnFailureListener(e -> {
                        finishUpload(false, startId);
                        showToast("Error : " + e.getMessage());
                    });
                }
            });
            uploadTask.addOnFailureListener(e -> {
                finishUpload(false, startId);
                showToast("Error : " + e.getMessage());
            });
        } else {
            // With no attachment, explicit nulls are stored, which on a merge update clear a
            // previously stored image and thumbnail.
            if (attachment == null) {
                documentData.put(getString(R.string.image), null);
                documentData.put(getString(R.string.thumbnail), null);
            }
            saveDocument(path, documentName, documentData, startId, isUpdate);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run before startForeground because it builds currentNotification, which would
        // otherwise still be null.
        updateProgress(0, startId);
        startForeground(startId, currentNotification);
        // A collection path for new posts, or a full document path when is_update is true.
        String path = intent.getStringExtra("path");
        String uid = intent.getStringExtra("user_id");
        // description and time_posted are required; a missing extra throws NullPointerException
        // here, after the service is already in the foreground.
        String description = Objects.requireNonNull(intent.getStringExtra("description"));
        Uri attachment = intent.getParcelableExtra("attachment");
        Date timePosted = (Date) Objects.requireNonNull(intent.getSerializableExtra("time_posted"));
        boolean isUpdate = intent.getBooleanExtra("is_update", false);
        uploadPost(path, uid, description, attachment, timePosted, startId, isUpdate);
        // The service is not restarted after its process is killed, so the intent used above never
        // arrives null from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the channel and notification manager before the first onStartCommand uses them.
        updateNotificationChannel();
        if (!isNotificationEnabled())
            showToast("Please turn on the notification in the app settings.");
    }
}
