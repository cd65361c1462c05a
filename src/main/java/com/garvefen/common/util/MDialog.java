/*
 * Shows confirmation popups through XPopup. Each tip overload wraps its strings and callback in a
 * ConfirmDialog, and tipTwo uses ConfirmDialogTwo instead. XPopup inflates the layout given by
 * getImplLayoutId and then calls onCreate. onCreate hides every view whose text is empty, renders
 * HTML messages with links that route to AppUtils.goType, and wires all clicks to onClick. onClick
 * decides whether the popup dismisses and which MDialogCallBack method fires.
 */
package com.garvefen.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.util.XPopupUtils;
import com.garvefen.common.App;
import com.garvefen.common.R;

/**
 * MDialog：关于弹窗
 */
public class MDialog {

    /**
     * 普通提示：带onClickListener
     */
    public static void tip(Context ctx, String msg, String leftTxt, String rightTxt, final MDialogCallBack callBack) {
        // Shows no title. XPopup's default dismissal on back press and outside touch stays on, and
        // in that case no callback fires.
        new XPopup.Builder(ctx)
                .asCustom(new ConfirmDialog(ctx, msg, leftTxt, rightTxt, callBack))
                .show();
    }

    /**
     * Same as the message-only overload, plus a title line shown above the message.
     */
    public static void tip(Context ctx, String title, String msg, String leftTxt, String rightTxt, final MDialogCallBack callBack) {
        new XPopup.Builder(ctx)
                .asCustom(new ConfirmDialog(ctx, title, msg, leftTxt, rightTxt, callBack))
                .show();
    }

    /**
     * Adds childMsg, a secondary line shown under the main message when it is non-empty.
     */
    public static void tip(Context ctx, String title, String msg, String childMsg, String leftTxt, String rightTxt, final MDialogCallBack callBack) {
        new XPopup.Builder(ctx)
                .asCustom(new ConfirmDialog(ctx, title, msg, childMsg, leftTxt, rightTxt, callBack))
                .show();
    }

    public static void tip(Context ctx, String title, String msg, String leftTxt, String rightTxt, boolean showClose, final MDialogCallBack callBack) {
        // Turning off back-press and outside-touch dismissal means onClick is the only way to
        // close the popup. With showClose true, only the close icon dismisses it, while the left
        // and right buttons fire their callbacks and leave it open.
        Boolean cancelFlag = false;
        new XPopup.Builder(ctx)
                .dismissOnBackPressed(cancelFlag).dismissOnTouchOutside(cancelFlag)
                .asCustom(new ConfirmDialog(ctx, title, msg, leftTxt, rightTxt, showClose, callBack))
                .show();
    }

    /**
     * This overload never sets showClose, so it stays false and any button click dismisses the
     * popup before the callback fires.
     */
    public static void tipTwo(Context ctx, String msg, String leftTxt, String rightTxt, final MDialogCallBack callBack) {
        new XPopup.Builder(ctx)
                .asCustom(new ConfirmDialogTwo(ctx, msg, leftTxt, rightTxt, callBack))
                .show();
    }

    /**
     * Any string field left null by the chosen constructor behaves like an empty string in
     * onCreate, which means its view is hidden.
     */
    private static class ConfirmDialog extends CenterPopupView implements View.OnClickListener {
        private ImageView ivClose;
        private TextView tvTitle, tvContent,tvChildContent, tvLeftBtn, tvRightBtn;
        private String title,msg, leftTxt, rightTxt,childMsg;
        /**
         * Controls both the close icon's visibility and whether the text buttons dismiss the popup
         * in onClick.
         */
        private boolean showClose = false;
        private MDialogCallBack callBack;

        public ConfirmDialog(Context context) {
            super(context);
        }

        public ConfirmDialog(Context ctx, String msg, MDialogCallBack callBack) {
            super(ctx);
            this.msg = msg;
            this.callBack = callBack;
        }

        public ConfirmDialog(Context ctx, String msg, String leftTxt, String rightTxt, MDialogCallBack callBack) {
            super(ctx);
            this.msg = msg;
            this.callBack = callBack;
            this.leftTxt = leftTxt;
            this.rightTxt = rightTxt;
        }

        public ConfirmDialog(Context ctx, String title, String msg, String leftTxt, String rightTxt, MDialogCallBack callBack) {
            super(ctx);
            this.title = title;
            this.msg = msg;
            this.leftTxt = leftTxt;
            this.rightTxt = rightTxt;
            this.callBack = callBack;
        }

        public ConfirmDialog(Context ctx, String title, String msg,String childMsg, String leftTxt, String rightTxt, MDialogCallBack callBack) {
            super(ctx);
            this.title = title;
            this.msg = msg;
            this.childMsg = childMsg;
            this.leftTxt = leftTxt;
            this.rightTxt = rightTxt;
            this.callBack = callBack;
        }

        public ConfirmDialog(Context ctx, String title, String msg, String leftTxt, String rightTxt, boolean showClose, MDialogCallBack callBack) {
            super(ctx);
            this.title = title;
            this.msg = msg;
            this.leftTxt = leftTxt;
            this.rightTxt = rightTxt;
            this.callBack = callBack;
            this.showClose = showClose;
        }

        /**
         * The layout must contain iv_close, tv_title, tv_content, tv_child_content, tv_cancel and
         * tv_ok. onCreate calls methods on each one without a null check.
         */
        @Override
        protected int getImplLayoutId() {
            return R.layout.dialog_confirm;
        }

        @Override
        protected void onCreate() {
            ivClose = findViewById(R.id.iv_close);

            tvTitle = findViewById(R.id.tv_title);
            tvContent = findViewById(R.id.tv_content);
            tvChildContent = findViewById(R.id.tv_child_content);
            tvLeftBtn = findViewById(R.id.tv_cancel);
            tvRightBtn = findViewById(R.id.tv_ok);

            if (showClose) {
                ivClose.setVisibility(VISIBLE);
            } else {
                ivClose.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(title)) {
                tvTitle.setVisibility(VISIBLE);
                tvTitle.setText(title);
            } else {
                tvTitle.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(msg)) {
                tvContent.setVisibility(VISIBLE);
                // Any message containing '<', '/' and '>' anywhere is treated as HTML. Plain text
                // such as "a/b <c>" also takes this path.
                if (msg.contains("<") && msg.contains("/") && msg.contains(">")){
                    // Without LinkMovementMethod, the clickable spans would not receive taps.
                    tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                    tvContent.setText(TextViewUtils.getClickableHtml(msg, new TextViewUtils.OnUrlClickListener() {
                        @Override
                        public void onUrlClick(String url) {
                            // Each tapped link's URL goes to AppUtils.goType, which acts only on
                            // the service-phone link and ignores every other URL.
                            AppUtils.goType(getContext(),url);
                        }
                    }));
                }else {
                    tvContent.setText(msg);
                }
            } else {
                tvContent.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(childMsg)) {
                tvChildContent.setVisibility(VISIBLE);
                tvChildContent.setText(childMsg);
            } else {
                tvChildContent.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(leftTxt)) {
                tvLeftBtn.setVisibility(VISIBLE);
                tvLeftBtn.setText(leftTxt);
            } else {
                tvLeftBtn.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(rightTxt)) {
                tvRightBtn.setVisibility(VISIBLE);
                tvRightBtn.setText(rightTxt);
            } else {
                tvRightBtn.setVisibility(GONE);
            }

            // Listeners are attached even to views set to GONE, which cannot be tapped. An empty
            // label therefore also disables its button.
            ivClose.setOnClickListener(this);
            tvLeftBtn.setOnClickListener(this);
            tvRightBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With showClose false, every click dismisses. With showClose true, only the close
            // icon dismisses, so tapping tv_ok runs onOk and leaves the popup on screen.
            if (!showClose || v.getId() == R.id.iv_close) {
                dismiss();
            }
            // Dismissal runs before this null check, so a popup created without a callback still
            // closes.
            if (callBack == null) return;
            int id = v.getId();
            if(id == R.id.iv_close){
                // The icon is visible only when showClose is true; the dismiss above covers it.
                callBack.onCancel();
            } else if(id == R.id.tv_cancel){
                callBack.onLeft();
            } else if(id == R.id.tv_ok){
                callBack.onOk();
            }
        }

        /**
         * Uses the full screen width from the application context as the cap, so the layout can
         * span the whole screen.
         */
        @Override
        protected int getMaxWidth() {
            return XPopupUtils.getScreenWidth(App.context);
        }
    }

    /**
     * Differs from ConfirmDialog only in its layout and in how onClick dismisses.
     */
    private static class ConfirmDialogTwo extends CenterPopupView implements View.OnClickListener {
        private ImageView ivClose;
        private TextView tvTitle, tvContent,tvChildContent, tvLeftBtn, tvRightBtn;
        private String title,msg, leftTxt, rightTxt,childMsg;
        private boolean showClose = false;
        private MDialogCallBack callBack;

        public ConfirmDialogTwo(Context context) {
            super(context);
        }

        public ConfirmDialogTwo(Context ctx, String msg, MDialogCallBack callBack) {
            super(ctx);
            this.msg = msg;
            this.callBack = callBack;
        }

        public ConfirmDialogTwo(Context ctx, String msg, String leftTxt, String rightTxt, MDialogCallBack callBack) {
            super(ctx);
            this.msg = msg;
            this.callBack = callBack;
            this.leftTxt = leftTxt;
            this.rightTxt = rightTxt;
        }

        public ConfirmDialogTwo(Context ctx, String title, String msg, String leftTxt, String rightTxt, MDialogCallBack callBack) {
            super(ctx);
            this.title = title;
            this.msg = msg;
            this.leftTxt = leftTxt;
            this.rightTxt = rightTxt;
            this.callBack = callBack;
        }

        public ConfirmDialogTwo(Context ctx, String title, String msg,String childMsg, String leftTxt, String rightTxt, MDialogCallBack callBack) {
            super(ctx);
            this.title = title;
            this.msg = msg;
            this.childMsg = childMsg;
            this.leftTxt = leftTxt;
            this.rightTxt = rightTxt;
            this.callBack = callBack;
        }

        public ConfirmDialogTwo(Context ctx, String title, String msg, String leftTxt, String rightTxt, boolean showClose, MDialogCallBack callBack) {
            super(ctx);
            this.title = title;
            this.msg = msg;
            this.leftTxt = leftTxt;
            this.rightTxt = rightTxt;
            this.callBack = callBack;
            this.showClose = showClose;
        }

        @Override
        protected int getImplLayoutId() {
            return R.layout.dialog_confirm_two;
        }

        @Override
        protected void onCreate() {
            ivClose = findViewById(R.id.iv_close);

            tvTitle = findViewById(R.id.tv_title);
            tvContent = findViewById(R.id.tv_content);
            tvChildContent = findViewById(R.id.tv_child_content);
            tvLeftBtn = findViewById(R.id.tv_cancel);
            tvRightBtn = findViewById(R.id.tv_ok);

            if (showClose) {
                ivClose.setVisibility(VISIBLE);
            } else {
                ivClose.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(title)) {
                tvTitle.setVisibility(VISIBLE);
                tvTitle.setText(title);
            } else {
                tvTitle.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(msg)) {
                tvContent.setVisibility(VISIBLE);
                if (msg.contains("<") && msg.contains("/") && msg.contains(">")){
                    tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                    tvContent.setText(TextViewUtils.getClickableHtml(msg, new TextViewUtils.OnUrlClickListener() {
                        @Override
                        public void onUrlClick(String url) {
                            AppUtils.goType(getContext(),url);
                        }
                    }));
                }else {
                    tvContent.setText(msg);
                }
            } else {
                tvContent.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(childMsg)) {
                tvChildContent.setVisibility(VISIBLE);
                tvChildContent.setText(childMsg);
            } else {
                tvChildContent.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(leftTxt)) {
                tvLeftBtn.setVisibility(VISIBLE);
                tvLeftBtn.setText(leftTxt);
            } else {
                tvLeftBtn.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(rightTxt)) {
                tvRightBtn.setVisibility(VISIBLE);
                tvRightBtn.setText(rightTxt);
            } else {
                tvRightBtn.setVisibility(GONE);
            }

            ivClose.setOnClickListener(this);
            tvLeftBtn.setOnClickListener(this);
            tvRightBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // When showClose is true, the only dismiss call is inside the iv_close branch below.
            // That branch is reached only when callBack is non-null, so with a null callback the
            // popup stays open.
            if (!showClose) {
                dismiss();
            }
            if (callBack == null) return;
            int id = v.getId();
            if(id == R.id.iv_close){
                dismiss();
                callBack.onCancel();
            } else if(id == R.id.tv_cancel){
                callBack.onLeft();
            } else if(id == R.id.tv_ok){
                callBack.onOk();
            }
        }

        @Override
        protected int getMaxWidth() {
            return XPopupUtils.getScreenWidth(App.context);
        }
    }

    /**
     * onCancel is called from the close icon, onLeft from tv_cancel, and onOk from tv_ok.
     */
    public interface MDialogCallBack {
        void onCancel();
        void onLeft();
        void onOk();
    }
}
