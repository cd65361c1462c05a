/*
 * Shows a read-only view of a note and its attached files, driven entirely by the four arguments
 * that newInstance stores in the fragment's Bundle. initView reads those arguments back. When
 * matterType is 1, noteType picks the title, the labels, the red-point markers and, for some
 * values, a score row or an attachment grid. Every other matterType goes straight to a titled
 * attachment grid. Attachments are parsed from extraInfo as a JSON list of Material and shown four
 * per row through AnnexAdapter. A tap opens an image viewer, an audio dialog or an external file
 * opener, chosen by file extension.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.record.AudioPlayerDialog
import com.garvefen.healthdoctor.taskBoard.adapter.AnnexAdapter
import com.garvefen.healthdoctor.taskBoard.bean.Material

class TaskAnnexFragment: BaseTitleBarFragment() {
    companion object{
        /**
         * matterType has no default, so every caller must pass it; the Bundle keys written here
         * must match the ones initView reads back.
         */
        fun newInstance(noteContent:String = "",extraInfo:String = "",noteType:Int=-1,matterType:Int): TaskAnnexFragment {
            val bundle = Bundle()
            bundle.putString("extraInfo",extraInfo)
            bundle.putString("noteContent",noteContent)
            bundle.putInt("noteType",noteType)
            bundle.putInt("matterType",matterType)
            return TaskAnnexFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * 0 事项，1 待办任务，2 需求，3 意向
     */
    var matterType = -1

    /**
     * Only read when matterType is 1; values 2 to 9 each select a layout, and any other value
     * leaves the title and text views as the layout declares them.
     */
    var noteType = -1

    var noteContent = ""

    /**
     * Holds two different things depending on the case: plain score text for noteType 8, and a
     * JSON array of Material for noteType 9 and for every matterType other than 1.
     */
    var extraInfo = ""

    override fun getBodyView(): Int {
        return R.layout.fragment_task_annex
    }

    /**
     * Nothing is loaded here; all argument reading and view setup happens in initView.
     */
    override fun initData() {

    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        extraInfo = arguments?.getString("extraInfo") ?: ""
        // Bundle.getInt returns 0 for a missing key, so the -1 fallback only applies when
        // arguments is null; a Bundle without matterType yields 0 and takes the 事项 branch.
        matterType = arguments?.getInt("matterType") ?: -1

        noteType = arguments?.getInt("noteType") ?: -1
        noteContent = arguments?.getString("noteContent") ?: ""
        // Any matterType other than 1, including -1 and 0, goes to the else branch below.
        if (matterType == 1){
            // 待办任务按备注类型展示对应的标题与说明
            when (noteType) {
                2 -> {
                    titleBar().setTitle("任务完成报告")
                    rootView.findViewById<View>(R .id.tvTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.tvTaskTit).text = "任务完成报告"

                    rootView.findViewById<View>(R .id.etTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.etTaskTit).text = noteContent

                    // Left padding is 16dp in the cases that add no red point, and 8dp in the
                    // cases that pass an 8dp size to sizeDrawable.
                    rootView.findViewById<TextView>(R.id.tvTaskTit).setPadding(SizeUtils.dp2px(16f),SizeUtils.dp2px(12f),0,0)

                }
                3 -> {
                    titleBar().setTitle("终止任务")
                    rootView.findViewById<View>(R .id.tvTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.tvTaskTit).text = "终止任务说明"

                    rootView.findViewById<View>(R .id.etTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.etTaskTit).text = noteContent
                    // sizeDrawable receives an 8dp size and the red point drawable; the padding
                    // below is reduced to 8dp to match.
                    rootView.findViewById<TextView>(R .id.tvTaskTit).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point)
                    rootView.findViewById<TextView>(R.id.tvTaskTit).setPadding(SizeUtils.dp2px(8f),SizeUtils.dp2px(12f),0,0)

                }
                4 -> {
                    titleBar().setTitle("跳过任务")
                    rootView.findViewById<View>(R .id.tvTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.tvTaskTit).text = "跳过原因"

                    rootView.findViewById<View>(R .id.etTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.etTaskTit).text = noteContent
                    rootView.findViewById<TextView>(R .id.tvTaskTit).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point)
                    rootView.findViewById<TextView>(R.id.tvTaskTit).setPadding(SizeUtils.dp2px(8f),SizeUtils.dp2px(12f),0,0)

                }
                5 -> {
                    titleBar().setTitle("终止任务申请")
                    rootView.findViewById<View>(R .id.tvTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.tvTaskTit).text = "终止原因"

                    rootView.findViewById<View>(R .id.etTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.etTaskTit).text = noteContent
                    rootView.findViewById<TextView>(R .id.tvTaskTit).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point)
                    rootView.findViewById<TextView>(R.id.tvTaskTit).setPadding(SizeUtils.dp2px(8f),SizeUtils.dp2px(12f),0,0)
                }
                6 -> {
                    titleBar().setTitle("驳回终止")
                    rootView.findViewById<View>(R .id.tvTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.tvTaskTit).text = "驳回原因"

                    rootView.findViewById<View>(R .id.etTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.etTaskTit).text = noteContent
                    rootView.findViewById<TextView>(R .id.tvTaskTit).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point)
                    rootView.findViewById<TextView>(R.id.tvTaskTit).setPadding(SizeUtils.dp2px(8f),SizeUtils.dp2px(12f),0,0)
                }
                7 -> {
                    titleBar().setTitle("同意终止")

                    rootView.findViewById<View>(R .id.tvTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.tvTaskTit).text = "同意说明"

                    rootView.findViewById<View>(R .id.etTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.etTaskTit).text = noteContent
                    rootView.findViewById<TextView>(R.id.tvTaskTit).setPadding(SizeUtils.dp2px(16f),SizeUtils.dp2px(12f),0,0)
                }
                8->{
                    // Only noteType 8 reveals the score row, and here extraInfo is shown as plain
                    // text rather than parsed as JSON.
                    rootView.findViewById<View>(R .id.tvScoreTit).visible()
                    rootView.findViewById<View>(R .id.tvScoreVal).visible()

                    rootView.findViewById<TextView>(R .id.tvScoreTit).text = "表现评分"
                    rootView.findViewById<TextView>(R .id.tvScoreVal).text = extraInfo
                    titleBar().setTitle("任务评价")
                    rootView.findViewById<View>(R .id.tvTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.tvTaskTit).text = "任务评价"

                    rootView.findViewById<View>(R .id.etTaskTit).visible()
                    rootView.findViewById<TextView>(R .id.etTaskTit).text = noteContent
                    rootView.findViewById<TextView>(R .id.tvScoreTit).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point)
                    rootView.findViewById<TextView>(R .id.tvTaskTit).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point)
                    rootView.findViewById<TextView>(R.id.tvScoreTit).setPadding(SizeUtils.dp2px(8f),SizeUtils.dp2px(12f),0,0)
                    rootView.findViewById<TextView>(R.id.tvTaskTit).setPadding(SizeUtils.dp2px(8f),SizeUtils.dp2px(12f),0,0)
                }

                9->{
                    titleBar().setTitle("任务描述")

                    // With an empty description, both the heading and the text are hidden, so only
                    // the attachments, if any, remain on screen.
                    if (noteContent.isEmpty()) {
                        rootView.findViewById<View>(R .id.tvTaskTit).gone()
                        rootView.findViewById<View>(R .id.etTaskTit).gone()
                    }else{
                        rootView.findViewById<View>(R .id.tvTaskTit).visible()
                        rootView.findViewById<TextView>(R .id.tvTaskTit).text = "描述"
                        rootView.findViewById<TextView>(R .id.tvTaskTit).setPadding(SizeUtils.dp2px(16f),SizeUtils.dp2px(12f),0,0)

                        rootView.findViewById<View>(R .id.etTaskTit).visible()
                        rootView.findViewById<TextView>(R .id.etTaskTit).text = noteContent
                    }
                    // Logs the raw attachment JSON at error level before parsing it.
                    LogUtils.e("获取到的任务描述为:${extraInfo}")
                    // Gson returns null for an empty string, so an empty extraInfo falls back to
                    // an empty mutable list instead of null.
                    val list = GsonUtils.fromJson<MutableList<Material>>(extraInfo, object :
                        TypeToken<MutableList<Material>>() {}.type) ?: mutableListOf<Material>()

                    // With no attachments nothing below is built, so in this path the grid gets no
                    // adapter and no empty view, and mAdapter stays unassigned.
                    if (list.isNotEmpty()) {
                        // The divider and file heading appear only when a description and
                        // attachments are both present, separating the two.
                        if (noteContent.isNotEmpty()){
                            rootView.findViewById<View>(R.id.divider).visible()
                            rootView.findViewById<View>(R.id.fileTitle).visible()
                        }
                        // Screen width minus 56dp, split across four columns with integer
                        // division; on a 1080px screen at density 3, 56dp is 168px, so each cell
                        // is (1080 - 168) / 4 = 228px.
                        val itemWidth =( ScreenUtils.getScreenWidth() - SizeUtils.dp2px(56f) ) / 4
                        mAdapter = AnnexAdapter(data = list, viewWidth = itemWidth)
                        rootView.findViewById<RecyclerView>(R.id.rvAnnex).layoutManager = GridLayoutManager(requireContext(),4)
                        rootView.findViewById<RecyclerView>(R.id.rvAnnex).adapter = mAdapter

                        // The suffix check is case-sensitive, so "scan.JPG" misses the image
                        // branch and goes to FileOpenUtil instead.
                        mAdapter.setOnItemClickListener { adapter, view, position ->
                            val fileUrl = (adapter.data[position] as Material).fileUrl
                            if (fileUrl.endsWith(".jpeg") || fileUrl.endsWith(".jpg") || fileUrl.endsWith(
                                    ".png"
                                ) || fileUrl.endsWith(".bmp")
                            ) {
                                // Opens a single-image viewer for the URL with no source view,
                                // loading through SmartGlideImageLoader.
                                XPopup.Builder(requireContext()).asImageViewer(null, fileUrl,
                                    false, SmartGlideImageLoader()
                                ).show()
                            }else if (fileUrl.endsWith(".mp3") || fileUrl.endsWith(".amr") || fileUrl.endsWith(
                                    ".m4a"
                                )
                            ) {
                                // .mp3, .amr and .m4a files play inside an AudioPlayerDialog shown
                                // as a custom popup, so the user stays on this screen.
                                XPopup.Builder(requireContext()).asCustom(AudioPlayerDialog(requireContext(), fileUrl)).show()
                            }else{
                                // Any other extension, including one with no suffix, goes to
                                // FileOpenUtil along with the Material's fileName.
                                FileOpenUtil.openFile(requireContext(),fileUrl,(adapter.data[position] as Material).fileName)
                            }
                        }

                    }
                }
            }

        }else{
            // matterType 1 never reaches this branch; an unlisted value such as -1 leaves the
            // title empty.
            titleBar().setTitle(when(matterType){
                0->{
                    "事项文件"
                }
                2->{
                    "需求文件"
                }
                3->{
                    "意向文件"
                }
                else -> ""
            })
            // This parse is done for every matterType except 1, so extraInfo must be a JSON array
            // of Material or empty here.
            val list = GsonUtils.fromJson<MutableList<Material>>(extraInfo, object :
                TypeToken<MutableList<Material>>() {}.type) ?: mutableListOf<Material>()

            val itemWidth =( ScreenUtils.getScreenWidth() - SizeUtils.dp2px(56f) ) / 4
            mAdapter = AnnexAdapter(data = list, viewWidth = itemWidth)
            rootView.findViewById<RecyclerView>(R.id.rvAnnex).layoutManager = GridLayoutManager(requireContext(),4)
            rootView.findViewById<RecyclerView>(R.id.rvAnnex).adapter = mAdapter

            // Dispatches by extension exactly as the noteType 9 listener does, so changing one
            // list of suffixes without the other makes the two screens behave differently.
            mAdapter.setOnItemClickListener { adapter, view, position ->
                val fileUrl = (adapter.data[position] as Material).fileUrl
                if (fileUrl.endsWith(".jpeg") || fileUrl.endsWith(".jpg") || fileUrl.endsWith(
                        ".png"
                    ) || fileUrl.endsWith(".bmp")
                ) {
                    XPopup.Builder(requireContext()).asImageViewer(null, fileUrl,
                        false, SmartGlideImageLoader()
                    ).show()
                }else if (fileUrl.endsWith(".mp3") || fileUrl.endsWith(".amr") || fileUrl.endsWith(
                        ".m4a"
                    )
                ) {
                    XPopup.Builder(requireContext()).asCustom(AudioPlayerDialog(requireContext(), fileUrl)).show()
                }else{
                    FileOpenUtil.openFile(requireContext(),fileUrl,(adapter.data[position] as Material).fileName)
                }
            }
            // Only this branch attaches an empty view; the tip text comes from getEmptyView, keyed
            // by matterType.
            if (list.isEmpty()){
                mAdapter.setEmptyView(getEmptyView())
            }
        }
    }
    /**
     * Assigned only where an attachment grid is built, meaning noteType 9 with attachments, or any
     * matterType other than 1. In every other path it stays unassigned, and reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAdapter: AnnexAdapter

    /**
     * Inflated with a null parent, so layout_ attributes on the root of matter_empty_view are not
     * applied; the adapter receives the bare view. It is called only from the branch for
     * matterType other than 1.
     */
    private fun getEmptyView(): View {
        val emptyView = LayoutInflater.from(requireContext()).inflate(R.layout.matter_empty_view,null,false)
        emptyView.findViewById<TextView>(R.id.tvEmptyTip).text =
            when (matterType) {
                0 -> {
                    "暂无事项文件"
                }
                1 -> {
                    "暂无任务文件"
                }
                2 -> {
                    "暂无需求文件"
                }
                3 -> {
                    "暂无意向文件"
                }
                else -> {""}
            }

        return emptyView
    }

}
