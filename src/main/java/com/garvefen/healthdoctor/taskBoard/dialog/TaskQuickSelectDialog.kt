/*
 * Bottom sheet that lets the user edit a QueryMatterParamsBean filter and hand it back through
 * OnBtnClickListener. onCreate wires every control, then fills the views from the current params.
 * Creator, creation date and state are written into params as soon as they are picked, while the
 * two phone fields are read only when confirm is pressed. The creator is chosen on a separate
 * screen and arrives through the "SyncTaskBindUserInfo" LiveEventBus event. Confirm passes the
 * same params object on, while reset passes a fresh one that keeps only queryType.
 */
package com.garvefen.healthdoctor.taskBoard.dialog

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryMatterParamsBean
import com.garvefen.healthdoctor.taskBoard.fragment.DoctorListFragment

class TaskQuickSelectDialog(
    mContext: Context,
    var params: QueryMatterParamsBean,
    var listener: OnBtnClickListener
) : BottomPopupView(mContext) {

    override fun getImplLayoutId(): Int = R.layout.dialog_task_quick_select

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tvMatterCreateName).click2 {
            findViewById<EditText>(R.id.etServiceName).clearFocus()
            findViewById<EditText>(R.id.etXqName).clearFocus()
            QMUIKeyboardHelper.hideKeyboard(findViewById<TextView>(R.id.tvMatterCreateName))
            // The creator is picked in DoctorListFragment on another screen, and the choice comes
            // back through the event observed at the end of onCreate rather than as a return
            // value.
            FragContainerActivity.start("顾问列表", DoctorListFragment::class.java.name)
        }

        findViewById<TextView>(R.id.tvTaskCreateTime).click2 {
            findViewById<EditText>(R.id.etServiceName).clearFocus()
            findViewById<EditText>(R.id.etXqName).clearFocus()
            QMUIKeyboardHelper.hideKeyboard(findViewById<TextView>(R.id.tvTaskCreateTime))
            XPopup.Builder(context).asCustom(TimePickerDialog(context, object :
                TimePickerDialog.OnTimeSelectListener {
                override fun selectTime(time: Long, dataString: String) {
                    // Stores the midnight timestamp that TimePickerDialog produces, while the
                    // label shows its yyyy-MM-dd string.
                    params.createStartLongTime = time
                    findViewById<TextView>(R.id.tvTaskCreateTime).text = dataString
                }

            })).show()
        }

        findViewById<TextView>(R.id.tvTaskState).click2 {
            findViewById<EditText>(R.id.etServiceName).clearFocus()
            findViewById<EditText>(R.id.etXqName).clearFocus()
            QMUIKeyboardHelper.hideKeyboard(findViewById<TextView>(R.id.tvTaskCreateTime))
            XPopup.Builder(context).asCenterList(
                "事项状态", listState
            ) { position, text ->
                params.state = position
                findViewById<TextView>(R.id.tvTaskState).text = text
            }
                .show()
        }

        findViewById<ShapeTextView>(R.id.btnConfirm).click2 {
            // Confirm restarts paging at page 1 with 10 rows and only now copies the phone fields,
            // so typed text is not kept unless the user confirms.
            params.page = 1
            params.pageSize = 10
            params.serviceCustomerPhone = findViewById<EditText>(R.id.etServiceName).text.toString()
            params.demandCustomerPhone = findViewById<EditText>(R.id.etXqName).text.toString()
            listener.confirmQuery(params)
            dismiss()
        }

        findViewById<ShapeTextView>(R.id.btnReset).click2 {
            QMUIKeyboardHelper.hideKeyboard(findViewById<ShapeTextView>(R.id.btnReset))
            // A new bean that keeps only queryType replaces params, so later picks write into it
            // and the listener receives the cleared filter.
            params = QueryMatterParamsBean(queryType = params.queryType)
            listener.resetQuery(params)
            findViewById<EditText>(R.id.etServiceName).setText("")
            findViewById<EditText>(R.id.etXqName).setText("")
            findViewById<TextView>(R.id.tvMatterCreateName).text = ""
            findViewById<TextView>(R.id.tvTaskCreateTime).text = ""
            findViewById<TextView>(R.id.tvTaskState).text = ""
            dismiss()
        }

        findViewById<EditText>(R.id.etServiceName).setText(params.serviceCustomerPhone)
        findViewById<EditText>(R.id.etXqName).setText(params.demandCustomerPhone)
        findViewById<TextView>(R.id.tvMatterCreateName).text = params.createByName
        // A null date or state leaves that label blank.
        params.createStartLongTime?.let {
            findViewById<TextView>(R.id.tvTaskCreateTime).text =
                TimeUtils.millis2String(it, "yyyy-MM-dd")
        }
        params.state?.let {
            findViewById<TextView>(R.id.tvTaskState).text = listState[it]
        }

        // 顾问列表选中后回填创建人
        LiveEventBus.get<Any>("SyncTaskBindUserInfo").observe(this) {
            // Only a dialog that is showing takes the selection, and the payload must be a
            // QueryDoctorListBean.Record or the cast throws.
            if (isShow) {
                params.createBy = (it as QueryDoctorListBean.Record).doctorId
                params.createByName = it.doctorName
                findViewById<TextView>(R.id.tvMatterCreateName).text = it.doctorName
            }
        }
    }

    val listState = arrayOf("待发布", "进行中", "完成", "终止")

    interface OnBtnClickListener {
        fun confirmQuery(query: QueryMatterParamsBean)
        fun resetQuery(params: QueryMatterParamsBean)
    }
}
