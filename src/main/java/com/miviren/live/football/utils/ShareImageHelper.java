/*
 * Saves a bitmap as a PNG in a Pictures subfolder named after the app and then opens the system
 * share chooser with the image and the caller's text. On Android Q and later the image goes
 * through a pending MediaStore row that is made visible once it has been written. On older
 * versions it is written straight to external storage and exposed through a FileProvider URI.
 * Failures are printed and logged to Crashlytics and are not reported back to the caller.
 */
package com.miviren.live.football.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.miviren.live.football.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Util function to help share an image and text
 * as a link.
 */
@SuppressWarnings("ALL")
public class ShareImageHelper {

    /**
     * Share image and text at the same time
     *
     * @param text   Shared text as link sharing method
     * @param widget View that user interact with to share
     * @param img    Image bitmap
     */
    public static void saveAndShareBitmap(String text, @NonNull View widget, @NonNull Bitmap img) {

        // From Q onward no file path is used, so only a MediaStore content URI is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            String folder = Environment.DIRECTORY_PICTURES + "/" +
                    widget.getContext().getString(R.string.app_name);

            Uri uri = null;
            ContentValues values = new ContentValues();
            // A random UUID name keeps repeated shares from overwriting each other.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, UUID.randomUUID().toString() + ".png");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // Marks the row as pending so other apps don't see a half-written image until the flag
            // is cleared after writing.
            values.put(MediaStore.MediaColumns.IS_PENDING, true);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);

            ContentResolver res = widget.getContext().getContentResolver();

            OutputStream out = null;
            try {
                Uri inserted = res.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                uri = inserted;

                // A null URI means the insert failed; throwing here sends control to the catch,
                // which has nothing to delete.
                if (uri != null && uri.getPath() != null) {
                    out = res.openOutputStream(uri);
                } else {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                if (out != null) {
                    //If compress returns false then throw io exception else share the uri
                    if (img.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        shareImageUri(text, uri, widget);
                    } else {
                        throw new IOException("Failed to save bitmap.");
                    }
                } else {
                    throw new IOException("Failed to get output stream.");
                }

                //Resetting the is pending state
                values.put(MediaStore.Images.Media.IS_PENDING, false);
                res.update(uri, values, null, null);

            } catch (IOException ex) {
                // Removes the row whenever the insert succeeded but a later step failed, so a
                // failed save leaves no empty entry behind; exceptions other than IOException are
                // not caught here.
                if (uri != null) {
                    res.delete(uri, null, null); //if some exception occurred and uri created before, delete that file
                }
                ex.printStackTrace();
                Crashlytics.logException(ex);
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                    }
                }
            }

        } else {

            FileOutputStream out = null;

            // Save the image to the public pictures folder
            String state = Environment.getExternalStorageState();

            File folderPath = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/" + Environment.DIRECTORY_PICTURES +
                            "/" + widget.getContext().getString(R.string.app_name));

            //if our external storage mounted then we can write anything
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
                    // mkdirs returns false both when the folder already exists and when it can't
                    // be created; in the second case opening the stream throws and the catch below
                    // handles it.
                    if (folderPath.mkdirs()) {
                        Log.d("Share Intent", "New folder is created.");
                    }
                    File newFile = new File(folderPath, UUID.randomUUID().toString() + ".png");
                    out = new FileOutputStream(newFile);
                    img.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    // Asks the media scanner to index the new file so it appears in gallery apps.
                    Intent intentImageDoc = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intentImageDoc.setData(Uri.fromFile(newFile));
                    widget.getContext().sendBroadcast(intentImageDoc);

                    // Share image file
                    shareImageUri(text, FileProvider.getUriForFile(widget.getContext(),
                            "com.miviren.live.football.provider", newFile), widget);

                } catch (Exception ex) {

                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            Crashlytics.logException(e1);
                        }
                    }

                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                } finally {
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }
                    }
                }
            }

        }
    }

    /**
     * Sends the image URI and the text, with a store link appended, through a chooser; the grant
     * flags let the receiving app open the content URI.
     */
    private static void shareImageUri(String text, @NonNull Uri img, @NonNull View widget) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/png");
        sendIntent.putExtra(Intent.EXTRA_STREAM, img);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The package name serves as the store listing id in the appended link.
        final String appName = widget.getContext().getApplicationContext().getPackageName();
        String downloadApp = "\nDownload now Live Sport Streaming By ExampleSoft Sports: " + "https://play.google.com/store/apps/details?id=" + appName;
        sendIntent.putExtra(Intent.EXTRA_TEXT, text + downloadApp);

        try {
            widget.getContext().startActivity(
                    Intent.createChooser(sendIntent, "Share it Via"));
        } catch (android.content.ActivityNotFoundException ex) {
            // Shown when no installed app can handle the share intent.
            Toast.makeText(widget.getContext(), R.string.unknown_error,
                    Toast.LENGTH_SHORT).show();
        }

    }
}
