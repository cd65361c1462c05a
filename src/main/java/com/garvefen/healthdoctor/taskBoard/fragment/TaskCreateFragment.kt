/*
 * Builds the screen for creating or editing a matter. The user enters a title, a demand-side
 * customer, service-customer details and a description, attaches files, and then saves or
 * publishes. Listeners and setPostData collect these inputs into the shared postEventPro. Its
 * state field is set to save or publish just before TaskBoardViewModel.postEventPorInfo is called,
 * and postResultLiveData drives the loading popup and the final toast. Attachments live in
 * listData, where entry 0 is a fixed add tile. Picked files are uploaded through
 * FileUploadManager, and only entries that reach state 2 are sent. When a matterId argument is
 * present, the detail is fetched and matterBindView refills the form and appends the existing
 * materials.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.garvefen.common.androidktx.core.drawable
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.isPhone
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.network.Status
import com.garvefen.common.upload.FileUploadManager
import com.garvefen.common.upload.UploadCallback
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.record.AudioPlayerDialog
import com.garvefen.healthdoctor.record.RecordAudioFragment
import com.garvefen.healthdoctor.route.RouteUtil
import com.garvefen.healthdoctor.taskBoard.Constant
import com.garvefen.healthdoctor.taskBoard.adapter.TaskCreateAdapter
import com.garvefen.healthdoctor.taskBoard.bean.CommonUseListBean
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.bean.PostEventProBean
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import kotlinx.android.synthetic.main.fragment_task_create.*
import me.rosuh.filepicker.config.FilePickerManager
import java.io.File

class TaskCreateFragment : BaseTitleBarFragment() {
    /**
     * Backs the attachment adapter. Index 0 is the add tile created in initData, and new uploads
     * are inserted at index 1. Entries are found again by id, which is a millisecond timestamp
     * taken when the entry is made.
     */
    val listData: MutableList<UploadFileBean> = mutableListOf()
    /**
     * The request body, built up gradually. The gender and location listeners write into it
     * directly, and setPostData fills the remaining fields just before submitting.
     */
    var postEventPro = PostEventProBean()
    /**
     * Assigned at the end of initView. It is shown on LOADING and dismissed on SUCCESS or ERROR of
     * postResultLiveData.
     */
    lateinit var loadingDialog: LoadingPopupView

    override fun getBodyView(): Int {
        return R.layout.fragment_task_create
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        // -1 means create mode. Any other value changes the title, triggers getMatterDetail in
        // initData and may enable the delete button.
        matterId = arguments?.getInt("matterId", -1) ?: -1
        titleBar().setTitle(if (matterId != -1) "编辑事项" else "创建事项")
        // Must be assigned before any listener runs, because every write below uses
        // serviceCustomerInfo?. and would be skipped while it is null.
        postEventPro.serviceCustomerInfo = ServiceCustomerInfo()

        // Registered with the activity as lifecycle owner, so it lives as long as the activity
        // rather than the fragment view. A posted value must be a String path, otherwise the cast
        // throws. The path is wrapped in a one-item list for uploadFile.
        LiveEventBus
            .get<Any>("TypeUpload")
            .observe(requireActivity()) {
                uploadFile(mutableListOf(it as String))
            }

        LiveEventBus
            .get<Any>("SyncTaskBindUserInfo")
            .observe(requireActivity()) {
                // Replaces the chosen demand customer. When the same-as-demand option is on, the
                // service fields are refilled from the new record so they stay in sync. Gender 1
                // shows 男, and any other value, including null, shows 女.
                bindXqUserInfo = it as CommonUseListBean.Record
                tvXqNameVal.text = bindXqUserInfo?.customerName
                if (checkedSame) {
                    tvFamily.setText(bindXqUserInfo?.contactsPhoneNumber)
                    tvServiceNameVal.setText(bindXqUserInfo?.customerName)
                    tvPhoneVal.setText(bindXqUserInfo?.telNumber)
                    tvGender.text = if (bindXqUserInfo?.gender == 1) "男" else "女"
                    postEventPro.serviceCustomerInfo?.locationId = bindXqUserInfo?.locationId
                    postEventPro.serviceCustomerInfo?.gender = bindXqUserInfo?.gender
                    tvAddress.text = bindXqUserInfo?.locationName
                }
            }

        // uploadIng blocks a second submit while a request is pending. Only the SUCCESS or ERROR
        // branch of postResultLiveData resets it. setPostData runs first so the body holds the
        // current form before state is set.
        btnSave.click2 {
            if (checkInput() && !uploadIng) {
                uploadIng = true
                setPostData()
                postEventPro.state = Constant.MatterSave
                mViewModel.postEventPorInfo(postEventPro)
            }
        }

        // Same flow as save, but with MatterPush. The success branch later reads this state to
        // choose between the publish and save toasts.
        btnPush.click2 {
            if (checkInput() && !uploadIng) {
                uploadIng = true
                setPostData()
                postEventPro.state = Constant.MatterPush
                mViewModel.postEventPorInfo(postEventPro)
            }
        }

        tvGender.click2 {
            XPopup.Builder(requireContext())
                .asCenterList("服务对象性别", arrayOf("男", "女")) { position, text ->
                    tvGender.text = text
                    // List position 0 maps to gender 1 (男) and position 1 to gender 2 (女). This
                    // matches the display rule elsewhere, where only 1 means 男.
                    postEventPro.serviceCustomerInfo?.gender = position + 1
                }
                .show()
        }
        tvDesc.doAfterTextChanged { }

        // Touching outside cannot dismiss the popup, so it stays up until the request result
        // arrives.
        loadingDialog = XPopup.Builder(requireContext())
            .dismissOnTouchOutside(false)
            .asLoading("正在提交")
    }

    /**
     * Copies the text fields into postEventPro. Gender and locationId are not read here because
     * the pickers and the toggle set them directly. Only state-2 entries become materials: for
     * [add tile, uploaded file, uploading file], exactly one Material is sent.
     */
    private fun setPostData() {
        postEventPro.remark = tvDesc.text.toString()
        postEventPro.matterName = etTaskTit.text.toString()
        postEventPro.demandCustomerId = bindXqUserInfo?.customerId
        postEventPro.serviceCustomerInfo?.contactsPhoneNumber = tvFamily.text.toString()
        postEventPro.serviceCustomerInfo?.customerName = tvServiceNameVal.text.toString()
        postEventPro.serviceCustomerInfo?.locationName = tvAddress.text.toString()
        postEventPro.serviceCustomerInfo?.telNumber = tvPhoneVal.text.toString()
        postEventPro.self = if (checkedSame) 1 else 0
        val materials = mutableListOf<Material>()
        listData.forEach {
            if (it.state == 2) {
                materials.add(Material(it.fileName, it.fileType, it.fileNetPath))
            }
        }
        postEventPro.materials = materials
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns false. The
     * service phone is required and must pass isPhone. The family phone is optional and is only
     * validated when non-empty. The description check comes after the attachment check.
     */
    private fun checkInput(): Boolean {
        if (TextUtils.isEmpty(etTaskTit.text.toString())) {
            ToastUtils.showShort("事项标题不能为空")
            return false
        }
        if (TextUtils.isEmpty(tvXqNameVal.text.toString())) {
            ToastUtils.showShort("请选择需求方")
            return false
        }
        if (TextUtils.isEmpty(tvServiceNameVal.text.toString())) {
            ToastUtils.showShort("请填写服务方名字")
            return false
        }
        if (TextUtils.isEmpty(tvPhoneVal.text.toString())) {
            ToastUtils.showShort("请填写服务方联系方式")
            return false
        }
        if (tvPhoneVal.text.toString().isNotEmpty() && !tvPhoneVal.text.toString().isPhone()) {
            ToastUtils.showShort("请输入正确的联系方式")
            return false
        }
        if (tvFamily.text.toString().isNotEmpty() && !tvFamily.text.toString().isPhone()) {
            ToastUtils.showShort("请输入正确的家属联系方式")
            return false
        }
        var success = true
        // Index 0 is the add tile and is skipped. Any other entry not in state 2, whether still
        // uploading or marked 3 after a failed upload, blocks submission.
        listData.forEachIndexed { index, uploadFileBean ->
            if (index != 0) {
                if (uploadFileBean.state != 2) {
                    success = false
                }
            }
        }

        if (!success) {
            ToastUtils.showShort("文件正在上传中,请稍后")
            return false
        }

        if (TextUtils.isEmpty(tvDesc.text.toString())) {
            ToastUtils.showShort("事项描述不能为空")
            return false
        }
        return true
    }

    lateinit var mAdapter: TaskCreateAdapter
    lateinit var mViewModel: TaskBoardViewModel
    /**
     * Set when a save or publish starts and cleared when the request ends. It prevents duplicate
     * requests from repeated taps.
     */
    var uploadIng = false

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        getTaskCreateHeader()
        // Tile width is the screen width minus 56dp, split four ways. For example, a 1080px-wide
        // screen at density 3 gives (1080 - 168) / 4 = 228px per tile.
        val w = (ScreenUtils.getAppScreenWidth() - QMUIDisplayHelper.dp2px(requireContext(), 56)) / 4
        taskCreateRv.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // The permanent add tile, with state 0. checkInput and the upload insert position both
        // assume it stays at index 0.
        listData.add(UploadFileBean(0, System.currentTimeMillis(), 0))
        mAdapter = TaskCreateAdapter(data = listData, width = w)
        // A state-0 tile opens the source chooser, and a state-2 tile previews its uploaded file.
        // Tiles in any other state ignore clicks.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item: UploadFileBean = adapter.data[position] as UploadFileBean
            when (item.state) {
                0 -> {
                    XPopup.Builder(requireContext())
                        .asBottomList(
                            "",
                            arrayOf("本地相册", "文件", "录制音频"),
                        ) { index, _ ->
                            when (index) {
                                0 -> {
                                    val config = ISListConfig.Builder()
                                        // 是否多选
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
                                        // 第一个是否显示相机
                                        .needCamera(true)
                                        // 最大选择图片数量
                                        .maxNum(1)
                                        .build()
                                    // Request code 11 is handled in onActivityResult, which reads
                                    // the "result" string list extra.
                                    ISNav.getInstance().toListActivity(this@TaskCreateFragment, config, 11)
                                }

                                // Request code 10 is handled in onActivityResult through
                                // FilePickerManager.obtainData().
                                1 -> FilePickerManager.from(this@TaskCreateFragment).enableSingleChoice().forResult(10)

                                2 -> {
                                    val intent = QMUIFragmentActivity.intentOf(
                                        requireContext(),
                                        FragmentCommonActivity::class.java,
                                        RecordAudioFragment::class.java
                                    )
                                    // Started without a request code, so onActivityResult never
                                    // sees the outcome of this screen.
                                    requireActivity().startActivity(intent)
                                }
                            }
                        }
                        .show()
                }

                2 -> {
                    val url = (adapter.data[position] as UploadFileBean).fileNetPath
                    when {
                        // The extension match is case-sensitive. A file such as "photo.JPG" falls
                        // through to FileOpenUtil instead of the image viewer.
                        url.endsWith(".jpeg") || url.endsWith(".jpg")
                                || url.endsWith(".png") || url.endsWith(".bmp") -> {
                            XPopup.Builder(requireContext())
                                .asImageViewer(null, url, false, SmartGlideImageLoader())
                                .show()
                        }

                        url.endsWith(".mp3") || url.endsWith(".amr")
                                || url.endsWith(".m4a") -> {
                            XPopup.Builder(requireContext())
                                .asCustom(AudioPlayerDialog(requireContext(), url))
                                .show()
                        }

                        else -> {
                            FileOpenUtil.openFile(
                                requireContext(),
                                url,
                                (adapter.data[position] as UploadFileBean).fileName
                            )
                        }
                    }
                }
            }
        }

        // Removes every entry carrying the clicked item's id. Because ids are creation timestamps
        // this is normally one entry, and the adapter is fully refreshed after each removal.
        mAdapter.setOnItemChildClickListener { adapter, _, position ->
            val item: UploadFileBean = adapter.data[position] as UploadFileBean
            val id = item.id
            val iterator = listData.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().id == id) {
                    iterator.remove()
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
        taskCreateRv.adapter = mAdapter

        // Drives the submit flow: LOADING shows the popup, SUCCESS finishes the activity, and
        // ERROR toasts the message. Both SUCCESS and ERROR re-enable the buttons.
        mViewModel.postResultLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    uploadIng = false
                    loadingDialog.dismiss()
                    // postEventPro.state still holds the value set by whichever button started
                    // this request.
                    if (postEventPro.state == Constant.MatterPush) {
                        ToastUtils.showShort("发布成功")
                    } else {
                        ToastUtils.showShort("保存成功")
                    }
                    requireActivity().finish()
                }

                Status.LOADING -> {
                    loadingDialog.show()
                    LogUtils.e("上传数据中------------")
                }

                Status.ERROR -> {
                    uploadIng = false
                    loadingDialog.dismiss()
                    ToastUtils.showShort(it.message)
                }
            }
        }
        // Only SUCCESS with non-null data fills the form. Other statuses leave the form empty and
        // editable.
        mViewModel.matterDetailLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    val data = it.data
                    data?.run {
                        matterBindView(data)
                    }
                }

                else -> {}
            }
        }
        // Requested after the observer above is attached, so the result is delivered to
        // matterBindView.
        if (matterId != -1) {
            mViewModel.getMatterDetail(matterId)
        }
        // A successful delete leaves the screen through onBackPressed instead of finishing with a
        // toast.
        mViewModel.deleteMatterLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    onBackPressed()
                }

                else -> {}
            }
        }
    }

    var matterId = -1
    /**
     * Set by the SyncTaskBindUserInfo event or rebuilt in matterBindView. It feeds the
     * same-as-demand toggle, and its customerId becomes demandCustomerId on submit.
     */
    var bindXqUserInfo: CommonUseListBean.Record? = null

    /**
     * Fills the form from a loaded matter. The rebuilt customer record takes its name, gender and
     * portrait from demandCustomer, but its phones and location from serviceCustomerInfo. A later
     * toggle of the same-as-demand option therefore copies that mix.
     */
    private fun matterBindView(data: MatterDetailBean) {
        checkedSame = data.self == 1
        postEventPro.matterId = data.matterId.toLong()
        bindXqUserInfo = CommonUseListBean.Record(
            data.serviceCustomerInfo?.contactsPhoneNumber,
            data.demandCustomerId,
            data.demandCustomer?.customerName,
            data.demandCustomer?.gender,
            data.demandCustomer?.headPortrait,
            data.serviceCustomerInfo?.locationId,
            data.serviceCustomerInfo?.locationName,
            data.serviceCustomerInfo?.telNumber
        )
        etTaskTit.setText(data.matterName)
        tvXqNameVal.text = data.demandCustomer?.customerName
        tvServiceNameVal.setText(data.serviceCustomerInfo?.customerName)
        tvPhoneVal.setText(data.serviceCustomerInfo?.telNumber)
        data.serviceCustomerInfo?.contactsPhoneNumber?.let {
            tvFamily.setText(it)
        }

        data.serviceCustomerInfo?.gender?.let {
            postEventPro.serviceCustomerInfo?.gender = it
            if (it == 1) {
                tvGender.text = "男"
            } else {
                tvGender.text = "女"
            }
        }


        // Redraws the toggle icon to match the loaded self flag, since getTaskCreateHeader drew it
        // unchecked.
        tvSameUser.sizeDrawable(
            SizeUtils.dp2px(18f),
            if (checkedSame) R.drawable.icon_task_checked else R.drawable.icon_task_unchecked
        )
        data.serviceCustomerInfo?.locationId?.let { id ->
            postEventPro.serviceCustomerInfo?.locationId = id
            data.serviceCustomerInfo?.locationName?.let { locationName ->
                postEventPro.serviceCustomerInfo?.locationName = locationName
                tvAddress.text = locationName
            }
        }

        // Existing materials are appended as state-2 tiles, so they count as uploaded. Their ids
        // are the current time plus 1, 2 and so on: two materials loaded at time T get T+1 and
        // T+2. When fileUrl is empty, fileName is stored in the URL slot instead.
        data.materials?.let {
            var index = System.currentTimeMillis()
            if (it.isNotEmpty()) {
                it.forEach { item ->
                    LogUtils.e("获取的图片链接为" + item.fileUrl)
                    val bean = UploadFileBean(
                        2,
                        index++ + 1,
                        0,
                        item.fileName,
                        null,
                        if (TextUtils.isEmpty(item.fileUrl)) item.fileName else item.fileUrl,
                        ""
                    )
                    listData.add(bean)
                }
                mAdapter.setList(listData)
            }

        }
        tvDesc.setText(data.remark)
        // A non-zero sourceId locks the description field and shows the tip. The delete button
        // below is offered only when sourceId is 0.
        if (data.sourceId != 0) {
            tvModifyDescTip.visible()
            tvDesc.isFocusable = false
            tvDesc.isFocusableInTouchMode = false
        }
        postEventPro.demandCustomerId = data.demandCustomerId

        // Delete is available only in edit mode for matters whose sourceId is 0. The deletion
        // result comes back through deleteMatterLiveData.
        if (matterId != -1 && data.sourceId == 0) {
            titleBar().setRightImage(drawable(R.drawable.icon_matter_white_del))
            titleBar().rightImageView().click2 {
                XPopup.Builder(requireContext())
                    .asConfirm(
                        "",
                        "确定要删除该事项吗？",
                        "取消",
                        "确认",
                        {
                            mViewModel.deleteMatterById(matterId)
                        },
                        {

                        },
                        false,
                        R.layout.dialog_confirm_v4
                    )
                    .show()
            }
        }
    }

    /**
     * Whether the service customer mirrors the demand customer. Sent as self (1 or 0), and set
     * from data.self when editing.
     */
    var checkedSame = false

    /**
     * Marks the required labels with a red dot, draws the toggle unchecked, and wires the toggle,
     * customer and address click handlers.
     */
    private fun getTaskCreateHeader() {
        val w = QMUIDisplayHelper.dp2px(requireContext(), 8)
        tvMatterTitKey.sizeDrawable(w, R.drawable.icon_red_point)
        tvXqName.sizeDrawable(w, R.drawable.icon_red_point)
        tvPhone.sizeDrawable(w, R.drawable.icon_red_point)
        tvServiceName.sizeDrawable(w, R.drawable.icon_red_point)
        tvSameUser.sizeDrawable(SizeUtils.dp2px(18f), R.drawable.icon_task_unchecked)
        tvSameUser.click2 {
            // The toggle works only after a demand customer is shown. Unchecking clears the copied
            // fields and the gender and locationId in postEventPro. Checking copies them from
            // bindXqUserInfo. locationName needs no reset because setPostData reads it from
            // tvAddress.
            if (tvXqNameVal.text.toString().isNotEmpty()) {
                if (checkedSame) {
                    tvSameUser.sizeDrawable(SizeUtils.dp2px(18f), R.drawable.icon_task_unchecked)
                    postEventPro.serviceCustomerInfo?.gender = null
                    postEventPro.serviceCustomerInfo?.locationId = null
                    tvFamily.setText("")
                    tvServiceNameVal.setText("")
                    tvPhoneVal.setText("")
                    tvGender.text = ""
                    tvAddress.text = ""
                } else {
                    tvSameUser.sizeDrawable(SizeUtils.dp2px(18f), R.drawable.icon_task_checked)
                    tvFamily.setText(bindXqUserInfo?.contactsPhoneNumber)
                    tvServiceNameVal.setText(bindXqUserInfo?.customerName)
                    tvPhoneVal.setText(bindXqUserInfo?.telNumber)
                    tvGender.text = if (bindXqUserInfo?.gender == 1) "男" else "女"
                    tvAddress.text = bindXqUserInfo?.locationName
                    postEventPro.serviceCustomerInfo?.locationId = bindXqUserInfo?.locationId
                    postEventPro.serviceCustomerInfo?.gender = bindXqUserInfo?.gender
                }
                checkedSame = !checkedSame
            } else {
                ToastUtils.showShort("请先选择需求方")
            }
        }
        // the chosen customer comes back through the "SyncTaskBindUserInfo" event
        tvXqNameVal.click2 {
            RouteUtil.matterRelateToUserAction(it.context)
        }
        tvAddress.click2 {
            // Mode 0 is passed to AddressPicker. Only the picked city is used: its name fills the
            // field and its code, parsed to Int, becomes locationId.
            val picker = AddressPicker(requireActivity())
            picker.setAddressMode(0)
            picker.setOnAddressPickedListener { _, city, _ ->
                tvAddress.text = city.name
                postEventPro.serviceCustomerInfo?.locationId = city.code.toInt()
                postEventPro.serviceCustomerInfo?.locationName = city.name
            }
            picker.show()
        }
        tvTaskDescKey.sizeDrawable(w, R.drawable.icon_red_point)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results with data are handled. Code 10 is the file picker and code 11 is
        // the image selector.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                10 -> {
                    uploadFile(FilePickerManager.obtainData())
                }

                11 -> {
                    val urls = data.getStringArrayListExtra("result")
                    uploadFile(urls ?: arrayListOf())
                }

            }
        }
    }

    /**
     * Uploads only the first path in the list. Anything thrown in this block is caught and
     * ignored; for an empty list, File(null) throws and nothing is added.
     */
    private fun uploadFile(filePaths: List<String>) {
        try {
            val file = File(filePaths.firstOrNull())
            val index = System.currentTimeMillis()
            // The new tile goes right after the add tile, with id set to the current milliseconds.
            // The callback uses that id to find the tile again. Notified positions add
            // headerLayoutCount because adapter positions include headers.
            listData.add(1, UploadFileBean(1, index, 0, "", null, "", file.absolutePath))
            listData.forEachIndexed { indx, uploadFileBean ->
                if (uploadFileBean.id == index) mAdapter.notifyItemInserted(indx + mAdapter.headerLayoutCount)
            }
            FileUploadManager.getInstance(requireContext()).putObject("eventPro", file, object : UploadCallback {
                override fun uploadProcess(percentage: Float) {
                }

                // On success the tile becomes state 2 and takes the server URL, name and type, so
                // it can be previewed and sent. On failure it becomes state 3, which keeps
                // checkInput failing until the tile is removed.
                override fun uploadFinish(isSuccess: Boolean, material: com.garvefen.common.bean.Material?) {
                    if (isSuccess) {
                        listData.forEachIndexed { indx, uploadFileBean ->
                            if (uploadFileBean.id == index) {
                                uploadFileBean.state = 2
                                // Uses !!, so a successful callback that returns a null URL or
                                // null name throws here.
                                uploadFileBean.fileNetPath = material?.file_url!!
                                uploadFileBean.fileName = material.file_name!!
                                uploadFileBean.fileType = material.file_type
                                mAdapter.notifyItemChanged(indx + mAdapter.headerLayoutCount)
                            }
                        }
                    } else {
                        listData.forEachIndexed { indx, uploadFileBean ->
                            if (uploadFileBean.id == index) {
                                uploadFileBean.state = 3
                                mAdapter.notifyItemChanged(indx + mAdapter.headerLayoutCount)
                            }
                        }
                    }
                }

            })
        } catch (e: Exception) {
        }
    }

    companion object
}
