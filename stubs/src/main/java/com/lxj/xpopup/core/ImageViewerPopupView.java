// Replacement for com.lxj.xpopup.core.ImageViewerPopupView (XPopup library, not served here):
// shows one image, loaded by the given loader, over a black full window; a tap closes it.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.interfaces.XPopupImageLoader;

public class ImageViewerPopupView extends BasePopupView {
    protected ImageView srcView;
    protected Object url;
    protected XPopupImageLoader imageLoader;
    protected ImageView imageView;

    public ImageViewerPopupView(@NonNull Context context, ImageView srcView, Object url, XPopupImageLoader imageLoader) {
        super(context);
        this.srcView = srcView;
        this.url = url;
        this.imageLoader = imageLoader;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Unlike XPopup, which animates the image out from srcView's place on screen, this stub
        // only copies srcView's drawable as a placeholder until the loader fills imageView.
        if (srcView != null && srcView.getDrawable() != null) imageView.setImageDrawable(srcView.getDrawable());
        if (imageLoader != null && url != null) imageLoader.loadImage(0, url, imageView);
        imageView.setOnClickListener(v -> dismiss());
    }
}
