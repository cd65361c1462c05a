/*
 * Collects a free-text note and a score for a matter task and submits both through
 * TaskBoardViewModel.updateMatterTask. initView reads the task ids from the arguments. It also
 * attaches two text watchers that keep the flags and cached values up to date, which the push
 * button reads before it submits. initData assigns mViewModel, which the click handler uses. It
 * also observes the update result: a success reloads the task detail and leaves the screen, and an
 * error shows a toast.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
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
import com.garvefen.healthdoctor.utils.checkLength

class EvaluateMatterFragment : BaseTitleBarFragment() {
    /**
     * Filled from the arguments in initView. The -1 default survives only when there are no
     * arguments at all, because Bundle.getInt returns 0 for a missing key.
     */
    var matterTaskId = -1
    var matterType = -1
    var noteType = -1

    /**
     * Set by the two text watchers. The push button submits only when both flags are true.
     */
    var mSendEnable = false
    var mScoreEnable = false

    /**
     * Score text passed as the last argument of updateMatterTask. It starts as "0", but that value
     * cannot be submitted, because mScoreEnable stays false until the score field is edited.
     */
    var extraInfo = "0"
    var noteContent = ""

    lateinit var mViewModel: TaskBoardViewModel

    companion object {
        fun newInstance(matterTaskId: Int, matterType: Int, noteType: Int): EvaluateMatterFragment {
            val args = Bundle()
            args.putInt("matterTaskId", matterTaskId)
            args.putInt("matterType", matterType)
            args.putInt("noteType", noteType)
            val fragment = EvaluateMatterFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getBodyView(): Int {
        return R.layout.fragment_evaluate
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        requireView().findViewById<TextView>(R.id.tvScoreTitle).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
        requireView().findViewById<TextView>(R.id.tvScoreContentTitle).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
        matterTaskId = arguments?.getInt("matterTaskId") ?: -1
        matterType = arguments?.getInt("matterType") ?: -1
        noteType = arguments?.getInt("noteType") ?: -1
        requireView().findViewById<TextView>(R.id.etTaskContent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The blank check trims whitespace and control characters, but noteContent keeps
                // the text untrimmed.
                mSendEnable = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                noteContent = s.toString()
                s?.checkLength()
            }
        })
        requireView().findViewById<TextView>(R.id.btnPush).click2 {
            if (mSendEnable && mScoreEnable) {
                mViewModel.updateMatterTask(matterTaskId, matterType, noteType, noteContent, extraInfo)
            } else if (!mScoreEnable) {
                ToastUtils.showShort("表现分数不能为空")
            } else if (!mSendEnable) {
                ToastUtils.showShort("提交内容不能为空")
            }
        }
        requireView().findViewById<EditText>(R.id.etScore).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mScoreEnable = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                // Scores above 100 are capped; an emptied field is not parsed as a number
                val max = if ((s.toString().toIntOrNull() ?: 0) > 100) {
                    requireView().findViewById<EditText>(R.id.etScore).setText("100")
                    "100"
                } else {
                    s.toString()
                }
                extraInfo = max
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        // On success, a "reloadTaskDetail" event is posted before this screen is left. On error,
        // the error code is looked up in MatterUpdateErrorCode.errorMsg and the message is shown
        // as a centered toast.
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
