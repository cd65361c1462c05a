// Replacement for the EasyPhotos library's album builder (com.huantansheng.easyphotos, not
// served): start() adds a view-less fragment to the caller's fragment, which opens the system
// image picker, copies the picked image into the cache and calls the SelectCallback.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;
import java.util.ArrayList;

public class AlbumBuilder {

    private static final String TAG = "easyphotos_album";

    private final Fragment fragment;
    private final boolean isShowCamera;
    private final boolean isShowGif;
    private final ImageEngine imageEngine;

    /**
     * isShowCamera and imageEngine are stored but never read in this stub, which hands picking to
     * the system picker; EasyPhotos draws its own album, loading thumbnails through the engine and
     * offering a camera entry when isShowCamera is true.
     */
    AlbumBuilder(Fragment fragment, boolean isShowCamera, boolean isShowGif, ImageEngine imageEngine) {
        this.fragment = fragment;
        this.isShowCamera = isShowCamera;
        this.isShowGif = isShowGif;
        this.imageEngine = imageEngine;
    }

    public void start(SelectCallback callback) {
        AlbumFragment album = new AlbumFragment();
        album.callback = callback;
        album.showGif = isShowGif;
        fragment.getChildFragmentManager().beginTransaction().add(album, TAG).commitAllowingStateLoss();
    }

    public static class AlbumFragment extends Fragment {
        private static final int CODE_PICK = 1;
        SelectCallback callback;
        boolean showGif;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                // Recreated after the process died: the callback is gone, so there is no one to tell.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*");
            if (!showGif) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "image/bmp"});
            }
            startActivityForResult(intent, CODE_PICK);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != CODE_PICK) {
                return;
            }
            SelectCallback callback = this.callback;
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            Uri uri = data == null ? null : data.getData();
            if (resultCode != Activity.RESULT_OK || uri == null) {
                callback.onCancel();
                return;
            }
            File dir = new File(requireContext().getCacheDir(), "easyphotos");
            ContentResolver resolver = requireContext().getContentResolver();
            Handler main = new Handler(Looper.getMainLooper());
            // Copying runs off the main thread; the callback is called back on it.
            new Thread(() -> {
                String path = copy(resolver, uri, dir);
                ArrayList<Photo> photos = new ArrayList<>();
                if (path != null) {
                    photos.add(new Photo(uri, path));
                }
                // isOriginal is always false here because the system picker offers no
                // original-image choice; in EasyPhotos it follows the user's original-image
                // toggle.
                main.post(() -> callback.onResult(photos, false));
            }).start();
        }

        private static String copy(ContentResolver resolver, Uri uri, File dir) {
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            dir.mkdirs();
            File file = new File(dir, System.nanoTime() + ".jpg");
            try {
                return FileIOUtils.writeFileFromIS(file, resolver.openInputStream(uri)) ? file.getAbsolutePath() : null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
