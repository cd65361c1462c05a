// Replacement for com.lxj.xpopup.impl.ConfirmPopupView (XPopup library, not served here):
// a centred title, message and cancel/confirm buttons. Either button dismisses the popup, then calls its
// listener. With a bindLayoutId, that layout is used; its views are found by the id names tv_title,
// tv_content, tv_cancel and tv_confirm (any of them may be absent).
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.util.XPopupUtils;

public class ConfirmPopupView extends CenterPopupView {
    private final int bindLayoutId;
    private CharSequence title;
    private CharSequence content;
    private CharSequence cancelText;
    private CharSequence confirmText;
    private OnConfirmListener confirmListener;
    private OnCancelListener cancelListener;
    public boolean isHideCancel = false;
    protected TextView tv_title;
    protected TextView tv_content;
    protected TextView tv_cancel;
    protected TextView tv_confirm;

    public ConfirmPopupView(@NonNull Context context, int bindLayoutId) {
        super(context);
        this.bindLayoutId = bindLayoutId;
    }

    @Override
    protected int getImplLayoutId() {
        return bindLayoutId;
    }

    public void setTitleContent(CharSequence title, CharSequence content) {
        this.title = title;
        this.content = content;
    }

    public void setCancelText(CharSequence cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfirmText(CharSequence confirmText) {
        this.confirmText = confirmText;
    }

    public void setListener(OnConfirmListener confirmListener, OnCancelListener cancelListener) {
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        if (bindLayoutId == 0) {
            buildDefaultViews();
        } else {
            tv_title = findByName("tv_title");
            tv_content = findByName("tv_content");
            tv_cancel = findByName("tv_cancel");
            tv_confirm = findByName("tv_confirm");
        }
        if (tv_title != null) {
            tv_title.setText(title);
            tv_title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        if (tv_content != null) tv_content.setText(content);
        if (tv_cancel != null) {
            if (!TextUtils.isEmpty(cancelText)) tv_cancel.setText(cancelText);
            tv_cancel.setVisibility(isHideCancel ? View.GONE : View.VISIBLE);
            // This stub dismisses before calling onCancel; XPopup calls onCancel first and
            // dismisses after it.
            tv_cancel.setOnClickListener(v -> dismissWith(() -> {
                if (cancelListener != null) cancelListener.onCancel();
            }));
        }
        if (tv_confirm != null) {
            if (!TextUtils.isEmpty(confirmText)) tv_confirm.setText(confirmText);
            // This stub always dismisses, and does so before calling onConfirm; XPopup calls
            // onConfirm first and then dismisses only when autoDismiss is set.
            tv_confirm.setOnClickListener(v -> dismissWith(() -> {
                if (confirmListener != null) confirmListener.onConfirm();
            }));
        }
    }

    private TextView findByName(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id == 0 ? null : findViewById(id);
    }

    private void buildDefaultViews() {
        Context context = getContext();
        boolean dark = popupInfo.isDarkTheme;
        int pad = PopupViews.dp(context, 16);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackground(PopupViews.background(context, dark, 10));
        column.setPadding(pad, pad, pad, 0);
        tv_title = PopupViews.text(context, null, 17, dark ? Color.WHITE : Color.BLACK);
        column.addView(tv_title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tv_content = PopupViews.text(context, null, 15, dark ? Color.WHITE : Color.parseColor("#444444"));
        tv_content.setPadding(0, pad / 2, 0, pad);
        column.addView(tv_content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        tv_cancel = PopupViews.text(context, "取消", 15, dark ? Color.LTGRAY : Color.parseColor("#666666"));
        tv_confirm = PopupViews.text(context, "确定", 15, XPopup.getPrimaryColor());
        tv_cancel.setPadding(0, pad, 0, pad);
        tv_confirm.setPadding(0, pad, 0, pad);
        buttons.addView(tv_cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(tv_confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        column.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        centerPopupContainer.addView(column, new ViewGroup.LayoutParams(
                (int) (XPopupUtils.getWindowWidth(context) * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
