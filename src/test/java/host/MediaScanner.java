package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Host side: the phone's media store, as far as the system's camera hand-over uses it. From Android 11 the
 * system turns the file:// EXTRA_OUTPUT of an app that targets an older SDK into a media URI with
 * MediaStore.scanFile (Intent.maybeConvertFileToContentUri), and the camera writes through that URI into
 * the app's file. Robolectric has no media provider; this one scans a file into such a URI and tells which
 * file a URI stands for (a ParcelFileDescriptor needs java.io opened to Robolectric, which this JVM is not).
 */
public class MediaScanner extends ContentProvider {

    private final List<String> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            files.add(arg);
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size()));
        }
        return out;
    }

    /** The file a URI this store gave stands for. */
    public synchronized File file(Uri uri) {
        return new File(files.get((int) ContentUris.parseId(uri) - 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
