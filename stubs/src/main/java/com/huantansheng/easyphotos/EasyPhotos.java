// Replacement for the EasyPhotos library's entry point (com.huantansheng.easyphotos, not served):
// the album is the system image picker, opened through AlbumBuilder.
package com.huantansheng.easyphotos;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.huantansheng.easyphotos.engine.ImageEngine;

public class EasyPhotos {

    /**
     * Prepares the album ahead of use. The system picker loads its own album, so there is nothing
     * to load here.
     */
    public static void preLoad(Context context) {
    }

    public static AlbumBuilder createAlbum(Fragment fragment, boolean isShowCamera, boolean isShowGif,
                                           ImageEngine imageEngine) {
        return new AlbumBuilder(fragment, isShowCamera, isShowGif, imageEngine);
    }
}
