// Replacement for the AndroidFilePicker library's picker screen (me.rosuh.filepicker, not
// served): opens the system document picker, copies each picked document into the app's cache,
// hands the copies' paths to FilePickerManager and returns RESULT_OK with an empty Intent.
package me.rosuh.filepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.rosuh.filepicker.config.FilePickerManager;

/**
 * Unlike the library's own screen, which lets the user browse storage folders in the app, this
 * stub uses the system document picker and reports copies of the picked documents, so
 * FilePickerManager receives cache paths rather than the files' own paths.
 */
public class FilePickerActivity extends Activity {

    public static final String EXTRA_SINGLE_CHOICE = "filepicker_single_choice";
    private static final int CODE_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !getIntent().getBooleanExtra(EXTRA_SINGLE_CHOICE, false));
            startActivityForResult(intent, CODE_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CODE_PICK) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Copying can take a while for big files, so it runs off the main thread.
        new Thread(() -> {
            List<String> paths = new ArrayList<>();
            for (Uri uri : uris) {
                String path = copyToCache(uri);
                if (path != null) {
                    paths.add(path);
                }
            }
            runOnUiThread(() -> {
                FilePickerManager.saveData(paths);
                setResult(RESULT_OK, new Intent());
                finish();
            });
        }).start();
    }

    /**
     * A file: URI passes through as its own path; any other URI is copied into a new
     * getCacheDir()/filepicker/<nanoTime> folder under its display name, or the current millis if
     * none, so same-named picks never overwrite; a failed copy drops that document.
     */
    private String copyToCache(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (name == null) {
            name = String.valueOf(System.currentTimeMillis());
        }
        File dir = new File(getCacheDir(), "filepicker/" + System.nanoTime());
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            return FileIOUtils.writeFileFromIS(file, getContentResolver().openInputStream(uri)) ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
