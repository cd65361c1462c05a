/*
 * Attached popup that lets the user choose between two types, coded 1 by the doctor button and 2
 * by the member button. On creation it gives the button matching currentType one color and the
 * other button a second color. It then wires each button to pass its code to block and close the
 * popup.
 */
package com.garvefen.healthdoctor.intention.dailog

import android.content.Context
import android.widget.TextView
import com.lxj.xpopup.core.AttachPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.healthdoctor.R

class SelectUserTypeDialog(mContext: Context, var currentType: Int, var block: (Int) -> Unit) :
    AttachPopupView(mContext) {


    override fun getImplLayoutId(): Int {
        return R.layout.dialog_select_user
    }

    override fun onCreate() {
        super.onCreate()
        // Any value other than 1, including unexpected codes, highlights the member button.
        if (currentType == 1) {
            findViewById<TextView>(R.id.btnDoctor).setTextColor(
                resources.getColor(
                    R.color.color_1c71ae
                )
            )
            findViewById<TextView>(R.id.btnMember).setTextColor(
                resources.getColor(
                    R.color.color_242323
                )
            )

        } else {
            findViewById<TextView>(R.id.btnMember).setTextColor(
                resources.getColor(
                    R.color.color_1c71ae
                )
            )
            findViewById<TextView>(R.id.btnDoctor).setTextColor(
                resources.getColor(
                    R.color.color_242323
                )
            )

        }
        findViewById<TextView>(R.id.btnMember).click2 {
            // The callback runs before dismiss, so the caller gets the choice while the popup is
            // still open.
            block(2)
            dismiss()
        }

        findViewById<TextView>(R.id.btnDoctor).click2 {
            block(1)
            dismiss()
        }


    }

}
