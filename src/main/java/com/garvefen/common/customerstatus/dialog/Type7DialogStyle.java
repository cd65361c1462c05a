/*
 * Shows a centered confirmation popup with an optional header image, icon, title, message, up to
 * two buttons and a flowing list of text items, one per cardInfos string. Constructor arguments
 * are stored and applied in onCreate, after the layout is inflated, and each view whose text is
 * null or empty is hidden. A button click dismisses the popup unless showClose is true, then calls
 * onLeft or onOk on the MDialog callback. After dismissal completes, an optional
 * ExecuteStatusCallBack is told to post its next task.
 */
package com.garvefen.common.customerstatus.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.util.XPopupUtils;
import com.qmuiteam.qmui.layout.QMUIRelativeLayout;
import com.qmuiteam.qmui.widget.QMUIFloatLayout;
import com.garvefen.common.App;
import com.garvefen.common.R;
import com.garvefen.common.customerstatus.ExecuteStatusCallBack;
import com.garvefen.common.util.AppUtils;
import com.garvefen.common.util.MDialog;
import com.garvefen.common.util.TextViewUtils;
import com.garvefen.common.widget.background.CxydRoundBackground;
import com.garvefen.common.widget.background.GradientColor;

import java.util.ArrayList;
import java.util.List;

public class Type7DialogStyle extends CenterPopupView implements View.OnClickListener {
    private QMUIFloatLayout floatLayout;
    /**
     * Starts as an empty list, so the one-argument constructor shows no cards; the full
     * constructor replaces it with the caller's list.
     */
    private List<String> cardInfos = new ArrayList<>();
    private TextView tvTitle, tvContent, tvChildContent, tvLeftBtn, tvRightBtn;
    private boolean showClose = false;
    private String title, msg, leftTxt, rightTxt;
    private MDialog.MDialogCallBack callBack;
    private int topViewId;
    private int topIconId;

    /**
     * Stays null unless a caller sets it; it is only consulted once the popup has been dismissed.
     */
    private ExecuteStatusCallBack executeStatusCallBack = null;

    public void setExecuteStatusCallBack(ExecuteStatusCallBack executeStatusCallBack) {
        this.executeStatusCallBack = executeStatusCallBack;
    }

    /**
     * Only stores values; binding waits for onCreate. An id of 0 or less for topViewId or
     * topIconId means no image is applied.
     */
    public Type7DialogStyle(Context ctx, String title, String msg, String leftTxt, String rightTxt, List<String> cardInfos, boolean showClose, int topViewId, int topIconId, MDialog.MDialogCallBack callBack) {
        super(ctx);
        this.title = title;
        this.msg = msg;
        this.leftTxt = leftTxt;
        this.rightTxt = rightTxt;
        this.callBack = callBack;
        this.showClose = showClose;
        this.cardInfos = cardInfos;
        this.topIconId = topIconId;
        this.topViewId = topViewId;
    }

    /**
     * Every text stays null and both ids 0, so the title, message, buttons, icon and card list all
     * end up hidden.
     */
    public Type7DialogStyle(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        // Each view id looked up in onCreate has to exist in this layout.
        return R.layout.dialog_confirm_type7;
    }

    @Override
    protected void onCreate() {
        QMUIRelativeLayout dialogBody = findViewById(R.id.dialog_body);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvChildContent = findViewById(R.id.tv_child_content);
        tvLeftBtn = findViewById(R.id.tv_cancel);
        tvRightBtn = findViewById(R.id.tv_ok);
        floatLayout = findViewById(R.id.float_card_service);
        // Gives the body a gradient from color_d8e6ff to white at angle 270.
        CxydRoundBackground.Companion.with(getContext()).gradient(GradientColor.Builder.Companion.with(getContext(), -1)
                .startColor(R.color.color_d8e6ff)
                .endColor(R.color.white)
                .angle(270)
                .build()).into(dialogBody);

        ImageView dialog_top_view = findViewById(R.id.dialog_top_view);
        ImageView dialog_for_view = findViewById(R.id.dialog_for_view);

        // Without a header image id, whatever image the layout defines is kept.
        if (topViewId > 0) {
            dialog_top_view.setImageDrawable(getResources().getDrawable(topViewId));
        }
        // The title's top padding is 4dp when an icon is shown and 24dp when it is hidden.
        if (topIconId > 0) {
            tvTitle.setPadding(0, SizeUtils.dp2px(4), 0, 0);
            dialog_for_view.setVisibility(View.VISIBLE);
            dialog_for_view.setImageDrawable(getResources().getDrawable(topIconId));
        } else {
            tvTitle.setPadding(0, SizeUtils.dp2px(24), 0, 0);
            dialog_for_view.setVisibility(View.GONE);
        }
        // Each string becomes its own 16sp TextView in #5C616F, added in list order, so three
        // strings give three items in the float layout. An empty list hides the layout entirely.
        if (cardInfos.size() > 0) {
            floatLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < cardInfos.size(); i++) {
                TextView textView = new TextView(getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setTextColor(Color.parseColor("#5C616F"));
                textView.setText(cardInfos.get(i));
                floatLayout.addView(textView);
            }
        } else {
            floatLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(msg)) {
            tvContent.setVisibility(View.VISIBLE);
            // Messages that look like HTML get clickable links
            if (msg.contains("<") && msg.contains("/") && msg.contains(">")) {
                // For example, "<a href='x'>open</a>" contains "<", "/" and ">" and becomes HTML
                // whose links go to AppUtils.goType, while "a > b" lacks "<" and is shown as plain
                // text. The movement method is needed for link taps to register.
                tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                tvContent.setText(TextViewUtils.getClickableHtml(msg, r -> {
                    AppUtils.goType(getContext(), r);
                }));
            } else {
                tvContent.setText(msg);
            }
        } else {
            tvContent.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(leftTxt)) {
            tvLeftBtn.setVisibility(View.VISIBLE);
            tvLeftBtn.setText(leftTxt);
        } else {
            tvLeftBtn.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(rightTxt)) {
            tvRightBtn.setVisibility(View.VISIBLE);
            tvRightBtn.setText(rightTxt);
            // When only the right button is visible, it gets an 80dp top margin; this relies on
            // the button's parent being a RelativeLayout.
            if (tvLeftBtn.getVisibility() == View.GONE) {
                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) tvRightBtn.getLayoutParams());
                layoutParams.topMargin = SizeUtils.dp2px(80);
                tvRightBtn.setLayoutParams(layoutParams);
            }
        } else {
            tvRightBtn.setVisibility(View.GONE);
        }
        tvLeftBtn.setOnClickListener(this);
        tvRightBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The popup is dismissed before the callback fires, unless showClose keeps it open. A
        // missing callback still lets the dismissal proceed.
        if (!showClose)
            dismiss();
        if (callBack == null) return;
        int i = v.getId();
        // Dispatch is by view id, so a click from any other view does nothing beyond the
        // dismissal.
        if (i == R.id.tv_cancel) {
            callBack.onLeft();
        } else if (i == R.id.tv_ok) {
            callBack.onOk();
        }
    }

    @Override
    protected int getMaxWidth() {
        // Lets the popup reach the full screen width, read from the app context.
        return XPopupUtils.getScreenWidth(App.context);
    }

    @Override
    protected void doAfterDismiss() {
        // The library's dismiss work finishes first, so the next status task begins only after
        // this popup is fully gone.
        super.doAfterDismiss();
        if (executeStatusCallBack != null) {
            executeStatusCallBack.postNextTask();
        }
    }


}
