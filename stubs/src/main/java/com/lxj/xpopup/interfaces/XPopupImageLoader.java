// Replacement for com.lxj.xpopup.interfaces.XPopupImageLoader (XPopup library, not served here):
// loads the image viewer's picture and gives its file for saving.
package com.lxj.xpopup.interfaces;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

public interface XPopupImageLoader {
    void loadImage(int position, Object uri, ImageView imageView);

    /** Blocking: call off the main thread. */
    File getImageFile(Context context, Object uri);
}
