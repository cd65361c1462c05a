/*
 * Shows a request to end a task, with the note text it was opened with, and lets the user refuse
 * or agree. newInstance stores the ids and note in arguments, and initView copies them into
 * fields. Refuse opens RejectApplyFragment. Agree calls updateMatterTask on TaskBoardViewModel,
 * and the result comes back through upDateMatterTaskLiveData, observed in initData. A successful
 * update posts matterId on the "reloadTaskDetail" key, which the observer registered in onCreate
 * answers by going back. mViewModel is set in initData and is read only when agree is tapped.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.os.Bundle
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
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel

class ApplyFinishTaskFragment : BaseTitleBarFragment() {

    /**
     * These fields hold -1, or empty for noteContent, until initView reads the arguments.
     */
    var matterId = -1
    var matterType = -1
    var noteType = -1
    var matterTaskId = -1
    var matterTaskNoteId = -1
    var noteContent: String = ""
    lateinit var mViewModel: TaskBoardViewModel

    override fun initView(rootView: View) {
        super.initView(rootView)

        titleBar().setTitle("申请终止原因")
        matterId = arguments?.getInt("matterId", -1) ?: -1
        matterTaskId = arguments?.getInt("matterTaskId",-1) ?: -1
        // matterId and matterTaskId fall back to -1 when their key is missing. The other int keys
        // use getInt without a default, which gives 0 for a missing key, so -1 applies to them
        // only when arguments itself is null.
        matterType = arguments?.getInt("matterType") ?: -1
        noteType = arguments?.getInt("noteType") ?: -1
        noteContent = arguments?.getString("noteContent") ?: ""
        matterTaskNoteId = arguments?.getInt("matterTaskNoteId") ?: -1

        requireView().findViewById<TextView>(R.id.tvTaskTitle).apply {
            sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
        }

        // The note passed in is only displayed here. The agree call does not read it back and
        // sends only ids and fixed codes.
        requireView().findViewById<TextView>(R.id.etTaskContent).apply {
            setText(noteContent)
        }

        // The same matter, task and note ids are passed on with the fixed values 1 and 6.
        requireView().findViewById<View>(R.id.btnRefuse).click2 {
            startFragment(
                RejectApplyFragment.newInstance(matterId,matterTaskId,1,6,matterTaskNoteId)
            )
        }

        requireView().findViewById<View>(R.id.btnAgree).click2 {
            // The fixed values 1 and noteType 7 are sent, not the noteType argument. The outcome
            // arrives through upDateMatterTaskLiveData observed in initData.
            mViewModel.updateMatterTask(
                matterTaskId,
                1,
                noteType = 7,
                matterTaskNoteId = matterTaskNoteId
            )
        }
    }

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)

        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    // This post also reaches this fragment's own observer from onCreate, so a
                    // successful agree ends with going back.
                    LiveEventBus.get<Any>("reloadTaskDetail").post(matterId)
                }
                Status.ERROR -> {
                    // The message is looked up in MatterUpdateErrorCode.errorMsg by the error code
                    // of the failed result.
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                }
                else -> {

                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any post to "reloadTaskDetail" pops this fragment, including one posted by another
        // screen. The observer is added once and follows this fragment's lifecycle, so it still
        // hears RejectApplyFragment on top of it and ends when this fragment is destroyed.
        LiveEventBus.get<Any>("reloadTaskDetail")
            .observe(this) { _ ->
                onBackPressed()
            }
    }

    override fun getBodyView(): Int = R.layout.fragment_apply_finish_task

    companion object {
        fun newInstance(
            matterId: Int, matterTaskId: Int, matterType: Int,
            noteType: Int, noteContent: String,
            matterTaskNoteId: Int
        ): ApplyFinishTaskFragment {
            // The keys here must match those read in initView. noteContent is stored as a string
            // and every other value as an int.
            val bundle = Bundle()
            bundle.putInt("matterId", matterId)
            bundle.putInt("matterTaskId",matterTaskId)
            bundle.putInt("matterType", matterType)
            bundle.putInt("noteType", noteType)
            bundle.putString("noteContent", noteContent)
            bundle.putInt("matterTaskNoteId", matterTaskNoteId)
            val fragment = ApplyFinishTaskFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
