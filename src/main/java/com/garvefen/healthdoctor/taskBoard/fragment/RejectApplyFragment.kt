/*
 * Collects a rejection reason and submits it through TaskBoardViewModel.updateMatterTask with the
 * ids passed in by newInstance. initView reads the arguments, sets up the shared fragment_summary
 * layout for rejection and tracks the text as it is typed. The push button sends only when the
 * trimmed text is not empty. On success the fragment posts the matter id on reloadTaskDetail and
 * leaves; on error it shows the message mapped from the error code.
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

/**
 * 驳回申请终止：填写驳回原因后提交（noteType 6）
 */
class RejectApplyFragment : BaseTitleBarFragment() {
    /**
     * Every id starts at -1 and is overwritten from the arguments in initView.
     */
    var matterId = -1
    var matterTaskId = -1
    var matterType = -1
    var noteType = -1
    var matterTaskNoteId = -1

    /**
     * Updated on every text change; the click handler reads this flag instead of checking the
     * field again.
     */
    var mSendEnable = false
    var noteContent = ""
    lateinit var mViewModel: TaskBoardViewModel

    companion object {
        fun newInstance(
            matterId: Int, matterTaskId: Int, matterType: Int,
            noteType: Int, matterTaskNoteId: Int
        ): RejectApplyFragment {
            val bundle = Bundle()
            bundle.putInt("matterId", matterId)
            bundle.putInt("matterTaskId", matterTaskId)
            bundle.putInt("matterType", matterType)
            bundle.putInt("noteType", noteType)
            bundle.putInt("matterTaskNoteId", matterTaskNoteId)
            val fragment = RejectApplyFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getBodyView(): Int {
        return R.layout.fragment_summary
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        matterId = arguments?.getInt("matterId", -1) ?: -1
        matterTaskId = arguments?.getInt("matterTaskId", -1) ?: -1
        // getInt without a default returns 0 for a missing key, so matterType, noteType and
        // matterTaskNoteId become 0 when absent; they are -1 only when there are no arguments at
        // all.
        matterType = arguments?.getInt("matterType") ?: -1
        noteType = arguments?.getInt("noteType") ?: -1
        matterTaskNoteId = arguments?.getInt("matterTaskNoteId") ?: -1
        titleBar()?.setTitle("驳回申请")
        requireView().findViewById<TextView>(R.id.tvTaskTitle).text = "驳回原因"
        requireView().findViewById<TextView>(R.id.tvTaskTitle).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
        requireView().findViewById<TextView>(R.id.tvTaskTitle)
                .setPadding(SizeUtils.dp2px(8f), SizeUtils.dp2px(12f), 0, 0)
        requireView().findViewById<TIMMentionEditText>(R.id.etTaskContent).hint = "请输入驳回原因"
        requireView().findViewById<TextView>(R.id.etTaskContent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // trim with it <= ' ' also drops control characters, so input made only of blanks
                // or newlines keeps sending disabled.
                mSendEnable = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                // The untrimmed text is what gets submitted.
                noteContent = s.toString()
                s?.checkLength()
            }
        })
        requireView().findViewById<TextView>(R.id.btnPush).click2 {
            if (mSendEnable) {
                // matterTaskNoteId is passed by name, so any other optional parameters of
                // updateMatterTask keep their defaults.
                mViewModel.updateMatterTask(
                    matterTaskId, matterType, noteType, noteContent,
                    matterTaskNoteId = matterTaskNoteId
                )
            } else {
                ToastUtils.showShort("提交内容不能为空")
            }
        }
    }

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        // Observed with viewLifecycleOwner, so results stop arriving once the view is destroyed.
        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                // ApplyFinishTaskFragment below also leaves on this event
                Status.SUCCESS -> {
                    // The matter id goes out on reloadTaskDetail before this fragment pops itself.
                    LiveEventBus.get<Any>("reloadTaskDetail").post(matterId)
                    onBackPressed()
                }
                // LOADING and any other status fall to the else branch, so no progress is shown
                // while the request runs.
                Status.ERROR -> ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                else -> {}
            }
        }
    }
}
