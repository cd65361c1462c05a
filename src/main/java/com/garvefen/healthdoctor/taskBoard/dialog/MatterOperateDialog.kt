/*
 * Bottom sheet that shows the given title and builds one centred text row for each OperateItemBean
 * in list; tapping a row passes that item's noteType to the listener and closes the sheet.
 */
package com.garvefen.healthdoctor.taskBoard.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.OperateItemBean
import kotlinx.android.synthetic.main.dialog_matter_operate.*

class MatterOperateDialog(mContext: Context, var title:String, var list: List<OperateItemBean>, var listener: OnItemClickListener) : BottomPopupView(mContext) {

    override fun getImplLayoutId() = R.layout.dialog_matter_operate



    override fun onCreate() {
        super.onCreate()

        dialogTitle.text = title
        // Rows are added in list order, and an empty list leaves only the title and the cancel
        // button.
        list.forEach { operate ->

            val textView = TextView(context)
            // Rows fill the container's width, so the full width is tappable, and their height
            // wraps the padded text.
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT )

            textView.gravity = Gravity.CENTER_HORIZONTAL
            textView.setPadding(0, SizeUtils.dp2px(18f), 0, SizeUtils.dp2px(18f))
            textView.text = operate.operateName
            textView.setTextColor(Color.parseColor("#333333"))
            dynamicBody.addView(textView, params)
            textView.click2 {
                // Only noteType is passed back to the caller, while operateName is used just as
                // display text.
                listener.action(operate.noteType)
                dismiss()
            }

        }


        btnCancel.click2 {

            dismiss()
        }

    }


    interface OnItemClickListener {

        fun action(noteType: Int)

    }
}
