/*
 * Stand-in for the MediaStore an app targeting SDK 28 sees on a device (legacy storage): an insert
 * takes the file's path in _data with the other columns, and each entry is typed by its mime_type.
 * Robolectric's own media provider acts for a scoped-storage app, which may not write _data.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public final class LegacyMediaStore extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    /**
     * The columns inserted as the entry the URI names.
     */
    public synchronized ContentValues row(Uri uri) {
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every query gives null in this stub, while the real MediaStore returns a cursor over
        // matching entries.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
