// Replacement for the GSYVideoPlayer library's StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer,
// not served): the platform VideoView with a MediaController, under a top bar holding a back
// button and the title.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Stacks a full-size VideoView, whose MediaController is anchored to this view, under a top bar of
 * back arrow and title. setUp only records the URL and shows the title; nothing loads until
 * startAfterPrepared sets the URI, and play begins in the prepared callback. The back button gets
 * no click action here.
 */
public class StandardGSYVideoPlayer extends FrameLayout {

    private final VideoView videoView;
    private final ImageView backButton;
    private final TextView titleView;
    private String url;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        MediaController controller = new MediaController(context);
        controller.setAnchorView(this);
        videoView.setMediaController(controller);

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageView(context);
        backButton.setImageDrawable(backArrow(size));
        top.addView(backButton, new LinearLayout.LayoutParams(size, size));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(16);
        titleView.setSingleLine(true);
        top.addView(titleView);
        addView(top, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
    }

    /** A white "<" drawn in a size-by-size box. */
    private static ShapeDrawable backArrow(int size) {
        Path path = new Path();
        path.moveTo(0.6f * size, 0.3f * size);
        path.lineTo(0.4f * size, 0.5f * size);
        path.lineTo(0.6f * size, 0.7f * size);
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, size, size));
        drawable.getPaint().setColor(Color.WHITE);
        drawable.getPaint().setStyle(Paint.Style.STROKE);
        drawable.getPaint().setStrokeWidth(size / 16f);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        return drawable;
    }

    /**
     * Sets the source and the title. The platform player streams without a cache, so
     * cacheWithPlay changes nothing.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        titleView.setText(title);
        return true;
    }

    /** Loads the source given to setUp and starts playing once it is prepared. */
    public void startAfterPrepared() {
        if (url == null) {
            return;
        }
        videoView.setOnPreparedListener(mp -> videoView.start());
        videoView.setVideoURI(Uri.parse(url));
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public void release() {
        videoView.stopPlayback();
    }
}
