package is.obrevik.mtv;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkProviderTest {
    @Test public void servesOneFileReadOnly() throws Exception {
        Robolectric.setupContentProvider(UpdateApkProvider.class, "is.obrevik.mtv.updates");
        android.content.Context context = RuntimeEnvironment.getApplication();
        File file = UpdateApkProvider.file(context);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ContentResolver resolver = context.getContentResolver();
        Uri uri = UpdateApkProvider.uri(context);
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("Obrevik-mtv.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) { assertEquals(3, in.readAllBytes().length); }
        try { resolver.openOutputStream(uri); fail("writable"); } catch (FileNotFoundException expected) {}
        try { resolver.openInputStream(Uri.parse("content://is.obrevik.mtv.updates/other.apk")); fail("other file"); } catch (Exception expected) {}
    }
}
