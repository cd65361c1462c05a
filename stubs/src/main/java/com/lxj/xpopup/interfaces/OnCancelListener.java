// Replacement for com.lxj.xpopup.interfaces.OnCancelListener (XPopup library, not served here).
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
