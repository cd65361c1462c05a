// Replacement for com.lxj.xpopup.enums.PopupPosition (XPopup library, not served here): where an attached popup goes.
package com.lxj.xpopup.enums;

public enum PopupPosition {
    Left, Right, Top, Bottom
}
