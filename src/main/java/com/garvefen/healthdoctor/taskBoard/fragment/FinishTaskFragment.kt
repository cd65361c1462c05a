/*
 * Edits and submits a text note for a matter task through TaskBoardViewModel.updateMatterTask.
 * matterType and noteType decide both the screen's title, hint and padding and whether empty
 * content may be submitted. A text watcher caches the note and a non-blank flag, and the push
 * button reads them. initData assigns mViewModel, which the click handler uses. It also observes
 * the same update result as the scoring screen: a success posts "reloadTaskDetail" and leaves the
 * screen, and an error shows a centered toast.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.network.Status
import com.garvefen.common.widget.TIMMentionEditText
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.utils.checkLength

class FinishTaskFragment : BaseTitleBarFragment() {
    /**
     * Read from the arguments in initView. A missing key reads as 0 rather than -1, because
     * Bundle.getInt returns 0 for it; -1 remains only when there are no arguments.
     */
    var matterTaskId = -1
    var matterType = -1
    var noteType = -1

    /**
     * Set by the content watcher. Submission ignores this flag only when matterType is not 0 and
     * noteType is 2.
     */
    var mSendEnable = false
    var noteContent = ""
    lateinit var mViewModel: TaskBoardViewModel

    companion object {
        fun newInstance(matterTaskId: Int, matterType: Int, noteType: Int): FinishTaskFragment {
            val args = Bundle()
            args.putInt("matterTaskId", matterTaskId)
            args.putInt("matterType", matterType)
            args.putInt("noteType", noteType)
            val fragment = FinishTaskFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getBodyView(): Int {
        return R.layout.fragment_summary
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        matterTaskId = arguments?.getInt("matterTaskId") ?: -1
        matterType = arguments?.getInt("matterType") ?: -1
        noteType = arguments?.getInt("noteType") ?: -1
        requireView().findViewById<TextView>(R.id.etTaskContent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input counts as empty, but noteContent keeps the raw text,
                // spaces included.
                mSendEnable = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                noteContent = s.toString()
                s?.checkLength()
            }
        })
        requireView().findViewById<TextView>(R.id.btnPush).click2 {
            // Matter type 0 is a summary and always needs non-blank content. Other types need it
            // as well, unless noteType is 2. For example, matterType 1 with noteType 2 submits
            // even an empty noteContent.
            if (matterType == 0) {
                if (mSendEnable) {
                    // Unlike the scoring screen's five-argument call, no score or extra value is
                    // passed here.
                    mViewModel.updateMatterTask(matterTaskId, matterType, noteType, noteContent)
                } else {
                    ToastUtils.showShort("提交内容不能为空")
                }
            } else {
                //任务完成报告不做校验
                if (noteType == 2) {//任务完成报告
                    mViewModel.updateMatterTask(matterTaskId, matterType, noteType, noteContent)
                } else {
                    if (mSendEnable) {
                        mViewModel.updateMatterTask(matterTaskId, matterType, noteType, noteContent)
                    } else {
                        ToastUtils.showShort("提交内容不能为空")
                    }
                }
            }
        }
        // The layout follows the same split as the submit check. Type 0 shows the summary title
        // with 8dp left padding. Otherwise, noteType 2 shows the completion report with 16dp
        // padding and a hint that marks it as optional. Any other noteType shows termination with
        // a red-point marker, which matches its required input.
        if (matterType == 0) {
            titleBar().setTitle("事项小结")
            requireView().findViewById<TextView>(R.id.tvTaskTitle).setText("事项小结")
            requireView().findViewById<TextView>(R.id.tvTaskTitle)
                    .setPadding(SizeUtils.dp2px(8f), SizeUtils.dp2px(12f), 0, 0)
        } else {
            when (noteType) {
                2 -> {
                    titleBar().setTitle("任务完成报告")
                    requireView().findViewById<TextView>(R.id.tvTaskTitle).setText("任务完成报告")
                    requireView().findViewById<TextView>(R.id.tvTaskTitle)
                            .setPadding(SizeUtils.dp2px(16f), SizeUtils.dp2px(12f), 0, 0)
                    // The hint tells the user this report may be left blank, which matches the
                    // unchecked submit branch.
                    requireView().findViewById<TIMMentionEditText>(R.id.etTaskContent).hint = "请输入任务完成报告（可不填）"
                }
                else -> {
                    titleBar().setTitle("终止任务")
                    requireView().findViewById<TextView>(R.id.tvTaskTitle).setText("终止任务")
                    requireView().findViewById<TextView>(R.id.tvTaskTitle).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
                    requireView().findViewById<TextView>(R.id.tvTaskTitle)
                            .setPadding(SizeUtils.dp2px(8f), SizeUtils.dp2px(12f), 0, 0)
                    requireView().findViewById<TIMMentionEditText>(R.id.etTaskContent).hint = "请输入终止说明"
                }
            }
        }
    }

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        // A success posts "reloadTaskDetail" so the task detail reloads, then leaves the screen.
        // An error maps errorCode to a message and shows it as a centered toast.
        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner) { it ->
            when (it.status) {
                Status.SUCCESS -> {
                    LiveEventBus.get<Any>("reloadTaskDetail").post(0)
                    onBackPressed()
                }
                Status.ERROR -> ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                else -> {}
            }
        }
    }
}
