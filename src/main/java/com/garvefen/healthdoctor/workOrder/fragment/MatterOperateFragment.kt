/*
 * Shows a one-field form for a single matter operation and submits the typed note through
 * TaskBoardViewModel. initView reads the ids and noteType from the bundle built by newInstance. It
 * sets the title and hint for that noteType and tracks the typed text in noteContent and
 * mSendEnable. The confirm button sends these with updateMatterTask. initData observes the result:
 * loading shows loadingDialog, an error shows a centered toast and hides the dialog, and success
 * hides it, posts workOrderId on the WorkOrderMatterSchedule bus channel and leaves the page. The
 * button relies on mViewModel from initData, and the observer relies on loadingDialog from
 * initView.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.utils.checkLength
import kotlinx.android.synthetic.main.fragment_summary.*

class MatterOperateFragment : BaseTitleBarFragment() {

    // Built at the end of initView with touch-outside dismissal turned off. Only the status
    // observer in initData shows or dismisses it.
    lateinit var loadingDialog: LoadingPopupView

    override fun getBodyView(): Int = R.layout.fragment_summary

    // These ids are filled from arguments in initView. They stay at -1 only when the fragment has
    // no arguments bundle at all.
    var matterId = -1

    var noteType = -1

    var matterTaskNoteId = -1

    lateinit var mViewModel: TaskBoardViewModel

    // Holds the raw text exactly as typed, without trimming; only the emptiness check in the
    // watcher trims it.
    var noteContent = ""

    // Set by the text watcher. For example, "  " gives false and " a " gives true.
    var mSendEnable = false

    //工单id，提交成功后随事件发出
    var workOrderId:Int = -1


    companion object {
        /**
         * All four keys are always put, including matterTaskNoteId. Its default of -1 later turns
         * into null when the note is submitted.
         */
        fun newInstance(
            workOrderId: Int,
            matterId: Int,
            noteType: Int,
            matterTaskNoteId: Int = -1
        ): MatterOperateFragment {
            val args = Bundle().apply {
                putInt("workOrderId", workOrderId)
                putInt("matterId", matterId)
                putInt("noteType", noteType)
                putInt("matterTaskNoteId", matterTaskNoteId)
            }
            return MatterOperateFragment().apply {
                arguments = args
            }
        }
    }
   override fun initView(rootView: View) {
       super.initView(rootView)
       // newInstance always puts these keys, so the -1 fallback applies only when arguments is
       // null.
       matterId = arguments?.getInt("matterId") ?: -1
       noteType = arguments?.getInt("noteType") ?: -1
       matterTaskNoteId = arguments?.getInt("matterTaskNoteId") ?: -1

        workOrderId= arguments?.getInt("workOrderId",-1) ?: -1

       // 按操作类型设置标题和输入提示
       when (noteType) {
           102 -> {
               titleBar().setTitle("暂停事项")
               tvTaskTitle.text = "暂停事项"
               etTaskContent.hint = "请输入暂停事项说明"
           }
           107 -> {
               titleBar().setTitle("启动事项")
               tvTaskTitle.text = "启动事项"
               etTaskContent.hint = "请输入启动说明"
           }
           104 -> {
               titleBar().setTitle("暂停事项")
               tvTaskTitle.text = "暂停事项"
               etTaskContent.hint = "请输入申请暂停事项原因"
           }
           105 -> {
               titleBar().setTitle("驳回申请暂停")
               tvTaskTitle.text = "驳回申请暂停"
               etTaskContent.hint = "请输入驳回申请暂停说明"
           }
           111 -> {
               titleBar().setTitle("驳回事项修改申请")
               tvTaskTitle.text = "驳回事项修改申请"
               etTaskContent.hint = "请输入驳回原因"
           }
           112 -> {
               titleBar().setTitle("发布修改建议")
               tvTaskTitle.text = "发布修改建议"
               etTaskContent.hint = "请输入修改建议"
           }
       }

       tvTaskTitle.sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)


        etTaskContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The trim drops every leading and trailing character at or below a space, so text
                // made only of spaces or line breaks counts as empty.
                mSendEnable = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                noteContent = s.toString()
                s?.checkLength()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        btnPush.setText("确认")
        btnPush.click2 {
            // Uses the flag from the watcher, so a whitespace-only entry shows the toast and sends
            // nothing.
            if (mSendEnable) {
                mViewModel.updateMatterTask(
                    matterId,
                    0,
                    noteType,
                    noteContent,
                    matterTaskNoteId = if (matterTaskNoteId == -1) null else matterTaskNoteId
                )
            } else {
                ToastUtils.showShort("提交内容不能为空")
            }
        }
       //提交时的加载弹窗
       loadingDialog = XPopup.Builder(requireContext()).dismissOnTouchOutside(false)
           .asLoading("正在提交")
    }

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        // Bound to viewLifecycleOwner, so this observer is removed when the view is destroyed.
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
                    // MatterScheduleFragment listens on this channel and reloads its note list, so
                    // that list refreshes as this page closes.
                    LiveEventBus.get<Int>("WorkOrderMatterSchedule").post(workOrderId)
                    onBackPressed()
                }

            }
        }
    }

}
