/*
 * Shows a bottom sheet with two share buttons and forwards taps to the ShareCallBack given at
 * construction. Each button dismisses the popup first and then calls onWX or onPYQ.
 */
package com.garvefen.common.widget

import android.content.Context
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import kotlinx.android.synthetic.main.popup_share_wx.view.*

class SharePop(
    context: Context,
    shareCallBack: ShareCallBack
) : BottomPopupView(context){

    var shareCallBack: ShareCallBack = shareCallBack

    override fun getImplLayoutId(): Int {
        return R.layout.popup_share_wx
    }

    override fun onCreate() {
        super.onCreate()
        iv_share_wx.click {
            dismiss()
            shareCallBack.onWX()
        }
        iv_share_pyq.click {
            dismiss()
            shareCallBack.onPYQ()
        }
    }

    interface ShareCallBack{
        fun onWX()
        fun onPYQ()
    }
}
