/*
 * Keeps audio rows in an in-memory SQLite table and answers queries only for paths under
 * /external/audio/media.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's media library (the MediaStore provider), which Robolectric does not
 * hold. Register it under MediaStore.AUTHORITY; it keeps the audio rows inserted into it, as a
 * phone's media scanner would, answers queries on them and opens their files.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
                + " track INTEGER, duration INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1)");
        return true;
    }

    /** The row id of a single-row uri, or null for the whole table. */
    private static String rowSelection(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (id == null || !id.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(id);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath() == null || !uri.getPath().startsWith("/external/audio/media")) {
            return null;
        }
        Cursor cursor = db.query("audio", projection, rowSelection(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri is ignored; every row goes to the audio table.
        long id = db.insert("audio", null, values);
        changed();
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("audio", values, rowSelection(uri, selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("audio", rowSelection(uri, selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The real provider returns MIME types for media uris; this always gives null.
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }
}
