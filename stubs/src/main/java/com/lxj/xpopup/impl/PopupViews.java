// Part of the replacement for the XPopup library (not served here): plain views for the built-in popups.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lxj.xpopup.interfaces.OnSelectListener;

final class PopupViews {
    private PopupViews() {
    }

    static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    static GradientDrawable background(Context context, boolean dark, float radiusDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(dark ? Color.parseColor("#333333") : Color.WHITE);
        bg.setCornerRadius(dp(context, radiusDp));
        return bg;
    }

    static TextView text(Context context, CharSequence text, float sp, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /**
     * A column: an optional title, then one row per item (with an icon when iconIds has one); a tap on a
     * row calls onRowClick with its position and text.
     */
    static ViewGroup list(Context context, CharSequence title, String[] data, int[] iconIds, boolean dark,
                          boolean centerText, OnSelectListener onRowClick) {
        int textColor = dark ? Color.WHITE : Color.parseColor("#222222");
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(title)) {
            TextView tv = text(context, title, 16, dark ? Color.WHITE : Color.BLACK);
            tv.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 10));
            column.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < data.length; i++) {
            final int position = i;
            final String item = data[i];
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL | (centerText ? Gravity.CENTER_HORIZONTAL : Gravity.START));
            row.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
            if (iconIds != null && i < iconIds.length) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(iconIds[i]);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18));
                lp.rightMargin = dp(context, 8);
                row.addView(icon, lp);
            }
            TextView tv = text(context, item, 15, textColor);
            row.addView(tv);
            row.setOnClickListener(v -> onRowClick.onSelect(position, item));
            rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return column;
    }
}
