/*
 * Edits one work-order matter in a form and hands the result back over LiveEventBus instead of
 * saving it here. initView reads the arguments and, when matterData JSON is given, fills the form
 * from it. initData builds the attachment strip and, when a matterId is given, loads the matter
 * through TaskBoardViewModel and fills the form again via matterBindView. postEventPro is the one
 * object every path writes to: pickers and bus observers set gender, location and demand name as
 * they happen, and setPostData copies the remaining inputs in just before it is posted on
 * MatterConfirm. listData backs the adapter directly, so each change to it is followed by an
 * explicit notify call.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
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
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.drawable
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
import com.garvefen.healthdoctor.taskBoard.Constant
import com.garvefen.healthdoctor.taskBoard.adapter.TaskCreateAdapter
import com.garvefen.healthdoctor.taskBoard.bean.CommonUseListBean
import com.garvefen.healthdoctor.taskBoard.bean.DemandCustomer
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.bean.PostEventProBean
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import me.rosuh.filepicker.config.FilePickerManager
import java.io.File

/**
 * Arguments read are workOrderId, position and matterId as ints defaulting to -1, and matterData
 * as a JSON PostEventProBean. Results leave through the bus keys MatterConfirm, MatterDeleteStr
 * and MatterAction rather than as a fragment result.
 */
class WorkOrderMatterCreateFragment : BaseTitleBarFragment() {

    /**
     * Passed as the adapter's data in initData, so what is stored here is what the strip shows
     * once notified. Entries are found by id, never by a saved index, because each upload inserts
     * at index 1 and shifts later entries.
     */
    val listData: MutableList<UploadFileBean> = mutableListOf()

    /**
     * The demand-side customer last picked or loaded. Its fields are copied into the
     * service-customer inputs whenever same-user is on, and its customerId becomes
     * demandCustomerId in setPostData.
     */
    var bindXqUserInfo: CommonUseListBean.Record? = null

    /**
     * Single payload for both create and edit: left as a fresh object, replaced from matterData
     * JSON, or filled from the loaded detail, and then posted as it stands on MatterConfirm.
     */
    var postEventPro: PostEventProBean = PostEventProBean()

    /**
     * Whether the service customer is the same as the demand customer; written out as self = 1 or
     * 0 and read back from self == 1.
     */
    var checkedSame = false

    var workOrderId = -1

    /**
     * Index of this matter in the caller's list, posted on MatterDeleteStr when the matter has no
     * server id. initView replaces the initial 0, and a missing argument gives -1.
     */
    var position = 0

    /**
     * Server id of an existing matter. -1 means none, which makes the delete action local and
     * skips loading the detail in initData.
     */
    var matterId = -1

    /**
     * Created in initData; matterBindView and the upload callback both call into it, so they
     * depend on initData having run.
     */
    lateinit var mAdapter: TaskCreateAdapter
    /**
     * Also created in initData, yet the delete dialog wired in initView calls it, so that tap
     * relies on initData having already run.
     */
    lateinit var mViewModel: TaskBoardViewModel

    override fun initView(rootView: View) {
        super.initView(rootView)
        workOrderId = arguments?.getInt("workOrderId",-1) ?:-1
        position = arguments?.getInt("position",-1) ?:-1
        matterId = arguments?.getInt("matterId",-1) ?:-1
        val postEventStr = arguments?.getString("matterData","")
        if (!postEventStr.isNullOrEmpty()) {
            // The caller's matter, a saved draft's matter with an id included, fills the form and
            // goes back on "MatterConfirm" with its createTime, which the caller matches on.
            postEventPro = GsonUtils.fromJson(postEventStr, PostEventProBean::class.java)
            tempMatterBindView(postEventPro)
        } else {
            // A new matter needs both nested objects because later writes go through ?. and would
            // be dropped on null.
            postEventPro.serviceCustomerInfo = ServiceCustomerInfo()
            postEventPro.demandCustomer = DemandCustomer()
        }

        // The title depends only on matterData, so a matterId alone still shows the create title
        // while the detail loads.
        titleBar().setTitle(if (postEventStr.isNullOrEmpty()) "创建事项" else "编辑事项")

        if (!postEventStr.isNullOrEmpty() || matterId !=-1) {
            titleBar().setRightImage(drawable(R.drawable.icon_matter_white_del))

            titleBar().rightImageView().click2 {
                // A server matter is deleted only after confirmation, and the screen closes when
                // deleteMatterLiveData reports success. A matter held only by the caller is
                // removed by posting its position, with no dialog and no navigation from this
                // screen.
                if (matterId!=-1){
                    XPopup.Builder(requireContext())
                        .asConfirm("", "确定要删除该事项吗？",
                            "取消", "确认",
                            {
                                mViewModel.deleteMatterById(matterId)
                            }, { }, false, R.layout.dialog_confirm_v4
                        )
                        .show()
                }else{
                    LiveEventBus.get<Int>("MatterDeleteStr").post(position)
                }
            }

        }

        /**
         * 通知控件文件上传
         */
        LiveEventBus.get<Any>("TypeUpload").observe(requireActivity()) {
            uploadFile(mutableListOf(it as String))
        }

        /**
         * select同步到所需的用户信息
         */
        LiveEventBus.get<Any>("SyncTaskBindUserInfo").observe(requireActivity()) {
            // The payload must be a CommonUseListBean.Record or the cast throws. Only the demand
            // name goes into postEventPro here; demandCustomerId is read from bindXqUserInfo later
            // in setPostData.
            bindXqUserInfo =it as CommonUseListBean.Record
            requireView().findViewById<TextView>(R.id.tvXqNameVal).text =it.customerName
            postEventPro.demandCustomer?.customerName =it.customerName
            // With same-user on, a newly picked demand customer also replaces the service fields,
            // matching the copy done when the box is ticked in getTaskCreateHeader.
            if (checkedSame){
                requireView().findViewById<EditText>(R.id.tvFamily).setText(bindXqUserInfo?.contactsPhoneNumber)
                requireView().findViewById<EditText>(R.id.tvServiceNameVal).setText(bindXqUserInfo?.customerName)
                requireView().findViewById<EditText>(R.id.tvPhoneVal).setText(bindXqUserInfo?.telNumber)
                requireView().findViewById<TextView>(R.id.tvGender).text =if (bindXqUserInfo?.gender ==1) "男" else "女"
                postEventPro.serviceCustomerInfo?.gender =bindXqUserInfo?.gender
                postEventPro.serviceCustomerInfo?.locationId =bindXqUserInfo?.locationId
                requireView().findViewById<TextView>(R.id.tvAddress).text =bindXqUserInfo?.locationName
            }
        }

        requireView().findViewById<View>(R.id.btnPush)
            .click2 {
                // Validation runs first so nothing is posted for a bad form. setPostData has to
                // run before the post because text inputs and attachments reach postEventPro only
                // at this point.
                if (checkInput()) {
                    setPostData()
                    LiveEventBus.get<PostEventProBean>("MatterConfirm").post(postEventPro)
                    this.onBackPressed()
                }
            }

        requireView().findViewById<TextView>(R.id.tvGender).click2 {
            XPopup.Builder(requireContext())
                .asCenterList(
                    "服务对象性别", arrayOf("男","女")
                ) { position, text ->
                    requireView().findViewById<TextView>(R.id.tvGender).text =text
                    // List position 0 (男) stores 1 and position 1 (女) stores 2, matching the
                    // gender == 1 test used wherever gender is shown.
                    postEventPro.serviceCustomerInfo?.gender =position + 1
                }
                .show()
        }

        requireView().findViewById<TextView>(R.id.tvDesc).doAfterTextChanged {
        }
    }

    /**
     * Fills the form from the detail fetched by matterId. Unlike tempMatterBindView it also writes
     * matterId, gender and location into postEventPro, since here postEventPro is not the source
     * of the data. Attachments become state 2 tiles appended after the add tile and handed to the
     * adapter with setList.
     */
    private fun matterBindView(matterDetailBean: MatterDetailBean){
        checkedSame =matterDetailBean.self ==1
        postEventPro.matterId = matterDetailBean.matterId.toLong()
        // The Record mixes the service customer's family phone, location and phone with the demand
        // customer's name, gender and portrait, so ticking same-user later copies exactly these
        // values.
        bindXqUserInfo = CommonUseListBean.Record(
            matterDetailBean.serviceCustomerInfo?.contactsPhoneNumber,
            matterDetailBean.demandCustomerId,
            matterDetailBean.demandCustomer?.customerName,
            matterDetailBean.demandCustomer?.gender,
            matterDetailBean.demandCustomer?.headPortrait,
            matterDetailBean.serviceCustomerInfo?.locationId,
            matterDetailBean.serviceCustomerInfo?.locationName,
            matterDetailBean.serviceCustomerInfo?.telNumber
        )
        requireView().findViewById<EditText>(R.id.etTaskTit).setText(matterDetailBean.matterName)
        requireView().findViewById<TextView>(R.id.tvXqNameVal).text =matterDetailBean.demandCustomer?.customerName
        requireView().findViewById<EditText>(R.id.tvServiceNameVal).setText(matterDetailBean.serviceCustomerInfo?.customerName)
        requireView().findViewById<EditText>(R.id.tvPhoneVal).setText(matterDetailBean.serviceCustomerInfo?.telNumber)
        matterDetailBean.serviceCustomerInfo?.contactsPhoneNumber?.let {
            requireView().findViewById<EditText>(R.id.tvFamily).setText(it)
        }
        matterDetailBean.serviceCustomerInfo?.gender?.let {
            postEventPro.serviceCustomerInfo?.gender = it
            // Any value other than 1 shows 女.
            if (it ==1){
                requireView().findViewById<TextView>(R.id.tvGender).text ="男"
            }else{
                requireView().findViewById<TextView>(R.id.tvGender).text ="女"
            }
        }
        requireView().findViewById<TextView>(R.id.tvSameUser).sizeDrawable(
            SizeUtils.dp2px(
                18f
            ), if (checkedSame) R.drawable.icon_task_checked else R.drawable.icon_task_unchecked
        )

        // locationName is stored only when locationId is present as well.
        matterDetailBean.serviceCustomerInfo?.locationId?.let {
            postEventPro.serviceCustomerInfo?.locationId = it
            matterDetailBean.serviceCustomerInfo?.locationName?.let {
                postEventPro.serviceCustomerInfo?.locationName = it
                requireView().findViewById<TextView>(R.id.tvAddress).text = it
            }
        }
        // Ids are the current time plus index plus 1: at time T with two files they are T+1 and
        // T+2. The add tile got its id earlier in initData, so these differ from it and from each
        // other. When fileUrl is empty the file name is used as the path.
        matterDetailBean.materials?.let { t ->
            val currentTimeMillis = System.currentTimeMillis()
            if (t.isNotEmpty()) {
                t.forEachIndexed { index, material ->
                    LogUtils.e("获取的图片链接为${material.fileUrl}")
                    listData.add(
                        UploadFileBean(
                            state = 2,
                            id = currentTimeMillis + index + 1,
                            fileName = material.fileName,
                            fileType= material.fileType,
                            fileNetPath = if (TextUtils.isEmpty(material.fileUrl)) material.fileName else material.fileUrl,
                            fileLocalPath = ""
                        )
                    )
                }
                mAdapter.setList(listData)
            }
        }
        requireView().findViewById<TIMMentionEditText>(R.id.tvDesc).setText(matterDetailBean.remark)

        // demandCustomerId is also set again from bindXqUserInfo in setPostData when the form is
        // submitted.
        postEventPro.demandCustomerId =matterDetailBean.demandCustomerId
    }

    /**
     * 用传入的事项数据回填界面
     */
    private fun tempMatterBindView(postEventPro: PostEventProBean) {
        checkedSame =postEventPro.self ==1
        bindXqUserInfo = CommonUseListBean.Record(
            postEventPro.serviceCustomerInfo?.contactsPhoneNumber,
            postEventPro.demandCustomerId,
            postEventPro.demandCustomer?.customerName,
            postEventPro.demandCustomer?.gender,
            postEventPro.demandCustomer?.headPortrait,
            postEventPro.serviceCustomerInfo?.locationId,
            postEventPro.serviceCustomerInfo?.locationName,
            postEventPro.serviceCustomerInfo?.telNumber
        )
        requireView().findViewById<TextView>(R.id.tvAddress).text =postEventPro.serviceCustomerInfo?.locationName
        requireView().findViewById<EditText>(R.id.etTaskTit).setText(postEventPro.matterName)
        requireView().findViewById<TextView>(R.id.tvXqNameVal).text =postEventPro.demandCustomer?.customerName
        requireView().findViewById<EditText>(R.id.tvServiceNameVal).setText(postEventPro.serviceCustomerInfo?.customerName)
        requireView().findViewById<EditText>(R.id.tvPhoneVal).setText(postEventPro.serviceCustomerInfo?.telNumber)
        postEventPro.serviceCustomerInfo?.contactsPhoneNumber?.let {
            requireView().findViewById<EditText>(R.id.tvFamily).setText(it)
        }
        postEventPro.serviceCustomerInfo?.gender?.let {
            if (it ==1){
                requireView().findViewById<TextView>(R.id.tvGender).text ="男"
            }else{
                requireView().findViewById<TextView>(R.id.tvGender).text ="女"
            }
        }
        requireView().findViewById<TextView>(R.id.tvSameUser).sizeDrawable(
            SizeUtils.dp2px(
                18f
            ), if (checkedSame) R.drawable.icon_task_checked else R.drawable.icon_task_unchecked
        )
        // Same id scheme as in matterBindView: time T plus index plus 1, so three materials get
        // T+1, T+2 and T+3.
        postEventPro.materials?.let { t ->
            val currentTimeMillis = System.currentTimeMillis()
            if (t.isNotEmpty()) {
                t.forEachIndexed { index, material ->
                    LogUtils.e("获取的图片链接为${material.fileUrl}")
                    listData.add(
                        UploadFileBean(
                            state = 2,
                            id = currentTimeMillis + index + 1,
                            fileName = material.fileName,
                            fileType= material.fileType,
                            fileNetPath = if (TextUtils.isEmpty(material.fileUrl)) material.fileName else material.fileUrl,
                            fileLocalPath = ""
                        )
                    )
                }
            }
        }
        requireView().findViewById<TIMMentionEditText>(R.id.tvDesc).setText(postEventPro.remark)
    }

    /**
     * Copies the text inputs and attachments into postEventPro at submit time. Gender, locationId
     * and the demand name were written earlier by the pickers and observers, so they are not read
     * back from views here, while locationName is taken from the shown address text.
     */
    private fun setPostData() {
        this.postEventPro.also { it1 ->

            it1.remark = requireView().findViewById<TIMMentionEditText>(R.id.tvDesc).text.toString()
            it1.matterName = requireView().findViewById<EditText>(R.id.etTaskTit).text.toString()
            it1.demandCustomerId = bindXqUserInfo?.customerId

            it1.serviceCustomerInfo?.contactsPhoneNumber = requireView().findViewById<EditText>(R.id.tvFamily).text.toString()
            it1.serviceCustomerInfo?.customerName =    requireView().findViewById<EditText>(R.id.tvServiceNameVal).text.toString()
            it1.serviceCustomerInfo?.telNumber = requireView().findViewById<EditText>(R.id.tvPhoneVal).text.toString()
            it1.serviceCustomerInfo?.locationName = requireView().findViewById<TextView>(R.id.tvAddress).text.toString()

            // Stores the toggle as 1 or 0, the same encoding matterBindView and tempMatterBindView
            // read back.
            it1.self = if (checkedSame)1 else 0
            // Only uploaded tiles (state 2) become Materials, so the add tile and any uploading or
            // failed tile are left out. The list is rebuilt each time, replacing whatever
            // materials were loaded.
            val result = mutableListOf<Material>()
            listData.forEach {
                if (it.state ==2){
                    result.add(Material(it.fileName,it.fileType, it.fileNetPath))
                }
            }
            it1.materials =result
        }
    }

    /**
     * Checks title, phone, family phone, attachments and description in that order, stopping at
     * the first failure with a toast. An empty phone field passes; a non-empty one must satisfy
     * isPhone.
     */
    private fun checkInput(): Boolean {
        if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etTaskTit).text.toString())) {
            ToastUtils.showShort("事项标题不能为空")
            return false
        }

        if (requireView().findViewById<EditText>(R.id.tvPhoneVal).text.toString().isNotEmpty()) {
            if (!requireView().findViewById<EditText>(R.id.tvPhoneVal).text.toString().isPhone()) {
                ToastUtils.showShort("请输入正确的联系方式")
                return false
            }
        }

        if (requireView().findViewById<EditText>(R.id.tvFamily).text.toString().isNotEmpty()) {
            if (!requireView().findViewById<EditText>(R.id.tvFamily).text.toString().isPhone()) {
                ToastUtils.showShort("请输入正确的家属联系方式")
                return false
            }
        }

        // 第一项为添加按钮，不参与上传状态检查
        var flag = true
        // counts only serves to skip the first entry. After it, any tile not in state 2 clears
        // flag, so a failed tile (state 3) blocks submission just as an uploading one does until
        // it is removed.
        var counts = 0
        listData.forEach {
            if (counts != 0) {
                if (it.state != 2) {
                    flag = false
                    counts++
                }
            }else{
                counts++
            }
        }
        if (!flag) {
            ToastUtils.showShort("文件正在上传中,请稍后")
            return false
        }

        if (TextUtils.isEmpty(requireView().findViewById<TIMMentionEditText>(R.id.tvDesc).text.toString())) {
            ToastUtils.showShort("事项描述不能为空")
            return false
        }

        return true
    }

    override fun getBodyView(): Int {
        return R.layout.fragment_work_matter_create
    }

    /**
     * The ViewModel is created before anything else so the observers below and the delete action
     * can use it.
     */
    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        getTaskCreateHeader()
        // Four tiles fit across the screen after 56dp of margins; for example 1080px wide at 3x
        // density gives (1080 - 168) / 4 = 228px per tile.
        val packSize = (ScreenUtils.getAppScreenWidth() - QMUIDisplayHelper.dp2px(requireContext(), 56)) / 4
        requireView().findViewById<RecyclerView>(R.id.taskCreateRv)
            .layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        val currentTimeMillis = System.currentTimeMillis()
        // State 0 marks the add tile, put first, before the files of a matter being edited. The
        // state values used here are 0 add, 1 uploading, 2 uploaded and 3 failed.
        listData.add(0, UploadFileBean(0,currentTimeMillis))
        mAdapter = TaskCreateAdapter(data = listData, width = packSize)
        // Only state 0 and state 2 tiles react to taps; uploading and failed tiles do nothing.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val uploadFileBean = adapter.data[position] as UploadFileBean
            when (uploadFileBean.state) {
                0 -> {
                    XPopup.Builder(requireContext())
                        .asBottomList(
                            "",
                            arrayOf("本地相册", "文件", "录制音频")
                        ) { p, _ ->
                            when (p) {
                                // Request code 11 must match the branch in onActivityResult that
                                // reads the "result" string list.
                                0 -> {
                                    val config = ISListConfig.Builder()
                                        .multiSelect(false)
                                        .rememberSelected(false)
                                        // 头部标题样式
                                        .btnBgColor(Color.GRAY)
                                        .btnTextColor(Color.BLUE)
                                        .statusBarColor(Color.parseColor("#538EFF"))
                                        .title("图片")
                                        .titleColor(Color.WHITE)
                                        .titleBgColor(Color.parseColor("#538EFF"))
                                        .needCrop(false)
                                        // 第一个是否显示相机
                                        .needCamera(true)
                                        // 最大选择图片数量
                                        .maxNum(1)
                                        .build()
                                    ISNav.getInstance().toListActivity(this@WorkOrderMatterCreateFragment, config, 11)
                                }
                                // Request code 10 must match the branch in onActivityResult that
                                // reads FilePickerManager.obtainData.
                                1 -> {
                                    FilePickerManager.from(this@WorkOrderMatterCreateFragment)
                                        .enableSingleChoice()
                                        .forResult(10)
                                }
                                2 -> {
                                    // Started with startActivity, so no result comes back to
                                    // onActivityResult for a recording.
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
                    val path = (adapter.data[position] as UploadFileBean).fileNetPath
                    // Chosen by the file's extension, compared case-sensitively, so a name ending
                    // in .JPG is not treated as an image and goes to FileOpenUtil.
                    when {
                        path.endsWith(".jpeg") or path.endsWith(".jpg") or
                                path.endsWith(".png") or path.endsWith(".bmp") -> {
                            XPopup.Builder(requireContext())
                                .asImageViewer(
                                    null,
                                    path,
                                    false,
                                    SmartGlideImageLoader()
                                )
                                .show()
                        }
                        path.endsWith(".mp3") or path.endsWith(".amr") or path.endsWith(".m4a") -> {
                            XPopup.Builder(requireContext())
                                .asCustom(
                                    AudioPlayerDialog(
                                        requireContext(),
                                        path
                                    )
                                )
                                .show()
                        }
                        else -> {
                            FileOpenUtil.openFile(
                                requireContext(),
                                path,
                                (adapter.data[position] as UploadFileBean).fileName
                            )
                        }
                    }
                }
            }
        }
        // The clicked child view is not checked, so any child click removes the tile. Removal goes
        // by id rather than position, removing every entry with that id and refreshing the whole
        // list.
        mAdapter.setOnItemChildClickListener { adapter, _, position ->
            val removeItem = adapter.data[position] as UploadFileBean
            val removeId = removeItem.id
            val iterator = listData.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                if (next.id == removeId){
                    iterator.remove()
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.taskCreateRv).adapter = mAdapter

        // Registered before the detail is requested at the end of initData. Only SUCCESS is
        // handled; loading and error states are ignored.
        mViewModel.matterDetailLiveData.observe(viewLifecycleOwner){
            when(it.status){
                Status.SUCCESS->{
                    it.data?.let {detail->
                        matterBindView(detail)
                    }
                }
                else -> {}
            }
        }

        // After a server delete the caller is told through MatterAction and the whole hosting
        // activity is finished.
        mViewModel.deleteMatterLiveData.observe(viewLifecycleOwner){
            when(it.status){
                Status.SUCCESS->{
                    LiveEventBus.get<Int>("MatterAction").post(Constant.MatterDelete)
                    requireActivity().finish()
                }
                else -> {}
            }
        }

        // Runs last so both observers are in place before any response arrives.
        if (matterId!=-1) mViewModel.getMatterDetail(matterId)
    }

    /**
     * 获取表头点击事件
     */
    private fun getTaskCreateHeader() {
        val dp2px = QMUIDisplayHelper.dp2px(requireContext(), 8)
        requireView().findViewById<TextView>(R.id.tvMatterTitKey)
            .sizeDrawable(dp2px, R.drawable.icon_red_point)

        requireView().findViewById<TextView>(R.id.tvSameUser).sizeDrawable(SizeUtils.dp2px(18f),R.drawable.icon_task_unchecked)
        requireView().findViewById<View>(R.id.tvSameUser)
            .click2 {
                // A demand customer must be chosen first, judged by the shown name rather than
                // bindXqUserInfo. Turning off clears the service fields and gender; turning on
                // copies them from bindXqUserInfo. checkedSame flips only after the views have
                // been updated.
                if (requireView().findViewById<TextView>(R.id.tvXqNameVal).text.toString().isNotEmpty()){
                    if (checkedSame) {
                        requireView().findViewById<TextView>(R.id.tvSameUser).sizeDrawable(SizeUtils.dp2px(18f),R.drawable.icon_task_unchecked)
                        requireView().findViewById<EditText>(R.id.tvFamily).setText("")
                        requireView().findViewById<EditText>(R.id.tvServiceNameVal).setText("")
                        requireView().findViewById<EditText>(R.id.tvPhoneVal).setText("")
                        requireView().findViewById<TextView>(R.id.tvGender).text =""
                        requireView().findViewById<TextView>(R.id.tvAddress).text =""
                        postEventPro.serviceCustomerInfo?.gender =null
                    } else {
                        requireView().findViewById<TextView>(R.id.tvSameUser).sizeDrawable(SizeUtils.dp2px(18f),R.drawable.icon_task_checked)
                        requireView().findViewById<EditText>(R.id.tvFamily).setText(bindXqUserInfo?.contactsPhoneNumber)
                        requireView().findViewById<EditText>(R.id.tvServiceNameVal).setText(bindXqUserInfo?.customerName)
                        requireView().findViewById<EditText>(R.id.tvPhoneVal).setText(bindXqUserInfo?.telNumber)
                        // Anything other than 1, including a null gender, shows 女.
                        requireView().findViewById<TextView>(R.id.tvGender).text =if (bindXqUserInfo?.gender ==1) "男" else "女"
                        requireView().findViewById<TextView>(R.id.tvAddress).text =bindXqUserInfo?.locationName
                        postEventPro.serviceCustomerInfo?.locationId =bindXqUserInfo?.locationId
                        postEventPro.serviceCustomerInfo?.gender =bindXqUserInfo?.gender
                    }
                    checkedSame = !checkedSame
                }else{
                    ToastUtils.showShort("请先选择需求方")
                }
            }

        requireView().findViewById<View>(R.id.tvXqNameVal)
            .click2 {
                RouteUtil.matterRelateToUserAction(it.context)
            }

        requireView().findViewById<View>(R.id.tvAddress)
            .click2 {
                val picker = AddressPicker(requireActivity())
                picker.setAddressMode(0)
                // Only the second picked level is used: its name is shown and stored, and its code
                // is parsed to an int for locationId.
                picker.setOnAddressPickedListener { _, city, _ ->
                    requireView().findViewById<TextView>(R.id.tvAddress).setText(city.name)
                    postEventPro.serviceCustomerInfo?.locationId = city.code.toInt()
                    postEventPro.serviceCustomerInfo?.locationName = city.name
                }
                picker.show()
            }
        requireView().findViewById<TextView>(R.id.tvTaskDescKey)
            .sizeDrawable(dp2px, R.drawable.icon_red_point)
    }

    /**
     * Results without RESULT_OK or with a null Intent are ignored. For code 10 the paths come from
     * FilePickerManager.obtainData rather than the Intent; both branches pass a list of which only
     * the first path is uploaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null){
            when(requestCode){
                10->{
                    uploadFile(FilePickerManager.obtainData())
                }
                11->{
                    val photos = data.getStringArrayListExtra("result")
                    uploadFile(photos?: arrayListOf())
                }
            }
        }
    }

    /**
     * Adds a state 1 tile at index 1, right after the add tile, then uploads under the eventPro
     * key. The callback finds the tile again by id, since its index may have shifted, and sets
     * state 2 with the server URL, name and type, or state 3 on failure. An empty list does
     * nothing.
     */
    private fun uploadFile(result:List<String>){
        try {
            result.firstOrNull()?.let { path ->
                val file = File(path)
                // The current time serves as the tile's id, so an upload started at T is matched
                // by id T in the callback.
                val upDataId = System.currentTimeMillis()
                val filePath = file.absolutePath
                listData.add(1,
                    UploadFileBean(
                        1,
                        upDataId,
                        fileLocalPath = filePath
                    )
                )
                listData.forEachIndexed { index, uploadFileBean ->
                    if (uploadFileBean.id == upDataId){
                        // Adapter positions count header views, so each list index is offset by
                        // headerLayoutCount; the same offset is used in both callback branches.
                        mAdapter.notifyItemInserted(index + mAdapter.headerLayoutCount)
                    }
                }
                FileUploadManager.getInstance(requireContext())
                    .putObject("eventPro", file, object : UploadCallback {
                        override fun uploadProcess(percent: Float) {

                        }

                        override fun uploadFinish(
                            isSuccess: Boolean,
                            material: com.garvefen.common.bean.Material?
                        ) {
                            if (isSuccess) {
                                listData.forEachIndexed { index, uploadFileBean ->
                                    if (uploadFileBean.id == upDataId) {
                                        uploadFileBean.state = 2
                                        uploadFileBean.fileNetPath =
                                            material?.file_url!!
                                        uploadFileBean.fileName = material.file_name
                                        uploadFileBean.fileType = material.file_type
                                        mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount)
                                    }
                                }
                            } else {
                                listData.forEachIndexed { index, uploadFileBean ->
                                    if (uploadFileBean.id == upDataId) {
                                        uploadFileBean.state = 3
                                        mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount)
                                    }
                                }
                            }
                        }
                    })
            }
        }catch (e:Exception){

        }
    }

}
