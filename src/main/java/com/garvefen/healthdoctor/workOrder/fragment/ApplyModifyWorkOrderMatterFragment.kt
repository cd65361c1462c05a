/*
 * Edits one work-order matter and submits the change as a modification request. When the matter's
 * details load, matterBindView keeps the received bean at index 0 of matterList and an editable
 * copy at index 1, then fills the form and the attachment strip from it. The text fields, the
 * gender and address pickers, the "same as demand customer" toggle and the demand-customer event
 * all write into that copy. The push button validates the form, copies the remaining field values
 * into the copy, and sends both beans as JSON along with the typed reason. Attachments are held in
 * listData behind a fixed "add" tile; each new file is inserted, uploaded, and tracked by its
 * state, and only fully uploaded items are submitted.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.gzuliyujiang.wheelpicker.AddressPicker
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.isPhone
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.network.Status
import com.garvefen.common.upload.FileUploadManager
import com.garvefen.common.upload.UploadCallback
import com.garvefen.common.widget.TIMMentionEditText
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.record.AudioPlayerDialog
import com.garvefen.healthdoctor.record.RecordAudioFragment
import com.garvefen.healthdoctor.route.RouteUtil
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.adapter.TaskCreateAdapter
import com.garvefen.healthdoctor.taskBoard.bean.CommonUseListBean
import com.garvefen.healthdoctor.taskBoard.bean.DemandCustomer
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo
import com.garvefen.healthdoctor.taskBoard.bean.TaskStatistics
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import java.io.File
import me.rosuh.filepicker.config.FilePickerManager

/**
 * @description 申请修改工单事项
 */
class ApplyModifyWorkOrderMatterFragment: BaseTitleBarFragment() {

    /**
     * Assigned in initData. Its matterDetailLiveData feeds matterBindView, and its
     * upDateMatterTaskLiveData drives the loading dialog and the exit after a submit.
     */
    lateinit var mViewModel: TaskBoardViewModel
    /**
     * Built at the end of initView and cannot be dismissed by touching outside it. It is shown on
     * LOADING and dismissed on SUCCESS or ERROR.
     */
    lateinit var loadingDialog: LoadingPopupView
    /**
     * Created in initData over listData. matterBindView and uploadFile notify it, so those paths
     * depend on initData having already run.
     */
    lateinit var mAdapter: TaskCreateAdapter
    /**
     * True while the service-object fields mirror bindXqUserInfo. It starts from self == 1 on
     * load, is flipped by tvSameUser, and is written back as self 1 or 0 by setPostData.
     */
    var checkedSame = false
    /**
     * Each id falls back to -1 when the argument is missing. A matterId of -1 means the detail
     * request in initData is skipped.
     */
    var workOrderId = -1
    var matterId = -1
    var noteType = -1
    /**
     * Filled from tvModifyDesc just before submitting and sent as the request's note text.
     */
    var noteContent = ""
    /**
     * Holds the JSON of both matterList entries (original and edited), built just before
     * submitting.
     */
    var extend = ""
    /**
     * Index 0 is always the state-0 "add" tile created in initData. Entries after it use the
     * states this file sets: 1 while uploading, 2 when uploaded or already on the matter, 3 after
     * a failed upload.
     */
    val listData: MutableList<UploadFileBean> = mutableListOf()
    /**
     * Index 0 keeps the bean as received and index 1 is the copy that gets edited. Most writes go
     * through getOrNull(1), so they do nothing until the details have loaded.
     */
    private val matterList: MutableList<MatterDetailBean> = mutableListOf()  //正常1个模式  修改2个
    /**
     * The demand customer currently chosen. It is seeded from the loaded details, replaced by the
     * SyncTaskBindUserInfo event, and used by the same-user toggle and by setPostData for
     * demandCustomerId.
     */
    var bindXqUserInfo : CommonUseListBean.Record? = null
    override fun getBodyView() = R.layout.fragment_work_matter_apply_modify
    override fun initView(rootView: View) {
        super.initView(rootView)
        // Read with a -1 default, and -1 again if there are no arguments at all.
        workOrderId = arguments?.getInt("workOrderId", -1) ?: -1
        matterId = arguments?.getInt("matterId", -1) ?: -1
        noteType = arguments?.getInt("noteType", -1) ?: -1
        titleBar().setTitle("编辑事项")
        // Recorded audio arrives here as a single path and goes through the same upload flow as
        // picked files. These observers follow the fragment view's lifecycle.
        LiveEventBus.get<String>("TypeUpload").observe(viewLifecycleOwner) {
            uploadFile(mutableListOf(it))
        }
        // A newly chosen demand customer replaces bindXqUserInfo and the shown demand name. It
        // also updates the name in the edited copy only, leaving index 0 as loaded.
        LiveEventBus.get<CommonUseListBean.Record>("SyncTaskBindUserInfo").observe(viewLifecycleOwner) {
            bindXqUserInfo = it
            requireView().findViewById<TextView>(R.id.tvXqNameVal)
                .text = it.customerName
            matterList.getOrNull(1)?.demandCustomer?.customerName = it.customerName
            // While the toggle is on, the service-object fields follow the new demand customer.
            // Gender and locationId are also written into the copy here, because setPostData does
            // not read them from the form.
            if (checkedSame){
                requireView().findViewById<EditText>(R.id.tvFamily)
                    .setText(it.contactsPhoneNumber)
                requireView().findViewById<EditText>(R.id.tvServiceNameVal)
                    .setText(it.customerName)
                requireView().findViewById<EditText>(R.id.tvPhoneVal)
                    .setText(it.telNumber)
                // Only 1 shows 男; any other value shows 女. This matches the picker's mapping of
                // position + 1.
                val gender =it.gender
                requireView().findViewById<TextView>(R.id.tvGender)
                    .text = if (gender==1)
                    "男"
                else "女"
                matterList.getOrNull(1)?.serviceCustomerInfo?.locationId = it.locationId
                matterList.getOrNull(1)?.serviceCustomerInfo?.gender = it.gender
                requireView().findViewById<TextView>(R.id.tvAddress)
                    .text = it.locationName
            }
        }
        // Submission order: validate, then copy the form into matterList[1], then read the reason,
        // then serialize both beans. setPostData must run before toJson so that extend carries the
        // edits.
        requireView().findViewById<View>(R.id.btnPush).click2 {
            // Requiring more than one entry blocks submitting before matterBindView has run,
            // because setPostData indexes matterList[1] directly.
            if(matterList.size > 1 && checkInput()){
                setPostData()
                noteContent = requireView().findViewById<TIMMentionEditText>(R.id.tvModifyDesc).text.toString()
                extend = GsonUtils.toJson(matterList)
                mViewModel.updateMatterTask(
                    matterId,
                    0,
                    noteType,
                    noteContent,
                    extend,
                )
            }
        }
        // The choice is stored as position + 1, so 男 is 1 and 女 is 2. This is the same coding that
        // the display code reads back.
        requireView().findViewById<View>(R.id.tvGender).click2 {
            XPopup.Builder(requireContext()).asCenterList("服务对象性别",
                arrayOf("男","女")){ position, text ->
                requireView().findViewById<TextView>(R.id.tvGender)
                    .setText(text)
                matterList.getOrNull(1)?.serviceCustomerInfo?.gender = position + 1
            }.show()
        }
        val tvDesc = requireView().findViewById<TextView>(R.id.tvDesc)
        tvDesc.doAfterTextChanged { }
        loadingDialog = XPopup.Builder(requireContext()).dismissOnTouchOutside(false)
            .asLoading("正在提交")
    }

    /**
     * Runs on each successful detail response. It appends the received bean and a copy, then fills
     * every form field, the same-user check mark and the attachment strip from the received bean.
     */
    private fun matterBindView(matterDetailBean: MatterDetailBean) {
        matterList.add(matterDetailBean)
        matterDetailBean.run {
            // The demand customer, service customer and statistics are rebuilt as new objects
            // here. This lets setters on index 1's nested objects leave index 0's values
            // untouched.
            matterList.add(
                MatterDetailBean(
                    createBy,
                    createByUserName,
                    createLongTime,
                    createTime,
                    DemandCustomer(
                        demandCustomer?.customerCode,
                        demandCustomer?.customerName,
                        demandCustomer?.telNumber,
                        demandCustomer?.gender,
                        demandCustomer?.headPortrait,
                    ),
                    demandCustomerId,
                    materials,
                    matterCode,
                    matterId,
                    matterName,
                    matterNote,
                    remark,
                    role,
                    self,
                    ServiceCustomerInfo(
                        serviceCustomerInfo?.contactsPhoneNumber,
                        serviceCustomerInfo?.customerName,
                        serviceCustomerInfo?.gender,
                        serviceCustomerInfo?.locationId,
                        serviceCustomerInfo?.locationName,
                        serviceCustomerInfo?.telNumber,
                        serviceCustomerInfo?.headPortrait
                    ),
                    state,
                    stateName,
                    taskList,
                    TaskStatistics(
                        taskStatistics.completeTotal,
                        taskStatistics.summary,
                        taskStatistics.takeUpTime,
                        taskStatistics.total
                    ),
                    chatTotal,
                    taskSate,
                    sourceId,
                    updateBy
                )
            )
            // A self value of 1 means the service object is the demand customer, so the toggle
            // starts checked.
            checkedSame = matterDetailBean.self == 1
            // This record mixes sources: the name, gender and portrait come from demandCustomer,
            // while the phones and location come from serviceCustomerInfo. Switching the toggle
            // off and back on therefore refills the service fields from these values.
            bindXqUserInfo = CommonUseListBean.Record(
                contactsPhoneNumber = matterDetailBean.serviceCustomerInfo?.contactsPhoneNumber,
                customerId = demandCustomerId,
                customerName = matterDetailBean.demandCustomer?.customerName,
                gender = matterDetailBean.demandCustomer?.gender,
                headPortrait = matterDetailBean.demandCustomer?.headPortrait,
                locationId = matterDetailBean.serviceCustomerInfo?.locationId,
                locationName = matterDetailBean.serviceCustomerInfo?.locationName,
                telNumber = matterDetailBean.serviceCustomerInfo?.telNumber
            )
            requireView().findViewById<EditText>(R.id.etTaskTit)
                .setText(matterName)
            requireView().findViewById<TextView>(R.id.tvXqNameVal)
                .text = demandCustomer?.customerName
            requireView().findViewById<EditText>(R.id.tvServiceNameVal)
                .setText( matterDetailBean.serviceCustomerInfo?.customerName)
            requireView().findViewById<EditText>(R.id.tvPhoneVal)
                .setText(matterDetailBean.serviceCustomerInfo?.telNumber)
            // The family phone, gender and address fields are only written when the loaded value
            // is non-null. Otherwise they keep whatever the layout shows.
            matterDetailBean.serviceCustomerInfo?.contactsPhoneNumber?.let {
                requireView().findViewById<EditText>(R.id.tvFamily)
                    .setText(it)
            }
            matterDetailBean.serviceCustomerInfo?.gender?.let {
                if (it==1){
                    requireView().findViewById<TextView>(R.id.tvGender)
                        .text = "男"
                }else{
                    requireView().findViewById<TextView>(R.id.tvGender)
                        .text = "女"
                }
            }
            //同步需求人
            requireView().findViewById<TextView>(R.id.tvSameUser)
                .sizeDrawable(
                    SizeUtils.dp2px(18f),
                    if (checkedSame) {
                        R.drawable.icon_task_checked
                    } else {
                        R.drawable.icon_task_unchecked
                    })
            // The address is shown only when both the location id and the name are present.
            matterDetailBean.serviceCustomerInfo?.locationId?.let {
                matterDetailBean.serviceCustomerInfo?.locationName?.let {locationName->
                    requireView().findViewById<TextView>(R.id.tvAddress).text = locationName
                }
            }

            //事项图片
            matterDetailBean.materials?.let {
                // Ids are the load time plus index + 1. For example, at 1000 ms two materials get
                // ids 1001 and 1002, which differ from each other and from the placeholder's id.
                val creatTime = System.currentTimeMillis()
                if (it.isNotEmpty()) {
                    it.forEachIndexed { index, materialBean ->
                        LogUtils.e("获取的图片链接为" + materialBean.fileUrl)
                        // The leading 2 is the state that the click handler previews and that
                        // setPostData submits, so existing materials count as uploaded. If a
                        // material has no URL, its file name is used as the path.
                        listData.add(
                            UploadFileBean(
                                2, creatTime + index + 1,
                                fileName = materialBean.fileName,
                                fileNetPath = if (TextUtils.isEmpty(materialBean.fileUrl)
                                ) materialBean.fileName else materialBean.fileUrl,
                                fileLocalPath = "",
                            ).apply { fileType = materialBean.fileType }
                        )
                    }
                    // The adapter is refreshed only when the matter has at least one material.
                    mAdapter.setList(listData)
                }
            }
            requireView().findViewById<TIMMentionEditText>(R.id.tvDesc)
                .setText(matterDetailBean.remark)
        }
    }

    /**
     * Copies the form into matterList[1] just before sending. Gender and locationId are not read
     * here; they were already written into the copy by the picker, the toggle or the event.
     */
    private fun setPostData() {
        matterList[1].run {
            //已修改:事项描述\事项标题\需求方选择\服务对象*4\需求人是同一个人
            remark = requireView().findViewById<TIMMentionEditText>(R.id.tvDesc).text.toString()
            matterName = requireView().findViewById<EditText>(R.id.etTaskTit).text.toString()
            // A null bindXqUserInfo sends a null demandCustomerId.
            demandCustomerId = bindXqUserInfo?.customerId
            serviceCustomerInfo?.contactsPhoneNumber = requireView().findViewById<EditText>(R.id.tvFamily)
                .text.toString()
            serviceCustomerInfo?.customerName = requireView().findViewById<EditText>(R.id.tvServiceNameVal)
                .text.toString()
            serviceCustomerInfo?.telNumber = requireView().findViewById<EditText>(R.id.tvPhoneVal)
                .text.toString()
            // Only the shown address name is read here; its locationId was set when the address
            // was picked or synced.
            serviceCustomerInfo?.locationName = requireView().findViewById<TextView>(R.id.tvAddress).text.toString()
            self = if (checkedSame) 1 else 0
            // Materials are rebuilt from listData and keep only state-2 items. The add tile and
            // any pending or failed uploads are left out.
            materials = mutableListOf<Material>().apply {
                listData.forEach {
                    if (it.state == 2){
                        add(Material(it.fileName,it.fileType,it.fileNetPath))
                    }
                }
            }
        }
    }

    /**
     * Checks in order and stops at the first failure, with a toast: title, modify reason, phone
     * format, family phone format, pending uploads, and description. The phone checks apply only
     * when the field is non-empty.
     */
    private fun checkInput(): Boolean {
        if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etTaskTit).text.toString())) {
            ToastUtils.showShort("事项标题不能为空")
            return false
        }
        if (TextUtils.isEmpty(requireView().findViewById<TIMMentionEditText>(R.id.tvModifyDesc).text.toString())) {
            ToastUtils.showShort("修改原因不能为空")
            return false
        }
        if(requireView().findViewById<EditText>(R.id.tvPhoneVal).text.toString().isNotEmpty()){
            if (!requireView().findViewById<EditText>(R.id.tvPhoneVal).text.toString()
                    .isPhone
            ){
                ToastUtils.showShort("请输入正确的联系方式")
                return false
            }
        }
        if(requireView().findViewById<EditText>(R.id.tvFamily).text.toString().isNotEmpty()){
            if (!requireView().findViewById<EditText>(R.id.tvFamily).text.toString()
                    .isPhone
            ){
                ToastUtils.showShort("请输入正确的家属联系方式")
                return false
            }
        }
        // Each entry maps to true if it is index 0 or has state 2. firstOrNull { !it } returns
        // false as soon as any later entry is still uploading or has failed, and null otherwise.
        // For example, states [0, 2, 1] map to [true, true, false], so submission is blocked.
        if (listData.mapIndexed { index: Int, uploadFileBean: UploadFileBean ->
                //判断上传的文件是否上传成功
                index == 0 || uploadFileBean.state == 2
            }.firstOrNull {
                    !it
            }==false ){
            ToastUtils.showShort("文件正在上传中,请稍后")
            return false
        }

        if (TextUtils.isEmpty(requireView().findViewById<TIMMentionEditText>(R.id.tvDesc).text.toString())) {
            ToastUtils.showShort("事项描述不能为空")
            return false
        }
        return true
    }

    /**
     * Sets up the view model, the header widgets, the attachment list and the observers, then
     * requests the details. The adapter exists before any detail response can reach
     * matterBindView.
     */
    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        getTaskCreateHeader()
        //上传文件初始化
        val mSpanCount = 4
        // Each tile width is (screen width − 56 dp) / 4. For example, a 1080 px screen at 3×
        // density leaves 1080 − 168 = 912 px, which gives 228 px per tile.
        val space = ScreenUtils.getAppScreenWidth() - QMUIDisplayHelper.dp2px(
            requireContext(),
            16 + 4 + (3 * 12)
        )
        val itemWidth = space / mSpanCount
        requireView().findViewById<RecyclerView>(R.id.taskCreateRv).apply {
            layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            //添加多媒体文件占位数据
            listData.add(UploadFileBean(0, System.currentTimeMillis(), 0))
            mAdapter = TaskCreateAdapter(
                data = listData, width = itemWidth
            )
            // Only states 0 and 2 react to a tap. Items still uploading (1) or failed (3) do
            // nothing.
            mAdapter.setOnItemClickListener { adapter, _, position ->
                val bean = adapter.data[position] as UploadFileBean
                when (bean.state) {
                    0 -> {
                        XPopup.Builder(requireContext()).asBottomList(
                            "",
                            arrayOf("本地相册", "文件", "录制音频")
                        ) { i, _ ->
                            when (i) {
                                // The image selector is limited to one image, with camera, and its
                                // result returns through onActivityResult with request code 11.
                                0 -> {
                                    val config = ISListConfig.Builder()
                                        .multiSelect(false)
                                        // 是否记住上次选中记录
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

                                    // 跳转到图片选择器
                                    ISNav.getInstance()
                                        .toListActivity(this@ApplyModifyWorkOrderMatterFragment, config, 11)
                                }
                                // The file picker is single-choice and returns with request code
                                // 10.
                                1 -> {
                                    FilePickerManager.from(this@ApplyModifyWorkOrderMatterFragment)
                                        .enableSingleChoice()
                                        .forResult(10)
                                }
                                // The recorder opens in its own activity. Its path comes back
                                // through the TypeUpload event rather than onActivityResult.
                                2 -> {
                                    val dialogBuilder = QMUIFragmentActivity.intentOf(
                                        requireContext(), FragmentCommonActivity::class.java,
                                        RecordAudioFragment::class.java,
                                    )
                                    requireActivity().startActivity(dialogBuilder)
                                }
                            }
                        }.show()
                    }
                    // The preview is chosen by the extension of the network path: image viewer for
                    // jpeg/jpg/png/bmp, audio dialog for mp3/amr/m4a, and the system file opener
                    // for anything else. The match is case-sensitive, so ".JPG" falls through to
                    // the file opener.
                    2 -> {
                        val netPath = (adapter.data[position] as UploadFileBean).fileNetPath
                        if (netPath.endsWith(".jpeg") || netPath.endsWith(".jpg")
                            || netPath.endsWith(".png") || netPath.endsWith(".bmp")
                        ) {
                            XPopup.Builder(requireContext()).asImageViewer(
                                null,
                                netPath,
                                false,
                                SmartGlideImageLoader()
                            ).show()
                        } else if (netPath.endsWith(".mp3") || netPath.endsWith(".amr")
                            || netPath.endsWith(".m4a")
                        ) {
                            XPopup.Builder(requireContext()).asCustom(
                                AudioPlayerDialog(
                                    requireContext(),
                                    netPath
                                )
                            ).show()
                        } else {
                            FileOpenUtil.openFile(requireContext(), netPath,(adapter.data[position] as UploadFileBean).fileName)
                        }
                    }
                }
            }
            // Deletion matches by id rather than position, removing every listData entry with that
            // id and then refreshing the whole list.
            mAdapter.setOnItemChildClickListener { adapter, _, position ->
                val id = (adapter.data[position] as UploadFileBean).id
                val iterator = listData.iterator()
                while (iterator.hasNext()) {
                    val bean = iterator.next()
                    if (bean.id == id) {
                        iterator.remove()
                        mAdapter.notifyDataSetChanged()
                    }
                }
            }
            adapter = mAdapter
        }

        // Only SUCCESS with non-null data binds the view; loading and error states of the detail
        // request are ignored.
        mViewModel.matterDetailLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { matterDetailBean -> matterBindView(matterDetailBean) }
                }
                else -> {}
            }
        }
        // This drives the submit outcome.
        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    loadingDialog.dismiss()
                    // Posts -1 on WorkOrderMatterSchedule so that observers elsewhere learn of the
                    // change, then leaves the screen.
                    LiveEventBus.get<Int>("WorkOrderMatterSchedule").post(-1)
                    onBackPressed()
                }
                Status.LOADING -> {
                    loadingDialog.show()
                }
                // The toast text is looked up in MatterUpdateErrorCode.errorMsg by the returned
                // error code.
                Status.ERROR -> {
                    ToastUtils.make()
                        .setGravity(Gravity.CENTER, 0, 0)
                        .show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                    loadingDialog.dismiss()
                }
                else -> {}
            }
        }

        // With no matterId, no details ever load, matterList stays empty, and the push button does
        // nothing.
        if (matterId!=-1)mViewModel.getMatterDetail(matterId)
    }


    /**
     * Marks the required labels with a red dot and wires the same-user toggle, the demand-customer
     * route and the address picker. The toggle starts unchecked here, and matterBindView corrects
     * it once the details load.
     */
    private fun getTaskCreateHeader() {
        //必填字段
        val drawableSize = QMUIDisplayHelper.dp2px(requireContext(), 8)
        requireView().findViewById<TextView>(R.id.tvMatterTitKey)
            .sizeDrawable(drawableSize, R.drawable.icon_red_point)
        //同步需求人
        requireView().findViewById<TextView>(R.id.tvSameUser)
            .sizeDrawable(
                SizeUtils.dp2px(18f),
                R.drawable.icon_task_unchecked)
        requireView().findViewById<View>(R.id.tvSameUser).click2 {
            // The toggle works only after a demand customer name is shown. An empty name shows a
            // toast and changes nothing.
            if (requireView().findViewById<TextView>(R.id.tvXqNameVal)
                    .text.toString().isNotEmpty()
            ) {
                if (checkedSame) {
                    requireView().findViewById<TextView>(R.id.tvSameUser)
                        .sizeDrawable(
                            SizeUtils.dp2px(18f),
                            R.drawable.icon_task_unchecked)
                    // Unchecking clears the service fields and the copy's gender. The stored
                    // locationId is left as it was.
                    requireView().findViewById<EditText>(R.id.tvFamily).setText("")
                    requireView().findViewById<EditText>(R.id.tvServiceNameVal).setText("")
                    requireView().findViewById<EditText>(R.id.tvPhoneVal).setText("")
                    requireView().findViewById<TextView>(R.id.tvGender).text = ""
                    requireView().findViewById<TextView>(R.id.tvAddress).text = ""
                    matterList.getOrNull(1)?.serviceCustomerInfo?.gender = null
                } else {
                    requireView().findViewById<TextView>(R.id.tvSameUser)
                        .sizeDrawable(
                            SizeUtils.dp2px(18f),
                            R.drawable.icon_task_checked)
                    requireView().findViewById<EditText>(R.id.tvFamily)
                        .setText(bindXqUserInfo?.contactsPhoneNumber)
                    requireView().findViewById<EditText>(R.id.tvServiceNameVal)
                        .setText(bindXqUserInfo?.customerName)
                    requireView().findViewById<EditText>(R.id.tvPhoneVal)
                        .setText(bindXqUserInfo?.telNumber)
                    val gender = bindXqUserInfo?.gender
                    requireView().findViewById<TextView>(R.id.tvGender)
                        .text = if (gender==1)
                        "男"
                    else "女"
                    requireView().findViewById<TextView>(R.id.tvAddress)
                        .text = bindXqUserInfo?.locationName
                    // Checking copies bindXqUserInfo into the form. Gender and locationId go
                    // straight into the copy, since setPostData does not read them.
                    matterList.getOrNull(1)?.serviceCustomerInfo?.locationId = bindXqUserInfo?.locationId
                    matterList.getOrNull(1)?.serviceCustomerInfo?.gender = bindXqUserInfo?.gender
                }
                // The flag flips only after the branch for its old value has run.
                checkedSame = !checkedSame
            } else ToastUtils.showShort("请先选择需求方")
        }

        //需求方
        requireView().findViewById<View>(R.id.tvXqNameVal).click2 { RouteUtil.matterRelateToUserAction(it.context) }
        //服务对象地址
        requireView().findViewById<View>(R.id.tvAddress).click2 {
            // The picked city's code is parsed as the location id and its name is shown and
            // stored. The province and county results are ignored.
            val picker = AddressPicker(requireActivity())
            picker.setAddressMode(0) //地址模式为省/市/县级
            picker.setOnAddressPickedListener { _, city, _ ->
                requireView().findViewById<TextView>(R.id.tvAddress).text = city.name
                matterList.getOrNull(1)?.serviceCustomerInfo?.locationId = city.code.toInt()
                matterList.getOrNull(1)?.serviceCustomerInfo?.locationName = city.name
            }
            picker.show()
        }
        requireView().findViewById<TextView>(R.id.tvTaskDescKey)
            .sizeDrawable(drawableSize, R.drawable.icon_red_point)
        requireView().findViewById<TextView>(R.id.tvModifyDescKey)
            .sizeDrawable(drawableSize, R.drawable.icon_red_point)
    }

    //执行返回选中的图片或者是文件,做后续处理
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                // The file picker's paths are read from FilePickerManager, not from the intent.
                10 -> {
                    val simpleData = FilePickerManager.obtainData()
                    uploadFile(simpleData)
                }
                11 -> {
                    // A missing "result" extra becomes an empty list, which uploadFile ignores.
                    val path = data.getStringArrayListExtra("result")
                    uploadFile(path ?: arrayListOf())
                }
            }
        }
    }

    //上传文件到服务端,加入到ITEM
    private fun uploadFile(simpleData: MutableList<String>) {
        // Any exception during setup or upload is swallowed without a message.
        try {
            // Only the first path is used; an empty list returns without adding anything.
            val file = simpleData.firstOrNull() ?: return
            val fileObj = File(file)
            //把文件加入列表
            val creatTime = System.currentTimeMillis()
            // New files go right after the add tile, so the newest appears first. The upload start
            // time serves as its id and is later used to find the entry again.
            listData.add(1, UploadFileBean(1, creatTime, fileLocalPath = fileObj.absolutePath))
            // The loop finds the inserted entry by id and offsets its position by the adapter's
            // header count.
            listData.forEachIndexed { index, fileBean ->
                if (fileBean.id == creatTime) mAdapter.notifyItemInserted(index + mAdapter.headerLayoutCount)
            }
            // The upload callback matches its entry by id rather than by index. This is needed
            // because later insertions at index 1 shift positions while this upload is still
            // running.
            FileUploadManager.getInstance(requireContext()).putObject("eventPro", fileObj, object : UploadCallback {
                override fun uploadProcess(percent: Float) {}
                // Success marks the entry as state 2 with the returned URL, name and type, so both
                // checkInput and setPostData accept it. Failure marks it as state 3, which keeps
                // blocking submission until the entry is removed.
                override fun uploadFinish(isSuccess: Boolean, material: com.garvefen.common.bean.Material?) {
                    if (isSuccess) {
                        listData.forEachIndexed { index, fileBean ->
                            if (fileBean.id == creatTime) {
                                fileBean.state = 2
                                fileBean.fileNetPath = material?.file_url!!
                                fileBean.fileName = material.file_name
                                fileBean.fileType = material.file_type
                                mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount)
                            }
                        }
                    } else {
                        listData.forEachIndexed { index, fileBean ->
                            if (fileBean.id == creatTime) {
                                fileBean.state = 3
                                mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount)
                            }
                        }
                    }
                }

            })

        } catch (e: Exception) {
        }
    }
}
