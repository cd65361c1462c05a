/*
 * Builds a screen that creates a task under a matter: the user enters a title and description,
 * picks a responsible doctor on another screen, and attaches files. Attachments arrive from the
 * image selector (request 11), the file picker (request 10) or the "TypeUpload" event, and all go
 * through uploadFile. uploadFile inserts a state-1 entry and later marks it 2 or 3 from the upload
 * callback. Submitting needs every attachment at state 2, copies those into postParams, and sends
 * them through the view model. A success result broadcasts "reloadTaskDetail" and leaves the
 * screen. initView must run before the click handlers and observers can use loadingDialog, and
 * initData sets mViewModel.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.network.Status
import com.garvefen.common.upload.FileUploadManager
import com.garvefen.common.upload.UploadCallback
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.record.AudioPlayerDialog
import com.garvefen.healthdoctor.record.RecordAudioFragment
import com.garvefen.healthdoctor.taskBoard.adapter.TaskCreateAdapter
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.PostTaskBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import kotlinx.android.synthetic.main.fragment_assign_task.*
import me.rosuh.filepicker.config.FilePickerManager
import java.io.File

/**
 * Holds the attachment list, the request body and the matter id as fragment state, shared between
 * the click handlers, the event observers and the upload callbacks.
 */
class TaskAssignFragment : BaseTitleBarFragment() {
    lateinit var mViewModel: TaskBoardViewModel
    lateinit var mAdapter: TaskCreateAdapter
    /**
     * Index 0 always holds the state-0 "add" tile; uploads are inserted from index 1 onward, so
     * the newest attachment comes first after the tile.
     */
    val listData = mutableListOf<UploadFileBean>()
    /**
     * Filled in two places: doctorId when a doctor is picked, and the remaining fields only on
     * submit.
     */
    val postParams = PostTaskBean()
    var matterId = -1
    lateinit var loadingDialog: LoadingPopupView

    companion object {
        /**
         * The matter id travels in the arguments bundle under "matterId" and is read back in
         * initView.
         */
        fun newInstance(matterId: Int): TaskAssignFragment {
            val bundle = Bundle()
            bundle.putInt("matterId", matterId)
            val fragment = TaskAssignFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        titleBar().title = "添加任务"
        // Bundle.getInt returns 0 for a missing key, so -1 results only when no arguments bundle
        // was set at all.
        matterId = arguments?.getInt("matterId") ?: -1
        val leftDrawableSize = QMUIDisplayHelper.dp2px(requireContext(), 8)
        tvTaskTit.sizeDrawable(leftDrawableSize, R.drawable.icon_red_point)
        tvFz.sizeDrawable(leftDrawableSize, R.drawable.icon_red_point)
        tvTaskDesc.sizeDrawable(leftDrawableSize, R.drawable.icon_red_point)
        // Four tiles share the screen width minus 56dp; on a 1080px screen at density 3 that is
        // (1080 - 168) / 4 = 228px per tile.
        val itemSize = (ScreenUtils.getAppScreenWidth() - QMUIDisplayHelper.dp2px(requireContext(), 56)) / 4
        taskFileRv.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Ids come from the clock; deletion and upload updates find entries by this id rather than
        // by position.
        val addId = System.currentTimeMillis()
        listData.add(UploadFileBean(id = addId, state = 0))
        mAdapter = TaskCreateAdapter(data = listData, width = itemSize)
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val uploadFileBean = adapter.data[position] as UploadFileBean
            // State 0 is the add tile and opens the source chooser; state 2 is an uploaded file
            // and opens it for viewing; other states do nothing on tap.
            when (uploadFileBean.state) {
                0 -> {
                    XPopup.Builder(requireContext())
                        .asBottomList("", arrayOf("本地相册", "文件", "录制音频"))
                    { index, text ->
                        when (index) {
                            0 -> {
                                val isConfig =
                                    ISListConfig.Builder()
                                        .multiSelect(false)
                                        .rememberSelected(false)
                                        .btnBgColor(Color.GRAY)
                                        .btnTextColor(Color.BLUE)
                                        .statusBarColor(Color.parseColor("#538EFF"))
                                        .title("图片")
                                        .titleColor(Color.WHITE)
                                        .titleBgColor(Color.parseColor("#538EFF"))
                                        .needCrop(false)
                                        .needCamera(true)
                                        .maxNum(1)
                                        .build()
                                // The request code 11 is matched in onActivityResult, which reads
                                // the chosen paths back from the "result" extra.
                                ISNav.getInstance().toListActivity(this, isConfig, 11)
                            }
                            1 -> {
                                FilePickerManager.from(this).enableSingleChoice()
                                    .forResult(10)
                            }
                            // The recording screen returns nothing here; its file is expected
                            // through the "TypeUpload" event observed in initData.
                            2 -> {
                                requireActivity().startActivity(
                                    QMUIFragmentActivity.intentOf(
                                        requireContext(),
                                        FragmentCommonActivity::class.java,
                                        RecordAudioFragment::class.java
                                    )
                                )
                            }
                        }
                    }
                        .show()
                }
                2 -> {
                    val netPath = (adapter.data[position] as UploadFileBean).fileNetPath
                    // The checks are case-sensitive, so a path ending in ".JPG" falls through to
                    // FileOpenUtil.
                    if (netPath.endsWith(".jpeg") || netPath.endsWith(".jpg") || netPath.endsWith(".png") || netPath.endsWith(
                            ".bmp"
                        )
                    ) {
                        XPopup.Builder(requireContext()).asImageViewer(null, netPath, false, SmartGlideImageLoader())
                            .show()
                    } else if (netPath.endsWith(".mp3") || netPath.endsWith(".amr") || netPath.endsWith(".m4a")) {
                        XPopup.Builder(requireContext()).asCustom(AudioPlayerDialog(requireContext(), netPath)).show()
                    } else {
                        FileOpenUtil.openFile(
                            requireContext(),
                            netPath,
                            (adapter.data[position] as UploadFileBean).fileName
                        )
                    }
                }
            }
        }

        // Removes every entry whose id matches the tapped one and keeps scanning after each
        // removal, refreshing the whole list each time.
        mAdapter.setOnItemChildClickListener { adapter, _, position ->
            val uploadFileBean = adapter.data[position] as UploadFileBean
            val tempId = uploadFileBean.id
            val delIt = listData.iterator()
            while (delIt.hasNext()) {
                val temp = delIt.next()
                if (temp.id == tempId) {
                    delIt.remove()
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
        taskFileRv.adapter = mAdapter

        btnPush.click2 {
            if (checkInput()) {
                postParams.matterTaskName = etTaskTit.text.toString()
                postParams.matterId = matterId
                postParams.remark = etTaskDesc.text.toString()
                val materials = mutableListOf<Material>()
                listData.forEach {
                    // Only finished uploads become materials; the add tile (state 0) is skipped
                    // here.
                    if (it.state == 2) {
                        materials.add(Material(it.fileName, it.fileType, it.fileNetPath))
                    }
                }
                postParams.materials = materials
                // The outcome comes back through matterTaskAddLiveData, observed in initData.
                mViewModel.upDateTaskInfo(postParams)
            }
        }
        // The chosen doctor returns through the "SyncTaskBindUserInfo" event, which fills doctorId
        // and the displayed name.
        tvTaskFzName.click2 { FragContainerActivity.start("顾问列表", DoctorListFragment::class.java.name) }
        etTaskDesc.doAfterTextChanged { }
        // Touching outside does not close it, so only the submit result dismisses it.
        loadingDialog = XPopup.Builder(requireContext())
            .dismissOnTouchOutside(false).asLoading("正在提交");
    }

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)

        //接收待上传的文件路径
        LiveEventBus.get<Any>("TypeUpload").observe(requireActivity()) {
            uploadFile(mutableListOf(it as String))
        }
        LiveEventBus.get<Any>("SyncTaskBindUserInfo").observe(this) {
            it as QueryDoctorListBean.Record
            postParams.doctorId = it.doctorId
            tvTaskFzName.text = it.doctorName
        }
        mViewModel.matterTaskAddLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    loadingDialog.dismiss()
                    // Tells the detail screen to refresh before this screen is popped.
                    LiveEventBus.get<Any>("reloadTaskDetail").post(0)
                    onBackPressed()
                }
                Status.LOADING -> {
                    loadingDialog.show()
                }
                Status.ERROR -> {
                    loadingDialog.dismiss()
                }
            }
        }
    }


    /**
     * Checks run in this order and stop at the first failure, showing one toast each.
     */
    private fun checkInput(): Boolean {
        if (etTaskTit.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入任务的标题")
            return false
        }
        // The check uses the displayed doctor name, which is set together with postParams.doctorId
        // when a doctor is picked.
        if (tvTaskFzName.text.toString().isEmpty()) {
            ToastUtils.showShort("请选择任务负责人")
            return false
        }
        var uploadSuccess = true
        // Index 0 is the add tile and is skipped; any other entry not at state 2 blocks
        // submission. This includes one still uploading (1) and one that failed (3), which must be
        // deleted first.
        listData.forEachIndexed { index, uploadFileBean ->
            if (index != 0 && uploadFileBean.state != 2) {
                uploadSuccess = false
            }
        }
        if (!uploadSuccess) {
            ToastUtils.showShort("文件正在上传中,请稍后")
            return false
        }

        if (etTaskDesc.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入任务描述")
            return false
        }

        return true
    }

    /**
     * Only the first path in the list is uploaded.
     */
    private fun uploadFile(list: List<String>) {
        try {
            val upDataId = System.currentTimeMillis()
            // With an empty list, firstOrNull gives null and File(null) throws
            // NullPointerException. The catch below swallows it, so nothing is added.
            val file = File(list.firstOrNull())
            listData.add(1, UploadFileBean(state = 1, id = upDataId, fileLocalPath = file.absolutePath))
            listData.forEachIndexed { index, uploadFileBean ->
                if (uploadFileBean.id == upDataId) {
                    // Adapter positions are offset by any header views, so the list index is
                    // shifted by headerLayoutCount.
                    mAdapter.notifyItemInserted(index + mAdapter.headerLayoutCount)
                }
            }
            // Progress reports are ignored; the tile stays at state 1 until uploadFinish runs.
            FileUploadManager.getInstance(requireContext()).putObject("eventPro", file, object : UploadCallback {
                override fun uploadProcess(process: Float) {
                }

                override fun uploadFinish(isSuccess: Boolean, bean: com.garvefen.common.bean.Material?) {
                    if (isSuccess) {
                        // The entry is looked up again by id because later inserts at index 1 or
                        // deletions may have moved it since it was added.
                        listData.forEachIndexed { index, uploadFileBean ->
                            if (uploadFileBean.id == upDataId) {
                                uploadFileBean.state = 2
                                uploadFileBean.fileNetPath = bean!!.file_url!!
                                uploadFileBean.fileName = bean.file_name
                                uploadFileBean.fileType = bean.file_type
                                mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount)
                            }
                        }
                    } else {
                        listData.forEachIndexed { index, uploadFileBean ->
                            if (uploadFileBean.id == upDataId) {
                                // A failed entry stays in the list at state 3, and checkInput
                                // refuses to submit until the user removes it.
                                uploadFileBean.state = 3
                                mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount)
                            }
                        }
                    }
                }

            })
        } catch (e: Exception) {
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                10 -> {
                    // The file picker hands back its selection through
                    // FilePickerManager.obtainData rather than through the intent.
                    val tempList = FilePickerManager.obtainData()
                    uploadFile(tempList)
                }
                11 -> {
                    // A missing "result" extra becomes an empty list, which adds no entry (see
                    // uploadFile).
                    val tempList = data.getStringArrayListExtra("result")
                    if (tempList != null) uploadFile(tempList) else uploadFile(
                        arrayListOf()
                    )
                }
            }
        }
    }

    /**
     * Supplies the layout whose views the synthetic imports bind.
     */
    override fun getBodyView(): Int {
        return R.layout.fragment_assign_task
    }
}
