// Replacement for com.lxj.xpopup.impl.BottomListPopupView (XPopup library, not served here):
// a bottom sheet of choices; a tap dismisses it, then gives the listener the chosen position and text.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class BottomListPopupView extends BottomPopupView {
    private final CharSequence title;
    private final String[] data;
    private final OnSelectListener selectListener;

    public BottomListPopupView(@NonNull Context context, CharSequence title, String[] data, OnSelectListener selectListener) {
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
        list.setBackground(PopupViews.background(getContext(), popupInfo.isDarkTheme, 0));
        bottomPopupContainer.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
