// Replacement for the EasyPhotos library's Photo (com.huantansheng.easyphotos, not served).
package com.huantansheng.easyphotos.models.album.entity;

import android.net.Uri;

public class Photo {

    /** The picked image as the picker gave it. */
    public Uri uri;
    /** A local file holding the image. */
    public String path;

    public Photo(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
