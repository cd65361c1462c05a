/*
 * Turns a content or file Uri into a filesystem path string. For content Uris it queries the
 * content resolver's _data column; for any other scheme, or when the lookup fails, it returns
 * null.
 */
package com.garvefen.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.blankj.utilcode.util.LogUtils;

import java.net.URISyntaxException;

public class FileUtil {

    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        LogUtils.e("file scheme:" + uri.getScheme());
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                // If the provider has no _data column this throws, and the catch below logs it
                // before the method falls through to return null. A null cursor ends the same way,
                // and an empty cursor also yields null.
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    LogUtils.e("moveToFirst:" + column_index);
                    String path = cursor.getString(column_index);
                    LogUtils.e("moveToFirst--" + path);
                    return path;
                } else {
                    LogUtils.e("no moveToFirst");
                }
            } catch (Exception e) {
                LogUtils.e(e.toString());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already holds the path, so no query is needed.
            return uri.getPath();
        }
        return null;
    }
}
