/*
 * Shows a non-dismissable image popup. tip builds a ConfirmDialog from a URL, and its onCreate
 * loads the image with Glide into an ImageView. Tapping the single button dismisses the popup and
 * then calls this file's own MDialogCallBack, which is a separate type from the interface of the
 * same name in MDialog.
 */
package com.garvefen.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.CenterPopupView;
import com.garvefen.common.R;

/**
 * MyImgDialog：关于弹窗
 */
public class MyImgDialog {

    /**
     * 普通提示：带onClickListener
     */
    public static void tip(Context ctx, String url, final MDialogCallBack callBack) {
        // Back press and outside touch are both turned off, so the tv_ok button is the only way to
        // close this popup.
        Boolean cancelFlag = false;
        new XPopup.Builder(ctx)
                .dismissOnBackPressed(cancelFlag).dismissOnTouchOutside(cancelFlag)
                .asCustom(new ConfirmDialog(ctx, url,callBack))
                .show();
    }

    private static class ConfirmDialog extends CenterPopupView implements View.OnClickListener {
        private ImageView ivImg;
        private TextView tvGo;
        private String url;
        private MDialogCallBack callBack;

        public ConfirmDialog(Context context) {
            super(context);
        }

        public ConfirmDialog(Context ctx, String url, MDialogCallBack callBack) {
            super(ctx);
            this.url = url;
            this.callBack = callBack;
        }

        @Override
        protected int getImplLayoutId() {
            return R.layout.dialog_confirm_img;
        }

        @Override
        protected void onCreate() {
            ivImg = findViewById(R.id.iv_img);
            tvGo = findViewById(R.id.tv_ok);

            // A null or empty URL skips loading, so the image view keeps whatever its layout
            // defines.
            if (!TextUtils.isEmpty(url)) {
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // asBitmap with a SimpleTarget hands over the decoded bitmap, which is then set by
                // hand. DiskCacheStrategy.ALL caches both the downloaded source and the decoded
                // result.
                Glide.with(getContext())
                        .asBitmap()//强制Glide返回一个Bitmap对象
                        .load(url)
                        .apply(requestOptions)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                ivImg.setImageBitmap(resource);
                            }
                        });
            }

            // Only tv_ok gets a listener, so onClick fires for no other view.
            tvGo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The popup closes before the callback null check, so it dismisses even when no
            // callback was given.
            dismiss();
            if (callBack == null) return;
            int id = v.getId();
            if(id == R.id.tv_ok){
                callBack.onOk();
            }
        }
    }

    /**
     * Only onOk is called from this file.
     */
    public interface MDialogCallBack {
        void onCancel();
        void onOk();
    }
}
