/*
 * Stand-in for the media store, which Robolectric does not serve: a ContentProvider over an
 * in-memory SQLite table of the tracks that a caller adds. It answers a query with the caller's
 * own projection, selection and sort order, so the app's filter really runs.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (title TEXT, _data TEXT, _size INTEGER, duration INTEGER, artist_key TEXT)");
        return true;
    }

    /** Adds a track of size bytes lasting durationMs. */
    public void addTrack(String title, String path, long size, long durationMs) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.DATA, path);
        v.put(MediaStore.Audio.Media.SIZE, size);
        v.put(MediaStore.Audio.Media.DURATION, durationMs);
        v.put(MediaStore.Audio.Media.ARTIST_KEY, title);
        db.insert("audio", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
