/*
 * A bottom popup that only inflates popup_share and adds no behaviour of its own.
 */
package com.garvefen.common.widget

import android.content.Context
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.R

class SharePopup(context: Context) : BottomPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.popup_share
    }
}
