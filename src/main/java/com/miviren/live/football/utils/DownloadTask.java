/*
 * Runs as a started foreground service that, for each start request, downloads one image from
 * Firebase Storage into a randomly named .png in the app's external Downloads folder.
 * onStartCommand shows a progress notification under the start id, moves the service to the
 * foreground and begins the download. Progress callbacks then redraw that notification, and
 * success or failure calls showDownloadResult. That method posts a status event over EventBus,
 * replaces the progress notification with a result notification under a new time-based id, and
 * stops the service for that start id. All of these steps share one notification manager and one
 * builder, and onCreate must create the channel before any of them run.
 */
package com.miviren.live.football.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.miviren.live.football.R;
import com.miviren.live.football.models.UpdateMainActivityView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

public class DownloadTask extends Service {

    public DownloadTask() {
    }

    /**
     * This is set by createNotificationChannel, which onCreate calls, so it is ready before
     * onStartCommand posts progress.
     */
    private NotificationManager notificationManager;
    /**
     * The whole service uses this one builder. Progress and result updates change its fields in
     * place, and earlier settings remain unless overwritten, which is why the result step resets
     * progress, content info and ongoing.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Download");
    private Notification currentNotification;

    /**
     * On API 26 and up this registers the Download channel with high importance. Older versions
     * only fetch the manager.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            NotificationChannel notificationChannel = new NotificationChannel("Download",
                    "Download",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        } else notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * notificationId is the service start id. It names the progress notification, and it is later
     * passed to showDownloadResult to cancel that notification and stop the service.
     */
    private void startDownload(int notificationId, String postImage) {
        Log.i("Download Task", postImage);

        final String fileState = Environment.getExternalStorageState();
        File outputFile = null;
        File storageDir = null;

        // The app-specific Downloads directory is rebuilt from its path string.
        storageDir = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "");

        // The folder is created only when external storage is mounted. mkdirs returns false if the
        // folder already exists, so the log fires only on first creation.
        if (Environment.MEDIA_MOUNTED.equals(fileState)) {
            try {
                if (storageDir.mkdirs()) {
                    Log.i("Download Task", "New folder is created.");
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // A random UUID name means repeat downloads never overwrite each other: two taps on the
        // same image give two separate files.
        outputFile =  new File(storageDir, UUID.randomUUID().toString() + ".png");

        FileDownloadTask task = FirebaseStorage.getInstance().getReferenceFromUrl(postImage).getFile(outputFile);

        // outputFile is assigned twice, so the lambda needs this effectively final copy.
        File finalOutputFile = outputFile;
        task.addOnProgressListener(snapshot -> updateProgress(snapshot.getBytesTransferred(), snapshot.getTotalByteCount(), notificationId));

        task.addOnSuccessListener((OnSuccessListener<FileDownloadTask.TaskSnapshot>) snapshot -> {
            Log.i("Download Task", "Download Success");
            showDownloadResult(finalOutputFile, postImage,true, notificationId);
        });
        task.addOnFailureListener(e -> {
            Log.wtf("Download Task", "download:FAILURE", e);
            showDownloadResult(null, postImage, false, notificationId);
        });
    }

    /**
     * The progress bar takes int values, so byte counts above Integer.MAX_VALUE do not fit. The
     * percentage is worked out in long first: 512 of 2048 bytes gives 25, and a total of 0 shows 0
     * instead of dividing by zero.
     */
    private void updateProgress(long transferred, long total, int notificationId) {
        notificationBuilder.setProgress((int) total, (int) transferred, false);
        notificationBuilder.setContentInfo((total > 0 ? transferred * 100 / total : 0) + "%");
        notificationBuilder.setSmallIcon(R.drawable.ic_file_download);
        notificationBuilder.setCategory("progress");
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText("Downloading...");
        // The notification is ongoing and not auto-cancelled, so the user cannot swipe it away
        // while the download runs.
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);

        currentNotification = notificationBuilder.build();

        notificationManager.notify(notificationId, currentNotification);
    }

    /**
     * This is the same per-channel check as CloudMessaging but for Download. A missing channel
     * stays at IMPORTANCE_NONE and counts as disabled.
     */
    private boolean isNotificationEnabled() {
        boolean notificationStatus;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = null;
            if (notificationManager != null) {
                notificationChannel = notificationManager.getNotificationChannel("Download");
            }

            int importance = NotificationManager.IMPORTANCE_NONE;
            if (notificationChannel != null) {
                importance = notificationChannel.getImportance();
            }
            notificationStatus = importance != NotificationManager.IMPORTANCE_NONE;
        } else notificationStatus = NotificationManagerCompat.from(this).areNotificationsEnabled();
        return notificationStatus;
    }

    /**
     * id is the start id of the finished download. The result gets a new time-based id so it shows
     * up as its own notification after the progress one is cancelled.
     */
    private void showDownloadResult(File file, String link, boolean isSuccessful, int id) {

        int notificationId = (int) System.currentTimeMillis();

        // The link is attached in every case. Only on success does the intent also get a view
        // action and a content URI.
        Intent intent = new Intent().putExtra("extra_download_path", link);

        if (file != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The authority must match a FileProvider declared for this app, and the file must lie
            // under a path that provider shares, or getUriForFile throws IllegalArgumentException.
            Uri data = FileProvider.getUriForFile(this, "com.miviren.live.football.provider", file);
            intent.setDataAndType(data, "image/*");
        }

        // The request code is the new notification id, so each result keeps its own intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, 0);

        // Registering an existing channel id again leaves its settings as they are.
        createNotificationChannel();

        String message;
        String contentText;
        int resourceDrawable;
        int status;

        if (isSuccessful) {
            contentText = "Download success!";
            message = contentText;
            status =  1;
            resourceDrawable = R.drawable.ic_cloud_done;
        } else {
            contentText = "Download Failed!";
            message = contentText;
            status =  2;
            resourceDrawable = R.drawable.ic_cloud_off;
        }

        // Status is 1 for success and 2 for failure, and EventBus delivers it to every registered
        // subscriber of UpdateMainActivityView.
        EventBus.getDefault().post(new UpdateMainActivityView(status));

        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // A max and progress of 0 remove the bar from the shared builder, and setContentInfo(null)
        // clears the percentage text.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setContentInfo(null);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(resourceDrawable);
        notificationBuilder.setOngoing(false);
        currentNotification = notificationBuilder.build();
        // The order matters. First the progress notification is cancelled, then the service leaves
        // the foreground and drops its notification. The result is posted last, under the new id,
        // so it is not removed with the foreground one.
        notificationManager.cancel(id);
        stopForeground(true);
        notificationManager.notify(notificationId, currentNotification);
        // stopSelf(startId) stops the service only when id is the most recent start id, so a newer
        // download keeps it running.
        stopSelf(id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // The toast is only a warning, and downloads still go ahead.
        if (!isNotificationEnabled()) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(this,
                            "Please turn on the notification in the app settings.",
                            Toast.LENGTH_LONG).show()
            );
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A progress notification is built first because startForeground needs one ready. The
        // start id, which is never 0, is used as its notification id.
        updateProgress(0, 0, startId);
        startForeground(startId, currentNotification);
        // If the extra is missing, this throws NullPointerException, and by then the service is
        // already in the foreground.
        startDownload(startId, Objects.requireNonNull(intent.getStringExtra("extra_download_path")));
        // If the service is killed before stopSelf runs, the system restarts it and delivers the
        // same intent again.
        return START_REDELIVER_INTENT;
    }
}
