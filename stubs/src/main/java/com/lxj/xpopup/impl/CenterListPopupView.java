// Replacement for com.lxj.xpopup.impl.CenterListPopupView (XPopup library, not served here):
// a centred list of choices; a tap dismisses it, then gives the listener the chosen position and text.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.util.XPopupUtils;

public class CenterListPopupView extends CenterPopupView {
    private final CharSequence title;
    private final String[] data;
    private final OnSelectListener selectListener;

    public CenterListPopupView(@NonNull Context context, CharSequence title, String[] data, OnSelectListener selectListener) {
        super(context);
        this.title = title;
        this.data = data;
        this.selectListener = selectListener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ViewGroup list = PopupViews.list(getContext(), title, data, null, popupInfo.isDarkTheme, true,
                (position, text) -> dismissWith(() -> {
                    if (selectListener != null) selectListener.onSelect(position, text);
                }));
        list.setBackground(PopupViews.background(getContext(), popupInfo.isDarkTheme, 10));
        centerPopupContainer.addView(list, new ViewGroup.LayoutParams(
                (int) (XPopupUtils.getWindowWidth(getContext()) * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
