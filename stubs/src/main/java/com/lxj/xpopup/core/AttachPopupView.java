// Replacement for com.lxj.xpopup.core.AttachPopupView (XPopup library, not served here):
// the content is placed next to the builder's atView, or at its touchPoint: below it, or above it when
// popupPosition is Top or there is more room above; kept inside the window.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.lxj.xpopup.enums.PopupPosition;

public class AttachPopupView extends BasePopupView {
    protected FrameLayout attachPopupContainer;

    public AttachPopupView(@NonNull Context context) {
        super(context);
        attachPopupContainer = new FrameLayout(context);
        addView(attachPopupContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    @Override
    protected ViewGroup getPopupContentParent() {
        return attachPopupContainer;
    }

    @Override
    public BasePopupView show() {
        // Hidden until placed, so it does not flash at the corner.
        attachPopupContainer.setVisibility(View.INVISIBLE);
        return super.show();
    }

    @Override
    protected void onFrameLaidOut(View frame) {
        int[] root = new int[2];
        getLocationOnScreen(root);
        Rect anchor = new Rect();
        if (popupInfo.atView != null) {
            int[] loc = new int[2];
            popupInfo.atView.getLocationOnScreen(loc);
            anchor.set(loc[0], loc[1], loc[0] + popupInfo.atView.getWidth(), loc[1] + popupInfo.atView.getHeight());
        } else if (popupInfo.touchPoint != null) {
            anchor.set((int) popupInfo.touchPoint.x, (int) popupInfo.touchPoint.y,
                    (int) popupInfo.touchPoint.x, (int) popupInfo.touchPoint.y);
        } else {
            // With neither atView nor touchPoint set, this stub anchors at the popup's centre;
            // XPopup instead throws an IllegalArgumentException when neither is given.
            anchor.set(getWidth() / 2, getHeight() / 2, getWidth() / 2, getHeight() / 2);
        }
        anchor.offset(-root[0], -root[1]);
        int w = frame.getMeasuredWidth();
        int h = frame.getMeasuredHeight();
        boolean above = popupInfo.popupPosition == PopupPosition.Top
                || (popupInfo.popupPosition == null && anchor.top > getHeight() - anchor.bottom && anchor.bottom + h > getHeight());
        int x;
        int y;
        if (popupInfo.popupPosition == PopupPosition.Left) {
            x = anchor.left - w;
            y = anchor.top;
        } else if (popupInfo.popupPosition == PopupPosition.Right) {
            x = anchor.right;
            y = anchor.top;
        } else {
            x = anchor.left;
            y = above ? anchor.top - h : anchor.bottom;
        }
        x = Math.max(0, Math.min(x, getWidth() - w));
        y = Math.max(0, Math.min(y, getHeight() - h));
        frame.setTranslationX(x);
        frame.setTranslationY(y);
        frame.setVisibility(View.VISIBLE);
    }
}
