// Replacement for com.lxj.xpopup.core.PopupInfo (XPopup library, not served here): the options set on XPopup.Builder.
package com.lxj.xpopup.core;

import android.graphics.PointF;
import android.view.View;

import com.lxj.xpopup.enums.PopupPosition;

public class PopupInfo {
    public boolean dismissOnTouchOutside = true;
    public boolean dismissOnBackPressed = true;
    public boolean hasShadowBg = true;
    public boolean isViewMode = false;
    public boolean isDestroyOnDismiss = false;
    public boolean isDarkTheme = false;
    public View atView;
    public PointF touchPoint;
    public PopupPosition popupPosition;
}
