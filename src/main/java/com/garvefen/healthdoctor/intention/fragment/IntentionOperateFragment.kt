/*
 * Screen for entering, or only viewing, the negotiated termination reason for a work order.
 * initView reads the arguments set by newInstance. A non-empty rejectReason makes the text
 * read-only and hides the submit button. Otherwise typing keeps noteContent and mSendEnable
 * current. Submitting calls updateMatterTask, and the LiveData observed in initData shows a
 * loading popup, posts the work order id on the IntentionSchedule bus on success, or shows a
 * mapped error message on failure.
 */
package com.garvefen.healthdoctor.intention.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.utils.checkLength
import kotlinx.android.synthetic.main.fragment_summary.*

class IntentionOperateFragment : BaseTitleBarFragment() {
    // Assigned in initData and used by the submit click handler.
    lateinit var mViewModel: TaskBoardViewModel
    override fun getBodyView(): Int = R.layout.fragment_summary

    // Built only when rejectReason is empty, the only case where the submit button is shown.
    lateinit var loadingDialog: LoadingPopupView
    // True only when the trimmed text is non-empty, and it gates submission.
    var mSendEnable = false

    // A value of 3 switches the input hint.
    var noteType = -1
    var noteContent = ""
    var workOrderId = -1

    var rejectReason = ""

    override fun initView(rootView: View) {
        super.initView(rootView)
        // Bundle.getInt returns 0 for a missing key, so -1 results only when there are no
        // arguments at all.
        noteType = arguments?.getInt("noteType") ?: -1
        workOrderId = arguments?.getInt("workOrderId", -1) ?: -1
        rejectReason = this.arguments?.getString("rejectReason") ?: ""

        if (noteType == 3) {
            etTaskContent.hint = "请输入协商终止原因"
        }
        tvTaskTitle.sizeDrawable(SizeUtils.dp2px(8F), R.drawable.icon_red_point)
        etTaskContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val trim: String = editable.toString().trim()
                // Whitespace-only input such as three spaces leaves sending disabled.
                mSendEnable = !TextUtils.isEmpty(trim)
                // Stores the untrimmed text, so input like " a " is sent with its spaces.
                noteContent = editable.toString()
                editable?.checkLength()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // A non-empty reason means view mode: the saved reason is shown and cannot be edited.
        if (rejectReason.isNotEmpty()) {
            btnPush.gone()
            titleBar().setTitle("查看协商终止原因")
            tvTaskTitle.text = "协商终止原因"
            // Both focus flags must be false to block focus by key and by touch.
            etTaskContent.isFocusable = false
            etTaskContent.isFocusableInTouchMode = false
            etTaskContent.setText(rejectReason)
        } else {
            titleBar().setTitle("协商终止")
            tvTaskTitle.text = "协商终止"
            etTaskContent.isFocusable = true
            etTaskContent.isFocusableInTouchMode = true
            btnPush.visible()
            btnPush.setText("确认")
            btnPush.click2 {
                if (mSendEnable) {
                    // The second argument is always 3, whatever noteType is.
                    mViewModel.updateMatterTask(workOrderId, 3, noteType, noteContent)
                } else {
                    ToastUtils.showShort("提交内容不能为空")
                }
            }


            // Outside touches do not close the popup, so it stays up until the observer dismisses
            // it.
            loadingDialog = XPopup.Builder(requireContext()).dismissOnTouchOutside(false)
                    .asLoading("正在提交")
        }

    }

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed.
        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.LOADING -> {
                    loadingDialog.show()
                }

                Status.SUCCESS -> {
                    loadingDialog.dismiss()
                    // Posts the id so listeners on this channel can refresh, then leaves the
                    // screen.
                    LiveEventBus.get<Any>("IntentionSchedule").post(workOrderId)
                    onBackPressed()
                }

                Status.ERROR -> {
                    // The message is looked up in errorMsg by the returned error code.
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                    loadingDialog.dismiss()
                }
            }

        })
    }

    companion object {
        /**
         * Leaving rejectReason at its empty default opens the screen in edit mode.
         */
        fun newInstance(workOrderId: Int, noteType: Int, rejectReason: String = ""): IntentionOperateFragment {
            val bundle = Bundle()
            bundle.putInt("workOrderId", workOrderId)
            bundle.putInt("noteType", noteType)
            bundle.putString("rejectReason",rejectReason)
            val fragment = IntentionOperateFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
