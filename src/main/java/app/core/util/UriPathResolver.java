package app.core.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a picked content or file Uri.
 */
public class UriPathResolver {

    /**
     * file: its path; content: the DATA column; otherwise (or when absent) null.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
