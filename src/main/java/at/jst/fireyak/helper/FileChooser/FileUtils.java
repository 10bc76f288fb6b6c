/*
 * Turns a picked image URI into a file path. A file URI gives its path, and a content URI gives
 * the MediaStore DATA column of its first row. Any other scheme, an empty result or a missing
 * cursor gives null.
 */
package at.jst.fireyak.helper.FileChooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Resolves the file path of an image picked from the gallery or a file manager.
 */
public class FileUtils {

    public String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    // The cursor is closed in finally, even when the first row is returned.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
