/*
 * Shows a bottom sheet that builds one tappable row per operation item when it is created, and
 * reports the chosen item's noteType to a listener supplied by the caller. The title and divider
 * are shown or hidden together depending on whether the title string is empty. Rows are appended
 * to the dynamicBody container in list order. Tapping a row or the cancel button dismisses the
 * sheet, and a row tap calls the listener first.
 */
package com.garvefen.healthdoctor.workOrder.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.OperateItemBean

/**
 * Bottom popup listing the operations of a work order; the title row is hidden when the title is empty.
 */
class WorkOrderOperateDialog(
    mContext: Context,
    var title:String,
    var list:MutableList<OperateItemBean>,
    var  listener:OnItemClickListener
):BottomPopupView(mContext) {
    /**
     * The layout must contain the dialogTitle, divider, dynamicBody and btnCancel views, because
     * onCreate looks each of them up by id.
     */
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_matter_operate
    }

    override fun onCreate() {
        super.onCreate()
        if (title.isEmpty()) {
                findViewById<TextView>(R.id.dialogTitle).gone()
                findViewById<View>(R.id.divider).gone()
        } else {
                findViewById<TextView>(R.id.dialogTitle).visible()
                findViewById<View>(R.id.divider).visible()
                findViewById<TextView>(R.id.dialogTitle).text = title
        }
        // The list is read only here, so items added to it after creation do not get rows.
        list.forEach { bean ->
            val relativeParent = RelativeLayout(context)
            val textView = TextView(context)
            val lParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
            // Padding of 18dp above and below the text sets each row's tap height.
            textView.setPadding(0, SizeUtils.dp2px(18f), 0, SizeUtils.dp2px(18f))
            lParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            textView.gravity = Gravity.CENTER_HORIZONTAL
            // A leftIcon of -1 means no icon; any other value goes to sizeDrawable at 22dp, with a
            // 4dp gap before the text.
            if (bean.leftIcon != -1) {
                textView.sizeDrawable(SizeUtils.dp2px(22f), bean.leftIcon)
                textView.compoundDrawablePadding = SizeUtils.dp2px(4f)
            }
            textView.text = bean.operateName
            // A textColor of -1 falls back to dark grey; any other value is resolved as a color
            // resource id.
            textView.setTextColor(if (bean.textColor != -1) {
                resources.getColor(bean.textColor)
            } else {
                Color.parseColor("#333333")
            })
            relativeParent.addView(textView, lParams)
            findViewById<LinearLayout>(R.id.dynamicBody).addView(
                relativeParent,
                ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
            // The lambda captures this row's bean, so the listener gets its noteType before the
            // sheet closes.
            relativeParent.click2 {
                listener.action(bean.noteType)
                dismiss()
            }
        }
        findViewById<TextView>(R.id.btnCancel).click2 {
            dismiss()
        }

    }
    /**
     * Callers implement this to handle the noteType of the chosen operation.
     */
    interface OnItemClickListener{
        fun action(noteType:Int)
    }
}
