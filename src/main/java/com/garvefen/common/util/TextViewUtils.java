package com.garvefen.common.util;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * HTML text for a TextView whose links go to a listener instead of a browser.
 */
public class TextViewUtils {

    public interface OnUrlClickListener {
        void onUrlClick(String url);
    }

    /**
     * Each link of the HTML keeps its place and look, and a tap on it passes its URL to the listener.
     */
    public static CharSequence getClickableHtml(String html, OnUrlClickListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(html));
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            String url = span.getURL();
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    listener.onUrlClick(url);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
