/*
 * Stand-in for Android's media provider (MediaStore), which Robolectric does not have: a
 * ContentProvider for the "media" authority. An item inserted into a collection is a file in the
 * public directory of external storage that its RELATIVE_PATH names, named DISPLAY_NAME with the extension of its MIME type,
 * so that what the app saves through MediaStore can be read back as a file.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.Robolectric;

public class MediaProvider extends ContentProvider {
    private final Map<Long, ContentValues> items = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    public static void install() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        // The first folder of the relative path is a public directory of external storage.
        String[] path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).split("/", 2);
        File file = new File(new File(Environment.getExternalStoragePublicDirectory(path[0]), path.length > 1 ? path[1] : ""),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + "." + mime.substring(mime.indexOf('/') + 1));
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        ContentValues item = new ContentValues(values);
        item.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        long id = nextId.getAndIncrement();
        items.put(id, item);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(item.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item == null) {
            return 0;
        }
        String data = item.getAsString(MediaStore.MediaColumns.DATA);
        item.putAll(values);
        item.put(MediaStore.MediaColumns.DATA, data);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues item = items.remove(ContentUris.parseId(uri));
        return item != null && new File(item.getAsString(MediaStore.MediaColumns.DATA)).delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        long only = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : -1;
        items.forEach((id, item) -> {
            if (only < 0 || only == id) {
                cursor.addRow(new Object[]{id, item.get(columns[1]), item.get(columns[2]), item.get(columns[3]), item.get(columns[4]), item.get(columns[5])});
            }
        });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        return item == null ? null : item.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
