/*
 * Content provider that exposes one cached update APK at a single fixed URI. uri builds that
 * address from the package name plus ".updates", and file gives the cache path it is served from.
 * Every entry point first calls validate, so any other URI throws IllegalArgumentException; the
 * file is opened read-only, query reports its name and size, and insert, update and delete are
 * unsupported.
 */
package is.obrevik.mtv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves exactly one cache file, read-only. */
public final class UpdateApkProvider extends ContentProvider {
    public static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".updates/latest.apk");
    }
    public static File file(Context context) {
        return new File(new File(context.getCacheDir(), "updates"), "latest.apk");
    }
    /**
     * Exact Uri equality, so any difference in authority, path, query or fragment is rejected.
     */
    private void validate(Uri uri) {
        if (!uri(getContext()).equals(uri)) throw new IllegalArgumentException("Unknown update file");
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        validate(uri); return "application/vnd.android.package-archive";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted, so "w", "rw" and even "rt" throw; a missing file makes
        // ParcelFileDescriptor.open throw FileNotFoundException.
        validate(uri); if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        validate(uri);
        // With no projection, display name and size are returned; other requested columns are
        // present but null. SIZE is the file's current length, which File.length reports as 0 when
        // the file is missing.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = "Obrevik-mtv.apk";
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file(getContext()).length();
        }
        cursor.addRow(row);
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
