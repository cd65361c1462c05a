/*
 * Shows a centered popup with the caller's title and body text and one confirm button that only
 * closes it; the width comes from the screen's shorter side.
 */
package com.garvefen.roommeet.call.dialog

import android.content.Context
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.lxj.xpopup.core.CenterPopupView
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.util.DensityUtil
import com.garvefen.roommeet.R

class NoticeDialog : CenterPopupView {

    var tit: String

    var cont: String

    constructor(context: Context, tit: String, cont: String) : super(context){
        this.tit = tit
        this.cont = cont
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_room_notice
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.title).text = tit
        findViewById<TextView>(R.id.content).text = cont
        findViewById<ShapeTextView>(R.id.tvConfirm).setOnClickListener {
            dismiss()
        }
    }

    override fun getPopupWidth(): Int {
        // The shorter screen edge keeps the width the same in portrait and landscape, e.g. a
        // 1080x2340 px screen at density 3 gives 1080 - 288 = 792 px.
        return ScreenUtils.getScreenWidth().coerceAtMost(ScreenUtils.getScreenHeight()) - DensityUtil.dip2px(context,96f)
    }

}
