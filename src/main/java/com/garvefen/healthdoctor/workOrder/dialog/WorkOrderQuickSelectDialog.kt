/*
 * Shows a bottom popup that edits the filter fields of a WorkOrderQueryParamsBean: the person
 * field, a start date and a state. The row labels and the visible rows depend on params.queryType,
 * from 0 to 4. Each picker writes straight into the shared params object as soon as it is used.
 * Confirm hands that same object to the listener, while reset hands over a fresh bean. A doctor
 * chosen in the list screen comes back through LiveEventBus, and the end of onCreate copies any
 * existing params values back into the text views.
 */
package com.garvefen.healthdoctor.workOrder.dialog

import android.content.Context
import com.blankj.utilcode.util.TimeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.dialog.TimePickerDialog
import com.garvefen.healthdoctor.taskBoard.fragment.DoctorListFragment
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderQueryParamsBean
import kotlinx.android.synthetic.main.dialog_work_order_quick_select.view.*

class WorkOrderQuickSelectDialog(mContext: Context, var params: WorkOrderQueryParamsBean,
                                 var listener: OnBtnClickListener) :
    BottomPopupView(mContext) {
    // Reassigned in onCreate before any use. A stored state value maps to stateList[state - 1].
    var stateList: Array<String> = arrayOf("进行中", "完成", "终止")

    override fun getImplLayoutId(): Int = R.layout.dialog_work_order_quick_select

    override fun onCreate() {
        super.onCreate()
        tvMatterCreateName.click2 {
            if (params.queryType == 0) {
                // The head field stores the 0-based list position, so the first option gives 0 and
                // the second gives 1. The restore block near the end of onCreate turns head back
                // into a label.
                XPopup.Builder(context).asCenterList("意向承办人", arrayOf("无意向承办人", "有意向承办人")) { position, text ->
                    params.head = position
                    tvMatterCreateName.text = text
                }.show()
            } else {
                // No result is returned here; the chosen doctor arrives through the
                // SyncTaskBindUserInfo observer further down.
                FragContainerActivity.start("顾问列表", DoctorListFragment::class.java.name)
            }
        }
        // This must run before the state restore at the end of onCreate, which indexes this array.
        // Type 0 gets four entries and every other type gets three.
        stateList = if (params.queryType != 0) {
            arrayOf("进行中", "完成", "终止")
        } else {
            arrayOf("待处理", "已转需", "已拒绝", "暂停中")
        }
        tvTaskCreateTime.click2 {
            QMUIKeyboardHelper.hideKeyboard(tvTaskCreateTime)
            val dialog = TimePickerDialog(context, object : TimePickerDialog.OnTimeSelectListener {
                override fun selectTime(time: Long, dataString: String) {
                    // Types 0 and 4 write createStartLongTime, and types 1 to 3 write
                    // releaseStartLongTime. The restore block later reads the same field for each
                    // type. Any other queryType leaves both params and the text unchanged.
                    when (params.queryType) {
                        0 -> {
                            params.createStartLongTime = time
                            tvTaskCreateTime.text = dataString
                        }
                        1 -> {
                            params.releaseStartLongTime = time
                            tvTaskCreateTime.text = dataString
                        }
                        2 -> {
                            params.releaseStartLongTime = time
                            tvTaskCreateTime.text = dataString
                        }
                        3 -> {
                            params.releaseStartLongTime = time
                            tvTaskCreateTime.text = dataString
                        }
                        4 -> {
                            params.createStartLongTime = time
                            tvTaskCreateTime.text = dataString
                        }
                    }

                }
            })
            XPopup.Builder(context)
                .asCustom(dialog)
                .show()
        }
        // Query type 0 works on intents, the other types on demands
        when (params.queryType) {
            // Types 2 and 4 hide the state row, and types 3 and 4 hide the person row together
            // with its divider.
            0 -> {
                tvCreate.text = "意向负责人"
                tvStateKey.text = "意向状态"
                tvTimeKey.text = "意向创建日期"
            }
            1 -> {
                tvCreate.text = "需求创建人"
                tvStateKey.text = "需求状态"
                tvTimeKey.text = "需求发布日期"
            }
            2 -> {
                tvCreate.text = "需求创建人"
                tvTimeKey.text = "需求发布日期"
                dividerThr.gone()
                llState.gone()
            }
            3 -> {
                tvCreate.text = "需求创建人"
                tvStateKey.text = "需求状态"
                tvTimeKey.text = "需求发布日期"
                dividerOne.gone()
                llCreate.gone()
            }
            4 -> {
                tvCreate.text = "需求创建人"
                tvTimeKey.text = "需求创建日期"
                llCreate.gone()
                dividerOne.gone()
                dividerThr.gone()
                llState.gone()
            }
        }

        tvTaskState.click2 {
            QMUIKeyboardHelper.hideKeyboard(tvTaskCreateTime)
            val stateText =
                if (params.queryType == 0) {
                    "意向状态"
                } else {
                    "需求状态"
                }
            XPopup.Builder(context).asCenterList(stateText, stateList) { position, text ->
                params.state = position + 1
                tvTaskState.text = text
            }.show()
        }
        btnConfirm.click2 {
            // A new filter restarts paging at page 1 with 10 rows.
            params.page = 1
            params.pageSize = 10
            listener.confirmQuery(params)
            dismiss()
        }
        btnReset.click2 {
            QMUIKeyboardHelper.hideKeyboard(btnReset)

            // The code builds a new bean that keeps only queryType instead of clearing fields. It
            // does not clear the object the caller passed in, and later edits in this dialog go to
            // the new bean.
            params =
                WorkOrderQueryParamsBean(queryType = params.queryType)
            listener.resetQuery(params)
            tvMatterCreateName.text = ""
            tvTaskCreateTime.text = ""
            tvTaskState.text = ""
            dismiss()
        }
        // Doctor picked in the advisor list
        LiveEventBus.get<Any>("SyncTaskBindUserInfo").observe(this) {
            if (isShow) {
                val infoBean = it as QueryDoctorListBean.Record
                params.createBy = infoBean.doctorId
                params.workOrderCreateByName = infoBean.doctorName
                tvMatterCreateName.text = infoBean.doctorName
            }
        }
        if (params.queryType == 0) {
            // Restores an earlier head choice when the dialog reopens. A null head leaves the
            // field blank.
            tvMatterCreateName.text = if (params.head != null) {
                if (params.head == 0) {
                    "无承办人"
                } else {
                    "有承办人"
                }
            } else {
                ""
            }
        } else {
            // For queryType values other than 0, the person field shows the stored creator name.
            tvMatterCreateName.text = params.workOrderCreateByName
        }
        when (params.queryType) {
           1,
           2,
           3 -> {
                // Only a positive timestamp is shown, formatted as yyyy-MM-dd. A null or 0 value
                // leaves the field empty.
                params.releaseStartLongTime?.let {
                    if (it > 0)
                        tvTaskCreateTime.text = TimeUtils.millis2String(it, "yyyy-MM-dd")
                }
            }
            0,
            4 -> {
                params.createStartLongTime?.let {
                    if (it > 0)
                        tvTaskCreateTime.text = TimeUtils.millis2String(it, "yyyy-MM-dd")
                }
            }
        }
        // A null or 0 state shows nothing. A state of 3 under type 0 shows stateList[2].
        params.state?.let {
            if (it > 0)
                tvTaskState.text = stateList[it - 1]
        }

    }

    // confirmQuery receives the edited params after paging is reset. resetQuery receives the
    // freshly built bean.
    interface OnBtnClickListener {
        fun confirmQuery(query: WorkOrderQueryParamsBean)
        fun resetQuery(query: WorkOrderQueryParamsBean)
    }
}
