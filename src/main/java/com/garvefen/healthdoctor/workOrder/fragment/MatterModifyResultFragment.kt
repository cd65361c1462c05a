/*
 * Shows a matter passed in as JSON in a bottom scroll sheet and colours the fields flagged as
 * changed. newInstance packs three strings into the arguments: the matter JSON, a JSON array of
 * booleans marking changed fields, and a note. initView reads the flags and the note, and initData
 * sets up the attachment list. initData then parses the matter and hands it to matterBindView. The
 * fragment owns listData and shares it with mAdapter, so mAdapter must exist before matterBindView
 * calls setList on it, which initData ensures by building the adapter first.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.widget.TIMMentionEditText
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.record.AudioPlayerDialog
import com.garvefen.healthdoctor.taskBoard.adapter.TaskCreateAdapter
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.widget.BaseBottomScrollFragment

class MatterModifyResultFragment : BaseBottomScrollFragment() {
    companion object {
        /**
         * diff and noteContent default to empty strings, so a caller that passes only the matter
         * gets no highlighted fields and a hidden note section.
         */
        fun newInstance(
            matterStr: String,
            diff: String = "",
            noteContent: String = ""
        ): MatterModifyResultFragment {
            val fragment = MatterModifyResultFragment()
            fragment.arguments = Bundle().also {
                it.putString("matterStr", matterStr)
                it.putString("diff", diff)
                it.putString("noteContent", noteContent)
            }
            return fragment
        }
    }

    lateinit var mViewModel: TaskBoardViewModel

    /**
     * Mirrors detail.self == 1, the same condition that picks the checked or unchecked same-user
     * icon.
     */
    var checkedSame = false

    /**
     * This list is the adapter's data source. matterBindView appends to it and then calls setList
     * with it.
     */
    val listData = mutableListOf<UploadFileBean>()
    lateinit var mAdapter: TaskCreateAdapter
    private val rootView: View get() = requireView()

    var noteContent = ""
    /**
     * Stays null when the diff argument is empty, so every `?.get(i) == true` test below is false
     * and nothing is recoloured. When it is non-null it is read at indexes 0 to 7, so it must hold
     * at least eight entries.
     */
    private var diffPosition: MutableList<Boolean>? = null

    override fun getLayoutViewId() = R.layout.fragment_work_matter_modify_result
    override fun initView(rootView: View) {
        val diffStr = arguments?.getString("diff") ?: ""
        noteContent = arguments?.getString("noteContent", "") ?: ""
        // Parsing needs a TypeToken because List<Boolean> loses its element type at runtime. With
        // an empty string, Gson returns null rather than throwing.
        diffPosition = GsonUtils.fromJson(diffStr,object : TypeToken<List<Boolean>>() {}.type)
    }

    /**
     * Fills each field from the detail. Right after each field is filled, its diff flag at a fixed
     * index can recolour it: 0 name, 1 demand customer, 2 service customer, 3 phone, 4 family
     * contact, 5 gender, 6 address, 7 description.
     */
    private fun matterBindView(detail: MatterDetailBean) {
        val color = resources.getColor(R.color.color_1c71ae)
        checkedSame = detail.self == 1
        //事项名
        rootView.findViewById<EditText>(R.id.etTaskTit).setText(detail.matterName)
        if (diffPosition?.get(0) == true) rootView.findViewById<EditText>(R.id.etTaskTit).setTextColor(color)

        rootView.findViewById<TextView>(R.id.tvXqNameVal).setText(detail.demandCustomer?.customerName)
        if (diffPosition?.get(1) == true) rootView.findViewById<TextView>(R.id.tvXqNameVal).setTextColor(color)

        rootView.findViewById<EditText>(R.id.tvServiceNameVal)
            .setText(detail.serviceCustomerInfo?.customerName)
        if (diffPosition?.get(2) == true) rootView.findViewById<EditText>(R.id.tvServiceNameVal).setTextColor(color)

        rootView.findViewById<EditText>(R.id.tvPhoneVal)
            .setText(detail.serviceCustomerInfo?.telNumber)
        if (diffPosition?.get(3) == true) rootView.findViewById<EditText>(R.id.tvPhoneVal).setTextColor(color)

        detail.serviceCustomerInfo?.contactsPhoneNumber?.let {
            rootView.findViewById<EditText>(R.id.tvFamily).setText(it)
        }
        if (diffPosition?.get(4) == true) rootView.findViewById<EditText>(R.id.tvFamily).setTextColor(color)

        // Gender 1 shows 男 and any other non-null value shows 女. A null gender leaves the view's
        // existing text.
        detail.serviceCustomerInfo?.gender?.let {
            if (it == 1) {
                rootView.findViewById<TextView>(R.id.tvGender).setText("男")
            } else {
                rootView.findViewById<TextView>(R.id.tvGender).setText("女")
            }
        }
        if (diffPosition?.get(5) == true) rootView.findViewById<TextView>(R.id.tvGender).setTextColor(color)

        // Replaces the default unchecked icon that getTaskCreateHeader set.
        if (detail.self == 1) {
            rootView.findViewById<TextView>(R.id.tvSameUser).sizeDrawable(
                SizeUtils.dp2px(18f),
                R.drawable.icon_task_checked
            )
        } else {
            rootView.findViewById<TextView>(R.id.tvSameUser).sizeDrawable(
                SizeUtils.dp2px(18f),
                R.drawable.icon_task_unchecked
            )
        }

        // The address is written only when both the location id and the name are present.
        // Otherwise the view keeps whatever the layout holds.
        if ((detail.serviceCustomerInfo?.locationId != null && detail.serviceCustomerInfo?.locationName != null)) {
            rootView.findViewById<TextView>(R.id.tvAddress).setText(detail.serviceCustomerInfo?.locationName)
        }
        if (diffPosition?.get(6) == true) rootView.findViewById<TextView>(R.id.tvAddress).setTextColor(color)

        // A null or an empty materials list hides the file title, the divider and the list alike.
        if (detail.materials == null) {
            rootView.findViewById<View>(R.id.fileTitle).gone()
            rootView.findViewById<View>(R.id.fileDivider).gone()
            rootView.findViewById<View>(R.id.taskCreateRv).gone()
        } else {
            // The time is read once, so the second constructor argument differs only by index.
            // With time 1000, three files get 1001, 1002 and 1003.
            val time = System.currentTimeMillis()
            detail.materials?.let {
                if (it.isNotEmpty()) {

                    rootView.findViewById<View>(R.id.fileTitle).visible()
                    rootView.findViewById<View>(R.id.fileDivider).visible()
                    rootView.findViewById<View>(R.id.taskCreateRv).visible()

                    it.forEachIndexed { index, file ->
                        LogUtils.e("获取的图片链接为" + file.fileUrl)
                        // When the file's URL is empty, the file name is used as the path argument
                        // instead.
                        val uploadFileBean = UploadFileBean(2,
                            time + index + 1,
                            0,
                            file.fileName,
                            null,
                            if (TextUtils.isEmpty(file.fileUrl)) file.fileName else file.fileUrl
                            ,
                            "",
                            0
                        )
                        listData.add(uploadFileBean)
                    }
                    mAdapter.setList(listData)
                } else {
                    rootView.findViewById<View>(R.id.fileTitle).gone()
                    rootView.findViewById<View>(R.id.fileDivider).gone()
                    rootView.findViewById<View>(R.id.taskCreateRv).gone()
                }
            }
        }
        if (diffPosition?.get(7) == true) rootView.findViewById<TIMMentionEditText>(R.id.tvDesc).setTextColor(color)

        rootView.findViewById<TIMMentionEditText>(R.id.tvDesc).setText(detail.remark)




        // The note row appears only when a non-empty note was passed in.
        if (TextUtils.isEmpty(noteContent)) {
            rootView.findViewById<View>(R.id.tvModifyDescKey).gone()
            rootView.findViewById<View>(R.id.tvModifyDesc).gone()
        } else {
            rootView.findViewById<View>(R.id.tvModifyDescKey).visible()
            rootView.findViewById<View>(R.id.tvModifyDesc).visible()
            rootView.findViewById<TIMMentionEditText>(R.id.tvModifyDesc).setText(noteContent)
        }
        rootView.findViewById<TextView>(R.id.tvModifyDescKey)
            .sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)

        // Turning off both focus modes keeps the note from being edited while it still displays
        // its text.
        rootView.findViewById<TIMMentionEditText>(R.id.tvModifyDesc).setFocusable(false)
        rootView.findViewById<TIMMentionEditText>(R.id.tvModifyDesc).setFocusableInTouchMode(false)
    }

    /**
     * The steps run in this order: get the view model, apply the default header icons, size and
     * attach the list, then parse and bind the matter. Binding comes last because it needs
     * mAdapter.
     */
    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)

        getTaskCreateHeader()

        val screenWidth = ScreenUtils.getAppScreenWidth()
        val spaceWidth = QMUIDisplayHelper.dp2px(requireContext(), 56)
        // Four items fit across the screen after 56dp of spacing is removed. For example, a
        // 1080px-wide screen at density 3 loses 168px, which leaves 912px, so each item is 228px.
        val itemWidth = (screenWidth - spaceWidth) / 4

        rootView.findViewById<RecyclerView>(R.id.taskCreateRv).layoutManager =
            LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL, false
            )
        mAdapter =
            TaskCreateAdapter(
                data = listData,
                width = itemWidth
            )
        // Only items whose state is 2 react to a tap. The file is routed by its path's suffix:
        // jpeg, jpg, png or bmp opens the image viewer; mp3, amr or m4a opens the audio dialog;
        // anything else goes to FileOpenUtil. The suffix match is case-sensitive, so a path ending
        // in ".JPG" falls through to FileOpenUtil.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            if ((adapter.data[position] as UploadFileBean).state == 2) {
                val fileNetPath = (adapter.data[position] as UploadFileBean).fileNetPath
                if (fileNetPath.endsWith(".jpeg") || fileNetPath.endsWith(".jpg") || fileNetPath.endsWith(
                        ".png"
                    ) || fileNetPath.endsWith(".bmp")
                ) {
                    XPopup.Builder(requireContext())
                        .asImageViewer(null, fileNetPath, false, SmartGlideImageLoader()).show()
                } else if (fileNetPath.endsWith(".mp3") || fileNetPath.endsWith(".amr") || fileNetPath.endsWith(
                        ".m4a"
                    )
                ) {
                    XPopup.Builder(requireContext())
                        .asCustom(AudioPlayerDialog(requireContext(), fileNetPath)).show()
                } else {
                    FileOpenUtil.openFile(
                        requireContext(),
                        fileNetPath,
                        (adapter.data[position] as UploadFileBean).fileName
                    )
                }
            }
        }
        rootView.findViewById<RecyclerView>(R.id.taskCreateRv).adapter = mAdapter

        // A missing matterStr argument becomes an empty string before parsing.
        val detail =
            GsonUtils.fromJson(
                arguments?.getString("matterStr") ?: "",
                MatterDetailBean::class.java
            )
        matterBindView(detail)
    }

    /**
     * Sets the 8dp red-point markers on the title and description labels and the 18dp unchecked
     * same-user icon. matterBindView later swaps that icon for the checked one when detail.self is
     * 1.
     */
    private fun getTaskCreateHeader() {
        val iconSize = QMUIDisplayHelper.dp2px(requireContext(), 8)
        rootView.findViewById<TextView>(R.id.tvMatterTitKey)
            .sizeDrawable(iconSize, R.drawable.icon_red_point)

        rootView.findViewById<TextView>(R.id.tvSameUser).sizeDrawable(
            SizeUtils.dp2px(18f),
            R.drawable.icon_task_unchecked
        )
        rootView.findViewById<TextView>(R.id.tvTaskDescKey)
            .sizeDrawable(iconSize, R.drawable.icon_red_point)

    }
}
