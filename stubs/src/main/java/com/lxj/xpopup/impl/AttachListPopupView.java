// Replacement for com.lxj.xpopup.impl.AttachListPopupView (XPopup library, not served here):
// a menu next to the anchor; a tap dismisses it, then gives the listener the chosen position and text.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.AttachPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class AttachListPopupView extends AttachPopupView {
    private final String[] data;
    private final int[] iconIds;
    private final OnSelectListener selectListener;

    public AttachListPopupView(@NonNull Context context, String[] data, int[] iconIds, OnSelectListener selectListener) {
        super(context);
        this.data = data;
        this.iconIds = iconIds;
        this.selectListener = selectListener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ViewGroup list = PopupViews.list(getContext(), null, data, iconIds, popupInfo.isDarkTheme, false,
                (position, text) -> dismissWith(() -> {
                    if (selectListener != null) selectListener.onSelect(position, text);
                }));
        list.setBackground(PopupViews.background(getContext(), popupInfo.isDarkTheme, 6));
        attachPopupContainer.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
