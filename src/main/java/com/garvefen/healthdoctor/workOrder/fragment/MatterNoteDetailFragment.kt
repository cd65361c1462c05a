/*
 * Shows the text of a matter note or approval reason, read-only, under a heading chosen from its
 * note type. newInstance packs the text, extra info, note type and matter type into arguments.
 * initView reads them back, shows the label and text views, and maps the note type to a title bar
 * title and a label. Nothing is fetched, since initData is empty, so the screen depends only on
 * those arguments.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.blankj.utilcode.util.SizeUtils
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.adapter.AnnexAdapter

/**
 * 事项的备注，审批的原因的详情页面
 */
class MatterNoteDetailFragment :
    BaseTitleBarFragment() {

    lateinit var mAdapter: AnnexAdapter
    var matterType = -1
    var noteType = -1
    var noteContent = ""
    var extraInfo = ""

    companion object {
        /**
         * matterType has no default and must always be given. The other values fall back to empty
         * text and -1, and a note type of -1 matches no branch in initView.
         */
        fun newInstance(noteContent: String = "", extraInfo: String = "", noteType: Int = -1, matterType: Int): MatterNoteDetailFragment {
            return MatterNoteDetailFragment().apply {
                arguments = bundleOf(
                    Pair("extraInfo", extraInfo),
                    Pair("noteContent", noteContent),
                    Pair("noteType", noteType),
                    Pair("matterType", matterType)
                )
            }
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        extraInfo = arguments?.getString("extraInfo") ?: ""
        // When the bundle is present but the key is missing, getInt returns 0, not -1; only a null
        // bundle falls back to -1.
        matterType = arguments?.getInt("matterType") ?: -1
        noteType = arguments?.getInt("noteType") ?: -1
        noteContent = arguments?.getString("noteContent") ?: ""
        requireView().findViewById<View>(R.id.tvTaskTit).visible()
        requireView().findViewById<View>(R.id.etTaskTit).visible()
        requireView().findViewById<TextView>(R.id.etTaskTit).text = noteContent
        // Each handled code sets the title, sets the label and adds the 8dp red-point marker. A
        // code not listed, such as the default -1, leaves the title and label unchanged, while the
        // note text still shows. For example, 105 gives the title 驳回暂停 and the label 驳回暂停原因, so
        // the title and label can differ.
        when (noteType) {
            102 -> {
                titleBar().setTitle("暂停原因")
                requireView().findViewById<TextView>(R.id.tvTaskTit).text = "暂停原因"
                requireView().findViewById<TextView>(R.id.tvTaskTit)
                    .sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
            }
            103 -> {
                titleBar().setTitle("重启原因")
                requireView().findViewById<TextView>(R.id.tvTaskTit).text = "重启原因"
                requireView().findViewById<TextView>(R.id.tvTaskTit)
                    .sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
            }
            // Shows the same title and label as 102, so the two codes look the same on this
            // screen.
            104 -> {
                titleBar().setTitle("暂停原因")
                requireView().findViewById<TextView>(R.id.tvTaskTit).text = "暂停原因"
                requireView().findViewById<TextView>(R.id.tvTaskTit)
                    .sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
            }
            105 -> {
                titleBar().setTitle("驳回暂停")
                requireView().findViewById<TextView>(R.id.tvTaskTit).text = "驳回暂停原因"
                requireView().findViewById<TextView>(R.id.tvTaskTit)
                    .sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
            }
            107 -> {
                titleBar().setTitle("启动原因")
                requireView().findViewById<TextView>(R.id.tvTaskTit).text = "启动原因"
                requireView().findViewById<TextView>(R.id.tvTaskTit)
                    .sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
            }
            112 ->{  //提出修改
                titleBar().setTitle("修改建议")
                requireView().findViewById<TextView>(R.id.tvTaskTit).text = "修改建议"
                requireView().findViewById<TextView>(R.id.tvTaskTit).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
            }
            113 ->{  //同意事项
                titleBar().setTitle("同意事项")
                requireView().findViewById<TextView>(R.id.tvTaskTit).text = "同意事项"
                requireView().findViewById<TextView>(R.id.tvTaskTit).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
            }
            // As with 105, the label adds 原因 to the title text.
            111 ->{  //驳回修改
                titleBar().setTitle("驳回修改")
                requireView().findViewById<TextView>(R.id.tvTaskTit).text = "驳回修改原因"
                requireView().findViewById<TextView>(R.id.tvTaskTit).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
            }
        }
    }

    override fun getBodyView(): Int =
        R.layout.fragment_task_annex

    override fun initData() {
    }
}
