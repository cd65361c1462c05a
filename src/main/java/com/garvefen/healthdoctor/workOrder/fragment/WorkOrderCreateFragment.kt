/*
 * Builds a work order from a title, an assignee, a description, attached files and a list of
 * matters, then sends it through WorkOrderViewModel.postWorkOrder as either a save or a publish.
 * Form values live in the views and in two in-memory lists, matterListData for matters and
 * listData for files. They are copied into the single WorkOrderPostBean only by setPostParams,
 * which runs after checkInput passes. The assignee, the matters and recorded audio come back from
 * other screens as LiveEventBus events observed in initData, so initView must build both adapters
 * before those events or the edit-mode responses arrive. When an id is passed in, initData loads
 * the existing order and its matters into the same lists.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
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
import com.garvefen.common.widget.TIMMentionEditText
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.record.AudioPlayerDialog
import com.garvefen.healthdoctor.record.RecordAudioFragment
import com.garvefen.healthdoctor.taskBoard.Constant
import com.garvefen.healthdoctor.taskBoard.adapter.TaskCreateAdapter
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.OperateItemBean
import com.garvefen.healthdoctor.taskBoard.bean.PostEventProBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import com.garvefen.healthdoctor.taskBoard.fragment.DoctorListFragment
import com.garvefen.healthdoctor.workOrder.adapter.MatterListAdapter
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderPostBean
import com.garvefen.healthdoctor.workOrder.dialog.WorkOrderOperateDialog
import com.garvefen.healthdoctor.workOrder.vm.WorkOrderViewModel
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import java.io.File
import me.rosuh.filepicker.config.FilePickerManager

/**
 * 新建需求；带workOrderId时编辑这条待发布的需求。标题、负责人、描述、资料和事项填好后保存（state 0）或发布（state 1）
 */
class WorkOrderCreateFragment : BaseTitleBarFragment() {

    /**
     * Backing list of the matter adapter, so edits here followed by setList or notify calls redraw
     * rvMatter; its order is the order sent as matterList.
     */
    val matterListData = mutableListOf<PostEventProBean>()
    lateinit var mMatterAdapter: MatterListAdapter
    /**
     * An entry's state decides its click: 0 opens the picker, 2 opens the file, 1 and 3 do
     * nothing; only state 2 entries are posted as materials.
     */
    val listData: MutableList<UploadFileBean> = mutableListOf()//资料文件，第0个为添加按钮
    lateinit var mFileAdapter: TaskCreateAdapter
    /**
     * Created once and mutated in place, so a doctorId or workOrderCode set by an event or the
     * detail response is kept across repeated save or publish taps.
     */
    private val workOrderPostParams = WorkOrderPostBean()
    lateinit var mViewModel: WorkOrderViewModel
    lateinit var loadingDialog: LoadingPopupView

    override fun getBodyView(): Int = R.layout.fragment_work_order_create

    override fun initView(rootView: View) {
        super.initView(rootView)
        // -1 marks create mode; a missing bundle and a missing key both fall back to it, which
        // leaves workOrderId null so initData loads nothing.
        val workOrderId = arguments?.getInt("workOrderId", -1) ?: -1
        if (workOrderId != -1) workOrderPostParams.workOrderId = workOrderId
        titleBar()?.setTitle(if (workOrderId == -1) "新建需求" else "编辑需求")

        val view = requireView()
        view.findViewById<TextView>(R.id.tvMatterTitKey).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
        view.findViewById<TextView>(R.id.tvFzName).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
        view.findViewById<TextView>(R.id.tvTaskDescKey).sizeDrawable(SizeUtils.dp2px(8f), R.drawable.icon_red_point)
        view.findViewById<TextView>(R.id.tvFzNameVal).click2 {
            //选择负责人，选中后经"SyncTaskBindUserInfo"返回
            FragContainerActivity.start("顾问列表", DoctorListFragment::class.java.name)
        }
        view.findViewById<TextView>(R.id.btnAddTask).click2 {
            //新建事项，确定后经"MatterConfirm"返回
            requireActivity().startActivity(
                QMUIFragmentActivity.intentOf(
                    requireContext(), FragmentCommonActivity::class.java,
                    WorkOrderMatterCreateFragment::class.java, Bundle()
                )
            )
        }

        mMatterAdapter = MatterListAdapter(data = matterListData)
        // Only taps on the action view open the edit and delete menu; the position is later used
        // directly as an index into matterListData.
        mMatterAdapter.setOnItemChildClickListener { adapter, v, position ->
            if (v.id == R.id.tvWaitTaskAction) {
                taskAction(adapter.data[position] as PostEventProBean, position)
            }
        }
        view.findViewById<RecyclerView>(R.id.rvMatter).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.rvMatter).adapter = mMatterAdapter

        // 四个文件排满一行
        val itemWidth = (ScreenUtils.getAppScreenWidth() - QMUIDisplayHelper.dp2px(requireContext(), 56)) / 4
        // Seeds the add-button entry at index 0; uploads are inserted at index 1, so this entry
        // stays first.
        listData.add(UploadFileBean(0, System.currentTimeMillis()))
        // Example: on a 1080 px wide screen at density 3, 56 dp is 168 px, so each item is (1080 -
        // 168) / 4 = 228 px wide.
        mFileAdapter = TaskCreateAdapter(data = listData, width = itemWidth)
        mFileAdapter.setOnItemClickListener { adapter, _, position ->
            val uploadData = adapter.data[position] as UploadFileBean
            when (uploadData.state) {
                0 -> pickFile()
                2 -> openFile(uploadData)
                else -> {}
            }
        }
        // The tapped entry is removed by value rather than by index, then the whole list is
        // redrawn.
        mFileAdapter.setOnItemChildClickListener { adapter, _, position ->
            listData.remove(adapter.data[position] as UploadFileBean)
            mFileAdapter.notifyDataSetChanged()
        }
        view.findViewById<RecyclerView>(R.id.taskCreateRv).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.taskCreateRv).adapter = mFileAdapter

        // Publish and save differ only in the state written before setPostParams copies the form;
        // if checkInput fails, a toast is shown and nothing is sent.
        view.findViewById<View>(R.id.btnPush).click2 {
            if (checkInput()) {
                workOrderPostParams.state = Constant.WorkOrderPush
                setPostParams()
                mViewModel.postWorkOrder(workOrderPostParams)
            }
        }
        view.findViewById<View>(R.id.btnSave).click2 {
            if (checkInput()) {
                workOrderPostParams.state = Constant.WorkOrderSave
                setPostParams()
                mViewModel.postWorkOrder(workOrderPostParams)
            }
        }
        // Shown and dismissed by the uploadWorkOrderLiveData observer; outside touches do not
        // close it, so it stays up until the request succeeds or fails.
        loadingDialog = XPopup.Builder(requireContext())
            .dismissOnTouchOutside(false)
            .asLoading("正在提交")
    }

    override fun initData() {
        // The view model must exist before the observers below and before the edit-mode loads at
        // the end of this method.
        mViewModel = getVM(WorkOrderViewModel::class.java)
        mViewModel.uploadWorkOrderLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                // On success the WorkOrderAction event notifies its listeners and this screen
                // closes; the toast text follows the state set by the tapped button.
                Status.SUCCESS -> {
                    loadingDialog.dismiss()
                    ToastUtils.showShort(if (workOrderPostParams.state == Constant.WorkOrderPush) "发布成功" else "保存成功")
                    LiveEventBus.get<Any>("WorkOrderAction").post(0)
                    onBackPressed()
                }
                Status.LOADING -> loadingDialog.show()
                // An error only hides the loading popup and leaves the form as it was, so the user
                // can tap again.
                Status.ERROR -> loadingDialog.dismiss()
            }
        }
        //编辑：需求内容和它的事项
        mViewModel.workOrderDetailLiveData.observe(viewLifecycleOwner) {
            // Only the code and doctorId are kept from the detail; the name and remark go into the
            // views, and setPostParams reads them back from there.
            if (it.status == Status.SUCCESS) it.data?.let { detail ->
                workOrderPostParams.workOrderCode = detail.workOrderCode
                workOrderPostParams.doctorId = detail.doctorId
                requireView().findViewById<EditText>(R.id.etTaskTit).setText(detail.workOrderName)
                requireView().findViewById<TextView>(R.id.tvFzNameVal).text = detail.doctorName
                requireView().findViewById<TIMMentionEditText>(R.id.tvDesc).setText(detail.remark)
                // Loaded materials get state 2 and ids of the current time plus their index plus
                // one, so each id is distinct. For example, time 1000 gives ids 1001 and 1002.
                // They are appended after the add button.
                val time = System.currentTimeMillis()
                detail.materials?.forEachIndexed { index, material ->
                    listData.add(UploadFileBean(2, time + index + 1, 0, material.fileName, material.fileType, material.fileUrl))
                }
                mFileAdapter.setList(listData)
            }
        }
        mViewModel.matterListLiveData.observe(viewLifecycleOwner) {
            // Replaces the whole matter list with the server records. matterId is widened to Long,
            // and createTime is copied so that MatterConfirm edits can match these rows.
            if (it.status == Status.SUCCESS) it.data?.let { data ->
                matterListData.clear()
                data.records.forEach { record ->
                    matterListData.add(
                        PostEventProBean(
                            demandCustomerId = record.demandCustomerId,
                            materials = record.materials,
                            matterCode = record.matterCode,
                            matterId = record.matterId.toLong(),
                            matterName = record.matterName,
                            remark = record.remark,
                            self = record.self,
                            serviceCustomerInfo = record.serviceCustomerInfo,
                            state = record.state,
                            createTime = record.createTime,
                            demandCustomer = record.demandCustomer
                        )
                    )
                }
                mMatterAdapter.setList(matterListData)
            }
        }
        // Set only in edit mode; the two requests fill the form and the matter list independently.
        workOrderPostParams.workOrderId?.let {
            mViewModel.getWorkOrderDetail(it)
            mViewModel.getMatterListByWorkOrderId(it)
        }

        //负责人
        LiveEventBus.get<Any>("SyncTaskBindUserInfo").observe(viewLifecycleOwner) {
            // The payload is cast to QueryDoctorListBean.Record; storing its doctorId here is what
            // satisfies checkInput's assignee check.
            val data = it as QueryDoctorListBean.Record
            workOrderPostParams.doctorId = data.doctorId
            requireView().findViewById<TextView>(R.id.tvFzNameVal).text = data.doctorName
        }
        //录音文件
        LiveEventBus.get<Any>("TypeUpload").observe(viewLifecycleOwner) {
            // The payload is a single local path, wrapped in a list so uploadFile can take its
            // first element.
            uploadFile(mutableListOf(it as String))
        }
        //事项新增或编辑：createTime相同的替换，没有createTime的为新事项
        LiveEventBus.get<Any>("MatterConfirm").observe(viewLifecycleOwner) {
            val postEventPro = it as PostEventProBean
            // A null createTime never matches, even against rows whose createTime is also null, so
            // such a matter is always appended as new.
            val index = matterListData.indexOfFirst { m -> m.createTime != null && m.createTime == postEventPro.createTime }
            if (index != -1) {
                matterListData[index] = postEventPro
            } else {
                // A new matter gets a millisecond-precision timestamp as its key, so a later edit
                // of it can find its row.
                postEventPro.createTime = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS")
                matterListData.add(postEventPro)
            }
            mMatterAdapter.setList(matterListData)
        }
        LiveEventBus.get<Any>("MatterDeleteStr").observe(viewLifecycleOwner) {
            // Removes by the position carried in the event, which must still be a valid index into
            // matterListData.
            val position = it as Int
            matterListData.removeAt(position)
            mMatterAdapter.notifyItemRemoved(position)
        }
    }

    /**
     * Copies the views and both lists into workOrderPostParams just before postWorkOrder, so the
     * request reflects the form at tap time. Only uploaded files (state 2) become materials, which
     * drops the add button and any failed entries.
     */
    private fun setPostParams() {
        workOrderPostParams.workOrderName = requireView().findViewById<EditText>(R.id.etTaskTit).text.toString()
        workOrderPostParams.remark = requireView().findViewById<TIMMentionEditText>(R.id.tvDesc).text.toString()
        workOrderPostParams.materials = listData.filter { it.state == 2 }
            .map { Material(it.fileName, it.fileType, it.fileNetPath) }.toMutableList()
        // matterId is narrowed from Long back to Int here, the reverse of the matterListLiveData
        // conversion.
        workOrderPostParams.matterList = matterListData.map {
            WorkOrderPostBean.Matter(
                demandCustomerId = it.demandCustomerId,
                materials = it.materials?.toMutableList(),
                matterCode = it.matterCode,
                matterId = it.matterId?.toInt(),
                matterName = it.matterName,
                remark = it.remark,
                self = it.self,
                serviceCustomerInfo = it.serviceCustomerInfo
            )
        }.toMutableList()
    }

    /**
     * The checks run in a fixed order: title, assignee, pending uploads, then description. They
     * stop at the first failure, so only one toast shows. Failed uploads (state 3) count as
     * pending, so they block submission until they are removed.
     */
    private fun checkInput(): Boolean {
        if (requireView().findViewById<EditText>(R.id.etTaskTit).text.isNullOrEmpty()) {
            ToastUtils.showShort("需求标题不能为空")
            return false
        }
        if (workOrderPostParams.doctorId == null) {
            ToastUtils.showShort("请选择负责人")
            return false
        }
        if (listData.any { it.state == 1 || it.state == 3 }) {
            ToastUtils.showShort("文件正在上传中,请稍后")
            return false
        }
        if (requireView().findViewById<TIMMentionEditText>(R.id.tvDesc).text.isNullOrEmpty()) {
            ToastUtils.showShort("需求描述不能为空")
            return false
        }
        return true
    }

    /**
     * 事项的编辑和删除
     */
    private fun taskAction(bean: PostEventProBean, position: Int) {
        XPopup.Builder(requireContext()).asCustom(
            WorkOrderOperateDialog(
                requireContext(), "事项操作",
                mutableListOf(OperateItemBean(100, "编辑事项"), OperateItemBean(101, "删除事项")),
                object : WorkOrderOperateDialog.OnItemClickListener {
                    override fun action(noteType: Int) {
                        // 100 opens the matter editor with this matter as JSON and its position;
                        // 101 deletes the matter here directly.
                        when (noteType) {
                            100 -> {
                                val bundle = Bundle()
                                bundle.putString("matterData", GsonUtils.toJson(bean))
                                bundle.putInt("position", position)
                                requireActivity().startActivity(
                                    QMUIFragmentActivity.intentOf(
                                        requireContext(), FragmentCommonActivity::class.java,
                                        WorkOrderMatterCreateFragment::class.java, bundle
                                    )
                                )
                            }
                            101 -> {
                                // Deletes by the position captured when the menu was opened.
                                matterListData.removeAt(position)
                                mMatterAdapter.notifyItemRemoved(position)
                            }
                        }
                    }
                })
        ).show()
    }

    /**
     * Position 0 opens the image picker with request code 11 and position 1 the file picker with
     * code 10. Position 2 opens the audio recorder, whose result arrives through the TypeUpload
     * event instead of onActivityResult.
     */
    private fun pickFile() {
        XPopup.Builder(requireContext())
            .asBottomList("", arrayOf("本地相册", "文件", "录制音频")) { position, _ ->
                when (position) {
                    0 -> ISNav.getInstance().toListActivity(
                        this,
                        ISListConfig.Builder()
                            .multiSelect(false)
                            .rememberSelected(false)
                            .statusBarColor(Color.parseColor("#538EFF"))
                            .title("图片")
                            .titleColor(Color.WHITE)
                            .titleBgColor(Color.parseColor("#538EFF"))
                            .needCrop(false)
                            .needCamera(true)
                            .maxNum(1)
                            .build(),
                        11
                    )
                    1 -> FilePickerManager.from(this).enableSingleChoice().forResult(10)
                    2 -> requireActivity().startActivity(
                        QMUIFragmentActivity.intentOf(
                            requireContext(), FragmentCommonActivity::class.java, RecordAudioFragment::class.java
                        )
                    )
                }
            }
            .show()
    }

    private fun openFile(file: UploadFileBean) {
        // The viewer is chosen by the URL's extension. The match is case-sensitive, so a URL
        // ending in .JPG goes to FileOpenUtil.
        val path = file.fileNetPath
        if (path.endsWith(".jpeg") || path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".bmp")) {
            XPopup.Builder(requireContext()).asImageViewer(null, path, false, SmartGlideImageLoader()).show()
        } else if (path.endsWith(".mp3") || path.endsWith(".amr") || path.endsWith(".m4a")) {
            XPopup.Builder(requireContext()).asCustom(AudioPlayerDialog(requireContext(), path)).show()
        } else {
            FileOpenUtil.openFile(requireContext(), path, file.fileName)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request codes match pickFile: 10 reads the file picker's stored selection, 11 reads
        // the image picker's "result" list from the intent.
        if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
            when (requestCode) {
                10 -> uploadFile(FilePickerManager.obtainData())
                11 -> uploadFile(data.getStringArrayListExtra("result") ?: arrayListOf())
            }
        }
    }

    /**
     * 上传第一个文件：先以上传中（1）插在添加按钮后，成功为2，失败为3
     */
    private fun uploadFile(paths: List<String>) {
        // An empty selection returns before any entry is added.
        val path = paths.firstOrNull() ?: return
        val file = File(path)
        // The timestamp id is the key the callback uses to find the entry. If the entry was
        // removed in the meantime, firstOrNull finds nothing and the result is dropped.
        val id = System.currentTimeMillis()
        // Inserted at index 1, right after the add button, so the newest upload shows first.
        listData.add(1, UploadFileBean(1, id, fileLocalPath = file.absolutePath))
        mFileAdapter.notifyDataSetChanged()
        FileUploadManager.getInstance(requireContext()).putObject("eventPro", file, object : UploadCallback {
            override fun uploadFinish(isSuccess: Boolean, material: com.garvefen.common.bean.Material?) {
                listData.firstOrNull { it.id == id }?.let {
                    if (isSuccess && material != null) {
                        it.state = 2
                        // A null URL is stored as an empty string.
                        it.fileNetPath = material.file_url ?: ""
                        it.fileName = material.file_name
                        it.fileType = material.file_type
                    } else {
                        it.state = 3
                    }
                    mFileAdapter.notifyDataSetChanged()
                }
            }

            override fun uploadProcess(curProcess: Float) {
            }
        })
    }
}
