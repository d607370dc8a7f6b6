package com.miviren.live.football.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system media provider (authority {@code media}): records keep their columns in memory and
 * their bytes in a file each. Robolectric installs its FakeMediaProvider for {@code media} by itself, but that
 * one opens an SQLite database on first use, and neither of Robolectric's SQLite libraries (the pinned
 * nativeruntime-dist-compat 1.0.19, sqlite4java) ships for Arm Linux.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Uri, ContentValues> records = new HashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri item = ContentUris.withAppendedId(uri, ++lastId);
        records.put(item, new ContentValues(values));
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!records.containsKey(uri)) return 0;
        records.get(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (records.remove(uri) == null) return 0;
        file(uri).delete();
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!records.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return records.containsKey(uri) ? records.get(uri).getAsString("mime_type") : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }
}
