// Replacement for the ImageSelector library's image list screen (com.yuyh.library.imgsel, not
// served): opens the system image picker (with the camera offered too when needCamera is set),
// copies the picked images into the app's cache and returns their paths, at most maxNum of them,
// in the extra "result" (an ArrayList<String>).
package com.yuyh.library.imgsel.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * onCreate starts the picker chooser only on first creation. onActivityResult gathers the picked
 * URIs, then a background thread saves any camera bitmap as a JPEG and copies URIs into cache
 * files until maxNum paths exist, and sets the result back on the UI thread. A refusal or missing
 * data gives RESULT_CANCELED with no extra.
 */
public class ISListActivity extends Activity {

    public static final String EXTRA_MULTI_SELECT = "imgsel_multi_select";
    public static final String EXTRA_MAX_NUM = "imgsel_max_num";
    public static final String EXTRA_NEED_CAMERA = "imgsel_need_camera";
    public static final String EXTRA_TITLE = "imgsel_title";
    private static final int CODE_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(EXTRA_MULTI_SELECT, false));
            Intent intent = Intent.createChooser(pick, getIntent().getStringExtra(EXTRA_TITLE));
            // The camera app may be started only once the CAMERA permission, which the app asks
            // for, is granted.
            if (getIntent().getBooleanExtra(EXTRA_NEED_CAMERA, false)
                    && checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            }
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
        int maxNum = getIntent().getIntExtra(EXTRA_MAX_NUM, 1);
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // The camera, with no output file given, returns its photo as a bitmap in "data".
        Object photo = data.getExtras() == null ? null : data.getExtras().get("data");
        new Thread(() -> {
            ArrayList<String> paths = new ArrayList<>();
            if (photo instanceof Bitmap) {
                String path = saveBitmap((Bitmap) photo);
                if (path != null) {
                    paths.add(path);
                }
            }
            for (Uri uri : uris) {
                // A camera photo is saved first and counts toward maxNum: with maxNum 1 and a
                // photo, no picked URI is copied.
                if (paths.size() >= maxNum) {
                    break;
                }
                String path = copyToCache(uri);
                if (path != null) {
                    paths.add(path);
                }
            }
            runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", paths));
                finish();
            });
        }).start();
    }

    private File newCacheFile() {
        File dir = new File(getCacheDir(), "imgsel");
        dir.mkdirs();
        return new File(dir, System.nanoTime() + ".jpg");
    }

    private String saveBitmap(Bitmap bitmap) {
        File file = newCacheFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String copyToCache(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = newCacheFile();
        try {
            return FileIOUtils.writeFileFromIS(file, getContentResolver().openInputStream(uri)) ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
