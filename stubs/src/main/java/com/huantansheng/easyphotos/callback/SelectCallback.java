// Replacement for the EasyPhotos library's SelectCallback (com.huantansheng.easyphotos, not served).
package com.huantansheng.easyphotos.callback;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

public abstract class SelectCallback {

    /** The picked photos; isOriginal is whether the original (uncompressed) image was asked for. */
    public abstract void onResult(ArrayList<Photo> photos, boolean isOriginal);

    public abstract void onCancel();
}
