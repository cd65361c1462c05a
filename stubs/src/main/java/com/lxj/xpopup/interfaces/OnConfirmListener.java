// Replacement for com.lxj.xpopup.interfaces.OnConfirmListener (XPopup library, not served here).
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
