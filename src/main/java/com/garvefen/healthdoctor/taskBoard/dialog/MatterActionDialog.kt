/*
 * Bottom sheet with push, delete and cancel buttons: push and delete call the caller's
 * OnBtnClickListener and then close the sheet, while cancel only closes it.
 */
package com.garvefen.healthdoctor.taskBoard.dialog

import android.content.Context
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.healthdoctor.R
import kotlinx.android.synthetic.main.dialog_matter_action.*

class MatterActionDialog(mContext: Context, var listener:OnBtnClickListener) : BottomPopupView(mContext) {


    override fun getImplLayoutId() = R.layout.dialog_matter_action

    override fun onCreate() {
        super.onCreate()

        btnPush.click2 {

            // The listener runs before dismiss, so its callback fires while the popup is still
            // showing.
            listener.push()
            dismiss()
        }

        btnDelete.click2 {
            listener.delete()

            dismiss()

        }

        btnCancel.click2 {

            dismiss()
        }

    }


    interface OnBtnClickListener {

        fun push()

        fun delete()
    }
}
