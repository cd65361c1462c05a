/*
 * Shows a pending pause request for one matter and lets the user agree to it or refuse it. The ids
 * and the request text come from the argument bundle built by newInstance. initView reads them
 * back, fills the reason label and wires the two buttons. Refusing opens MatterOperateFragment
 * with code 105. Agreeing calls TaskBoardViewModel.updateMatterTask with code 106, and initData
 * watches that call's status to show or hide the loading popup or to toast an error. On success,
 * workOrderId is posted on the WorkOrderMatterSchedule bus key, and the onCreate observer turns
 * that post into closing this screen.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.adapter.ScheduleAdapter
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel

/**
 * 处理事项暂停申请
 */
class HandlerMatterApplyFragment :
    BaseTitleBarFragment() {

    var matterId = -1
    var noteType = -1
    var noteContent = ""
    var matterTaskNoteId = -1
    var workOrderId = -1
    lateinit var mViewModel: TaskBoardViewModel
    lateinit var mAdapter: ScheduleAdapter
    var mSendEnable = false
    lateinit var loadingDialog: LoadingPopupView

    companion object {
        fun newInstance(
            workOrderId: Int,
            matterId: Int,
            noteType: Int,
            noteContent: String,
            matterTaskNoteId: Int
        ): HandlerMatterApplyFragment =
            HandlerMatterApplyFragment().apply {
                arguments =
                    bundleOf(
                        Pair("workOrderId", workOrderId),
                        Pair("matterId", matterId),
                        Pair("noteType", noteType),
                        Pair("noteContent", noteContent),
                        Pair("matterTaskNoteId", matterTaskNoteId)
                    )
            }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        // getInt without a default returns 0 for a missing key, so only a null bundle yields -1
        // for this value and the next two; workOrderId below passes -1 as its default and so gets
        // -1 in both cases.
        matterId = arguments?.getInt("matterId") ?: -1
        noteType = arguments?.getInt("noteType") ?: -1
        noteContent = arguments?.getString("noteContent") ?: ""
        matterTaskNoteId = arguments?.getInt("matterTaskNoteId") ?: -1
        workOrderId = arguments?.getInt("workOrderId", -1) ?: -1
        titleBar().setTitle("申请暂停")
        requireView().findViewById<TextView>(R.id.etTaskContent).text = noteContent
        requireView().findViewById<TextView>(R.id.tvTaskTitle).text = "申请暂停原因"
        requireView().findViewById<TextView>(R.id.tvTaskTitle)
            .sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)

        requireView().findViewById<View>(R.id.btnRefuse).click2 {
            startFragment(
                MatterOperateFragment.newInstance(
                    workOrderId,
                    matterId,
                    105,
                    matterTaskNoteId
                )
            )
        }
        // mViewModel is only assigned in initData, so this click works only once initData has run.
        // The second argument is passed as a fixed 0, and the result comes back through
        // upDateMatterTaskLiveData.
        requireView().findViewById<View>(R.id.btnAgree).click2 {
            mViewModel.updateMatterTask(matterId, 0, 106, matterTaskNoteId = matterTaskNoteId)
        }
        // The popup is built once per view, and touches outside it can't close it, so only the
        // observer's ERROR or SUCCESS branch dismisses it.
        loadingDialog = XPopup.Builder(requireContext())
            .dismissOnTouchOutside(false)
            .asLoading("正在提交")
    }

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)

        // The observer is tied to viewLifecycleOwner, so updates stop when the view is destroyed;
        // the loading popup it shows and hides is the one created in initView.
        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.ERROR -> {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                    loadingDialog.dismiss()
                }
                Status.LOADING -> {
                    loadingDialog.show()
                }
                Status.SUCCESS -> {
                    loadingDialog.dismiss()
                    // This fragment's own bus observer also hears this post and backs out of the
                    // screen; other listeners on the key receive workOrderId as the payload.
                    LiveEventBus.get<Any>("WorkOrderMatterSchedule").post(workOrderId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any post on this key, from this screen or another, pops back. The observer is added once
        // and follows this fragment's lifecycle, so it still hears MatterOperateFragment on top of
        // it and ends when this fragment is destroyed.
        LiveEventBus.get<Any>("WorkOrderMatterSchedule").observe(this) {
            onBackPressed()
        }
    }

    override fun getBodyView(): Int =
        R.layout.fragment_apply_finish_task
}
