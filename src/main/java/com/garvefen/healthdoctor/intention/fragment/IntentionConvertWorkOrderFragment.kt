/*
 * Turns an intention record, passed in the arguments as JSON, into a work-order submission that
 * can be published or saved. initView builds a nested-scroll layout: the top area is an inflated
 * header with customer details, title, description, owner and an attachment strip, and the bottom
 * area is a list of matters. Both are then prefilled from the intention. Attachments come from the
 * pickers or a LiveEventBus event and go through uploadFile, which inserts a pending entry in
 * listData and updates its state when the upload callback returns. Matters and the chosen owner
 * come back through LiveEventBus observers registered in initData. A submit runs checkInput, then
 * setPostParams copies the header and lists into workOrderPostParams, and the view model's
 * LiveData then drives the loading dialog and closes the screen.
 */
package com.garvefen.healthdoctor.intention.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.doAfterTextChanged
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
import com.lxj.xpopup.interfaces.OnSelectListener
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomAreaBehavior
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomRecyclerView
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedScrollLayout
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopAreaBehavior
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopLinearLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.network.Status
import com.garvefen.common.upload.FileUploadManager
import com.garvefen.common.upload.UploadCallback
import com.garvefen.common.widget.TIMMentionEditText
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.bean.IntentionDetailBean
import com.garvefen.healthdoctor.intention.bean.IntentionToWorkOrderPostBean
import com.garvefen.healthdoctor.intention.vm.IntentionViewModel
import com.garvefen.healthdoctor.record.AudioPlayerDialog
import com.garvefen.healthdoctor.record.RecordAudioFragment
import com.garvefen.healthdoctor.taskBoard.Constant
import com.garvefen.healthdoctor.taskBoard.adapter.TaskCreateAdapter
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.OperateItemBean
import com.garvefen.healthdoctor.taskBoard.bean.PostEventProBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import com.garvefen.healthdoctor.taskBoard.fragment.DoctorListFragment
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.workOrder.adapter.MatterListAdapter
import com.garvefen.healthdoctor.workOrder.dialog.WorkOrderOperateDialog
import com.garvefen.healthdoctor.workOrder.fragment.WorkOrderMatterCreateFragment
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import java.io.File
import me.rosuh.filepicker.config.FilePickerManager

/**
 * 意向转工单
 */
class IntentionConvertWorkOrderFragment:BaseTitleBarFragment() {

    /**
     * Holds headerView as the top area of the nested scroll layout; it must exist before
     * getWorkOrderHeaderView runs, because inflation uses it as the parent for layout params.
     */
    lateinit var mTopLinearLayout:QMUIContinuousNestedTopLinearLayout
    /**
     * Built in code rather than inflated, and shows matterListData through mMatterAdapter.
     */
    private lateinit var mBottomRecyclerView: QMUIContinuousNestedBottomRecyclerView//事项列表
    lateinit var mMatterAdapter: MatterListAdapter
    /**
     * The matters in display order; edits find their entry by createTime, while deletes use the
     * adapter position directly.
     */
    val matterListData = mutableListOf<PostEventProBean>()

    /**
     * Index 0 is always the add tile (state 0) put in by initView; uploads are inserted at index 1
     * and prefilled files are appended. Each entry's id is a millisecond-based Long that lets the
     * async upload callback find its entry again.
     */
    val listData:MutableList<UploadFileBean> = mutableListOf()//添加文件的列表数据
    /**
     * Assigned only inside getWorkOrderHeaderView, so every findViewById on it must come after
     * that call in initView.
     */
    lateinit var headerView: View
    lateinit var mFileAdapter: TaskCreateAdapter

    lateinit var mContext:Context
    /**
     * Filled in stages: sourceId, customer and demandCustomerId in bindDefaultDataToView, doctorId
     * from the owner event, state on button click, and the rest in setPostParams. The success
     * observer reads state and sourceId back from it.
     */
    private val workOrderPostParams:IntentionToWorkOrderPostBean=IntentionToWorkOrderPostBean()//提交参数


    /**
     * ViewModel
     */
    lateinit var mViewModel: IntentionViewModel
    lateinit var mTbViewModel:TaskBoardViewModel

    /**
     * 加载框
     */
    lateinit var loadingDialog:LoadingPopupView

    /**
     * The returned layout must contain mCoordinatorLayout, btnPush and btnSave, which initView
     * looks up.
     */
    override fun getBodyView(): Int {
        return R.layout.fragment_intention_to_work_order
    }

    /**
     * The order of steps matters: the header is built before the attachment strip is wired, and
     * the placeholder is added before bindDefaultDataToView, which appends prefilled files after
     * it and refreshes mFileAdapter.
     */
    override fun initView(rootView: View) {
        super.initView(rootView)
        titleBar().setTitle("转为需求")
        mContext=requireContext()
        mBottomRecyclerView= QMUIContinuousNestedBottomRecyclerView(requireContext())
        mBottomRecyclerView.layoutManager=LinearLayoutManager(requireContext())
        mMatterAdapter=MatterListAdapter(data = matterListData)
        // Only the tvWaitTaskAction child reacts; it opens the edit/delete dialog with the bound
        // bean and its current adapter position.
        mMatterAdapter.setOnItemChildClickListener { adapter, view, position ->
            when(view.id){
                R.id.tvWaitTaskAction ->{//删除编辑
                    taskAction(adapter.data[position] as PostEventProBean,position)
                }
            }
        }
        mBottomRecyclerView.adapter=mMatterAdapter
        // Created before getWorkOrderHeaderView is called, because that method inflates against
        // this layout.
        mTopLinearLayout= QMUIContinuousNestedTopLinearLayout(mContext)
        mTopLinearLayout.addView(getWorkOrderHeaderView())

        // The top area wraps its content and the bottom list fills the rest. The two QMUI
        // behaviors let the header scroll away first and then hand scrolling on to the matter
        // list.
        requireView().findViewById<QMUIContinuousNestedScrollLayout> (R.id.mCoordinatorLayout).apply {
            val topLp =  CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            topLp.behavior = QMUIContinuousNestedTopAreaBehavior(mContext)
            setTopAreaView(mTopLinearLayout, topLp)
            val bottomLp =  CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            bottomLp.behavior = QMUIContinuousNestedBottomAreaBehavior()
            setBottomAreaView(mBottomRecyclerView, bottomLp)
        }
        // Publish and save differ only in the state written here. State is set before
        // setPostParams and the post, because the success observer reads it later to choose its
        // toast.
        requireView().findViewById<View>(R.id.btnPush).click2 {
            if(checkInput()){
                workOrderPostParams.state=Constant.WorkOrderPush
                setPostParams()
                mViewModel.postIntentionToWorkOrder(workOrderPostParams)
            }
        }
        requireView().findViewById<View>(R.id.btnSave).click2 {
            if(checkInput()){
                workOrderPostParams.state=Constant.WorkOrderSave
                setPostParams()
                mViewModel.postIntentionToWorkOrder(workOrderPostParams)
            }
        }

        // Four tiles share the screen width minus 56dp. For example, a 1080px screen at density 3
        // loses 168px, giving (1080-168)/4 = 228px per tile.
        val itemWidth = (ScreenUtils.getAppScreenWidth()-QMUIDisplayHelper.dp2px(requireContext(), 56)) / 4
        val taskCreateRvLayoutManager=LinearLayoutManager(requireContext(),LinearLayoutManager.HORIZONTAL,false)

        headerView.findViewById<RecyclerView>(R.id.taskCreateRv).layoutManager=taskCreateRvLayoutManager
        // The add tile: state 0 with empty paths. checkInput skips index 0 and uploadFile inserts
        // at index 1, so this tile stays first.
        listData.add(UploadFileBean(0,System.currentTimeMillis(),0,"",null,"","",0))
        mFileAdapter =TaskCreateAdapter(data = listData, width = itemWidth)
        // Taps are handled by state: 0 opens the source chooser, 2 previews the uploaded file, and
        // 1 (uploading) or any other state does nothing.
        mFileAdapter.setOnItemClickListener { adapter, view, position ->
            val uploadData=adapter.data[position] as UploadFileBean
            when(uploadData.state){
                0->{//+号
                    XPopup.Builder(requireContext())
                        .asBottomList("", arrayOf("本地相册", "文件","录制音频"),
                            OnSelectListener { position, text ->
                                when (position) {
                                    0 -> {
                                        // Picks a single image with the camera allowed and no
                                        // cropping; request code 11 is handled in
                                        // onActivityResult, which reads the "result" extra.
                                        val config =
                                            ISListConfig.Builder()
                                                .multiSelect(false)
                                                .rememberSelected(false)
                                                .btnBgColor(Color.GRAY)
                                                .btnTextColor(Color.BLUE)
                                                .statusBarColor(Color.parseColor("#538EFF"))
                                                .title("图片")
                                                .titleColor(Color.WHITE)
                                                .titleBgColor(Color.parseColor("#538EFF"))
                                                .needCrop(
                                                    false
                                                )
                                                .needCamera(true)
                                                .maxNum(1)
                                                .build()
                                        ISNav.getInstance().toListActivity(this, config, 11)
                                    }
                                    1 -> {
                                        // Single-choice file picker under request code 10;
                                        // onActivityResult reads the chosen paths from
                                        // FilePickerManager.obtainData rather than from the
                                        // Intent.
                                        FilePickerManager.from(this)
                                            .enableSingleChoice()
                                            .forResult(10)
                                    }
                                    // No result is requested for recording; the only way shown for
                                    // a path to arrive outside onActivityResult is the
                                    // "TypeUpload" event observed in initData.
                                    2 -> {
                                        //录音
                                        val intent= QMUIFragmentActivity.intentOf(requireContext(),FragmentCommonActivity::class.java,RecordAudioFragment::class.java)
                                        requireActivity().startActivity(intent)
                                    }
                                }
                            })
                        .show()
                }
                // The suffix of fileNetPath picks the viewer: image suffixes open the image
                // viewer, audio suffixes open AudioPlayerDialog, and anything else goes to
                // FileOpenUtil with the file name. Matching is case-sensitive, so ".JPG" falls to
                // the last branch.
                2->{
                    if((adapter.data[position] as UploadFileBean).fileNetPath.endsWith(".jpeg")||
                        (adapter.data[position] as UploadFileBean).fileNetPath.endsWith(".jpg")||
                        (adapter.data[position] as UploadFileBean).fileNetPath.endsWith(".png")||
                        (adapter.data[position] as UploadFileBean).fileNetPath.endsWith(".bmp")){
                        XPopup.Builder(requireContext())
                            .asImageViewer(null, (adapter.data[position] as UploadFileBean).fileNetPath, false, SmartGlideImageLoader()
                            )
                            .show()
                    }else if((adapter.data[position] as UploadFileBean).fileNetPath.endsWith(".mp3")||
                        (adapter.data[position] as UploadFileBean).fileNetPath.endsWith(".amr")||
                        (adapter.data[position] as UploadFileBean).fileNetPath.endsWith(".m4a")){
                        XPopup.Builder(requireContext())
                            .asCustom(
                                AudioPlayerDialog(
                                    requireContext(),
                                    (adapter.data[position] as UploadFileBean).fileNetPath
                                )
                            )
                            .show()
                    }else{
                        //文件可以直接打开
                        FileOpenUtil.openFile(requireContext(),
                            (adapter.data[position] as UploadFileBean).fileNetPath, (adapter.data[position] as UploadFileBean).fileName
                        )
                    }
                }
                else->{
                }
            }
        }
        // Delete removes by id, not by position, scanning the whole list; ids are per-entry
        // timestamps, so one tap normally removes one entry.
        mFileAdapter.setOnItemChildClickListener { adapter, view, position ->
            val id=(adapter.data[position] as UploadFileBean).id
            val iterator = listData.iterator()
            while (iterator.hasNext()) {
                val p = iterator.next()
                if (p.id == id) {
                    iterator.remove()
                    mFileAdapter.notifyDataSetChanged()
                }
            }
        }
        headerView.findViewById<RecyclerView>(R.id.taskCreateRv).adapter=mFileAdapter
        //等待界面
        loadingDialog = XPopup.Builder(requireContext())
            .dismissOnTouchOutside(false)
            .asLoading("正在提交")

        //默认数据
        val intentionDetail = arguments?.getString("intentionDetail") ?: ""
        // The "intentionDetail" argument holds the intention as JSON, and an empty string is used
        // when it is absent.
        val currentData = GsonUtils.fromJson(intentionDetail, IntentionDetailBean::class.java)
        bindDefaultDataToView(currentData)
    }

    /**
     * Copies the intention's identifiers into workOrderPostParams and fills the header. The
     * customer info is rebuilt field by field, so any field missing in the source ends up null in
     * the new ServiceCustomerInfo.
     */
    private fun bindDefaultDataToView(currentData: IntentionDetailBean) {

        workOrderPostParams.sourceId=currentData.workOrderId
        workOrderPostParams.serviceCustomerInfo= ServiceCustomerInfo(
            currentData.serviceCustomerInfo?.contactsPhoneNumber,
            currentData.serviceCustomerInfo?.customerName,
            currentData.serviceCustomerInfo?.gender,
            currentData.serviceCustomerInfo?.locationId,
            currentData.serviceCustomerInfo?.locationName,
            currentData.serviceCustomerInfo?.telNumber,
            currentData.serviceCustomerInfo?.headPortrait
        )
        workOrderPostParams.demandCustomerId=currentData.demandCustomerId

        // Phone, demand customer name and service customer name show "-" when null or empty; the
        // contact, gender and address fields below are written as they are.
        headerView.findViewById<TextView>(R.id.tvPhoneVal).text=if(currentData.serviceCustomerInfo?.telNumber.isNullOrEmpty()){ "-" }else{currentData.serviceCustomerInfo?.telNumber}
        headerView.findViewById<TextView>(R.id.tvXqNameVal).text=if(currentData.demandCustomer?.customerName.isNullOrEmpty()){ "-" }else{currentData.demandCustomer?.customerName}
        headerView.findViewById<TextView>(R.id.tvServiceNameVal).text=if(currentData.serviceCustomerInfo?.customerName.isNullOrEmpty()){ "-" }else{currentData.serviceCustomerInfo?.customerName}
        headerView.findViewById<TextView>(R.id.tvFamily).text=currentData.serviceCustomerInfo?.contactsPhoneNumber
        // Only gender 1 gets the first label; any other value, null included, shows the second.
        headerView.findViewById<TextView>(R.id.tvGender).text= if (currentData.serviceCustomerInfo?.gender==1){"男"}else{"女"}
        headerView.findViewById<TextView>(R.id.tvAddress).text=currentData.serviceCustomerInfo?.locationName
        //需求标题
        headerView.findViewById<EditText>(R.id.etTaskTit).setText(currentData.workOrderName)
        //需求描述
        headerView.findViewById<TIMMentionEditText>(R.id.tvDesc).setText(currentData.remark)

        // Sounds are added as already uploaded (state 2), so checkInput treats them as finished
        // and setPostParams sends them as materials. Ids are index + t + 1; with t = 1000, three
        // sounds get 1001, 1002 and 1003. fileNetPath falls back to fileName when fileUrl is
        // empty.
        currentData.sounds?.let { soundsList->
            var currentlistnumber=System.currentTimeMillis()
            if(soundsList.isNotEmpty()){
                headerView.findViewById<RecyclerView>(R.id.taskCreateRv).visible()
                soundsList.forEachIndexed { index, eventProCollectBean ->
                        listData.add(
                        UploadFileBean(
                            2,
                            index + currentlistnumber + 1,
                            0,
                            eventProCollectBean.fileName,
                            null,
                        if (TextUtils.isEmpty(eventProCollectBean.fileUrl)) {eventProCollectBean.fileName}else{eventProCollectBean.fileUrl},
                            "",
                            0
                        )
                    )
                }
                mFileAdapter.setList(listData)
            }
        }

        // Material ids use the current list size instead of the index. With the add tile plus two
        // sounds and t = 2000, the first material gets 3 + 2000 + 1 = 2004 and the next gets 2005,
        // since the list grows by one each time.
        currentData.materials?.let { material->
            var currentlistnumber=System.currentTimeMillis()
            if(material.isNotEmpty()){
                headerView.findViewById<RecyclerView>(R.id.taskCreateRv).visible()
                material.forEachIndexed { index, eventProCollectBean ->
                    listData.add(
                        UploadFileBean(
                            2,
                            listData.size + currentlistnumber + 1,
                            0,
                            eventProCollectBean.fileName,
                            null,
                            if (TextUtils.isEmpty(eventProCollectBean.fileUrl)) {eventProCollectBean.fileName}else{eventProCollectBean.fileUrl},
                            "",
                            0
                        )
                    )
                }
                mFileAdapter.setList(listData)
            }
        }

    }

    /**
     * Gets the view models and registers every observer. Most use the activity as lifecycle owner;
     * the owner-selection observer uses the fragment.
     */
    override fun initData() {
        mViewModel= getVM(IntentionViewModel::class.java)
        mTbViewModel= getVM(TaskBoardViewModel::class.java)

        mViewModel.apply {
            // LOADING shows the dialog. SUCCESS dismisses it, shows a toast chosen by the
            // submitted state, posts sourceId on "IntentionSchedule" and leaves the screen. ERROR
            // only dismisses it, so the inputs stay for a retry.
            intentionToWorkOrderLiveData.observe(requireActivity()){
                when(it.status){
                    Status.SUCCESS -> {
                        loadingDialog.dismiss()
                        if(workOrderPostParams.state==Constant.WorkOrderPush){
                            ToastUtils.showShort("发布成功")
                        }else{
                            ToastUtils.showShort("保存成功")
                        }
                        LiveEventBus.get<Any>("IntentionSchedule").post(workOrderPostParams.sourceId)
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

        //绑定负责人
        LiveEventBus.get<Any>("SyncTaskBindUserInfo").observe(this){
            // The payload is cast to QueryDoctorListBean.Record. Its name fills tvFzNameVal, which
            // is the field checkInput tests to see whether an owner was chosen.
            val data=it as QueryDoctorListBean.Record
            workOrderPostParams.doctorId=data.doctorId
            headerView.findViewById<TextView>(R.id.tvFzNameVal).text=data.doctorName
        }
        //收到文件路径后上传
        LiveEventBus.get<Any>("TypeUpload").observe(requireActivity()) {
            // The payload must be a String path; it is uploaded as a one-element list.
            val filePath = it as String
            uploadFile(mutableListOf(filePath))
        }
        //事项新增或编辑的时候会传递值过来
        LiveEventBus.get<Any>("MatterConfirm").observe(requireActivity()){
            val postEventPro=it as PostEventProBean
            // With a createTime, the last matter with the same createTime is replaced in place; if
            // none matches, the event is ignored.
            postEventPro.createTime?.run {
                var indexValue=-1
                matterListData.forEachIndexed { index, postEventProBean ->
                    if(postEventProBean.createTime==this){//已经存在列表中,替换即可
                        indexValue=index
                    }
                }
                if(indexValue!=-1){
                    matterListData[indexValue]=postEventPro
                    mMatterAdapter.setList(matterListData)
                }
            }?:let{
                // A matter without createTime is new. It is stamped with the current time to the
                // millisecond, which then serves as its key for later edits.
                postEventPro.createTime= TimeUtils.millis2String(System.currentTimeMillis(),"yyyy/MM/dd HH:mm:ss.SSS")
                matterListData.add(postEventPro)
                mMatterAdapter.setList(matterListData)
            }
        }
        //事项删除的时候传递位置过来
        LiveEventBus.get<Any>("MatterDeleteStr").observe(requireActivity()){
            val postion=it as Int
            // The payload is a position in matterListData, removed and then announced to the
            // adapter as a single removal.
            matterListData.removeAt(postion)
            mMatterAdapter.notifyItemRemoved(postion)
        }
    }

    /**
     * Must run right before posting, since it reads the title and description text at that moment.
     * Only entries in state 2 become materials, so the add tile is never sent. Each matter is
     * mapped into the post bean's Matter type, and its materials list is cast to MutableList.
     */
    private fun setPostParams(){
        workOrderPostParams.remark=headerView.findViewById<TIMMentionEditText>(R.id.tvDesc).text.toString()
        workOrderPostParams.workOrderName=headerView.findViewById<EditText>(R.id.etTaskTit).text.toString()
        val sourceList=mutableListOf<Material>()
        listData.forEach {
            if(it.state==2){//检测上传成功的数据
                val source= Material(
                    it.fileName,
                    it.fileType,
                    it.fileNetPath
                )
                sourceList.add(source)
            }
        }
        workOrderPostParams.materials=sourceList

        val matters=mutableListOf<IntentionToWorkOrderPostBean.Matter>()
        matterListData.forEach {
            val newMatterList=IntentionToWorkOrderPostBean.Matter(
                demandCustomerId = it.demandCustomerId,
                materials = it.materials as MutableList<Material>,
                matterName = it.matterName,
                remark=it.remark,
                self = it.self,
                serviceCustomerInfo = it.serviceCustomerInfo
            )
            matters.add(newMatterList)
        }
        workOrderPostParams.matterList=matters
    }

    /**
     *  事项的编辑和删除任务
     */
    private fun taskAction(bean:PostEventProBean,position:Int){
        val dialog = WorkOrderOperateDialog(
            requireContext(),
            "事项操作",
            mutableListOf(
                OperateItemBean(100, "编辑事项"),
                OperateItemBean(101, "删除事项")
            ),
            object : WorkOrderOperateDialog.OnItemClickListener {
                override fun action(noteType: Int) {
                    when (noteType) {
                        100 -> {
                            //编辑事项
                            val bundle = Bundle()
                            bundle.putString("matterData", GsonUtils.toJson(bean))
                            bundle.putInt("position", position)
                            val intent =
                                QMUIFragmentActivity.intentOf(
                                    requireContext(),
                                    FragmentCommonActivity::class.java,
                                    WorkOrderMatterCreateFragment::class.java,
                                    bundle
                                )
                            requireActivity().startActivity(intent)
                        }
                        101 -> {
                            //删除事项
                            matterListData.removeAt(position)
                            mMatterAdapter.notifyItemRemoved(position)
                        }
                    }
                }
            }
        )
        XPopup.Builder(requireContext())
            .asCustom(dialog)
            .show()
    }

    /**
     * 生成workorderheadview
     */
    private fun getWorkOrderHeaderView():View{

        headerView =LayoutInflater.from(requireContext()).inflate(
            R.layout.intention_work_order_header_view,
            mTopLinearLayout,
            false
        )

        headerView.findViewById<TextView>(R.id.tvFzNameVal).sizeDrawable(SizeUtils.dp2px(18f),0,0,R.drawable.icon_right_into,0)
        headerView.findViewById<TextView>(R.id.tvXqName).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point,0,0,0)
        headerView.findViewById<TextView>(R.id.tvMatterTitKey).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point,0,0,0)
        headerView.findViewById<TextView>(R.id.tvTaskDescKey).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point,0,0,0)
        headerView.findViewById<TextView>(R.id.tvXqName).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point,0,0,0)
        headerView.findViewById<TextView>(R.id.tvPhone).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point,0,0,0)
        headerView.findViewById<TextView>(R.id.tvServiceName).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point,0,0,0)

        //负责人
        headerView.findViewById<TextView>(R.id.tvFzName).sizeDrawable(SizeUtils.dp2px(8f),R.drawable.icon_red_point,0,0,0)

        headerView.findViewById<TextView>(R.id.btnAddTask).let {
            it.sizeDrawable(SizeUtils.dp2px(20f), R.drawable.icon_task_add, 0, 0, 0)
            it.click2 {
                //新建事项
                val bundle = Bundle()
                val intent =
                    QMUIFragmentActivity.intentOf(
                        requireContext(),
                        FragmentCommonActivity::class.java,
                        WorkOrderMatterCreateFragment::class.java,
                        bundle
                    )
                requireActivity().startActivity(intent)
            }
        }
        headerView.findViewById<TextView>(R.id.tvFzNameVal).click2 {
            //选择负责人
            FragContainerActivity.start("顾问列表", DoctorListFragment::class.java.name)
        }
        headerView.findViewById<TIMMentionEditText>(R.id.tvDesc).doAfterTextChanged {
        }

        return headerView
    }

    /**
     * 检测参数判断是否可提交
     */
    private fun checkInput():Boolean{
        if(TextUtils.isEmpty(headerView.findViewById<EditText>(R.id.etTaskTit).text.toString())){
            ToastUtils.showShort("需求标题不能为空")
            return false
        }

        if(TextUtils.isEmpty(headerView.findViewById<TextView>(R.id.tvFzNameVal).text.toString())){
            ToastUtils.showShort("请选择负责人")
            return false
        }

        // Every entry after index 0 must be in state 2. For example, [add tile, state 2, state 3]
        // fails at index 2, and stays blocked until that entry is deleted.
        var isUploadFinish=true
        listData.forEachIndexed { index, uploadFileBean ->
            if(index!=0&&uploadFileBean.state!=2){
                isUploadFinish=false
            }
        }
        if(!isUploadFinish){
            ToastUtils.showShort("文件正在上传中,请稍后")
            return false
        }

        if(TextUtils.isEmpty(headerView.findViewById<TIMMentionEditText>(R.id.tvDesc).text.toString())){
            ToastUtils.showShort("需求描述不能为空")
            return false
        }

        return true
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result with non-null data is handled, so a cancelled picker changes
        // nothing.
        if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
            when (requestCode) {
                10 -> {
                    val fileNumberList: List<String> = FilePickerManager.obtainData()
                    uploadFile(fileNumberList)
                }
                11 -> {
                    // 图片选择结果回调
                    val pathList =
                        data.getStringArrayListExtra("result")
                    // A missing "result" list becomes empty, which uploadFile turns into a silent
                    // no-op.
                    uploadFile(pathList?:arrayListOf<String>())
                }
            }
        }
    }

    /**
     * 上传文件
     */
    private fun uploadFile(fileNumberList:List<String>){

        try {
            val file=File(fileNumberList.firstOrNull())

            /**
             * 数据列表更新
             */
            val currentlistnumber=System.currentTimeMillis()
            // The new entry starts in state 1 at index 1, just after the add tile; its id, the
            // current millis, is how the callback finds it again.
            listData.add(1,UploadFileBean(1,currentlistnumber,0,"",null,"",file.absolutePath,0))
            listData.forEachIndexed { index, uploadFileBean ->
                if(uploadFileBean.id==currentlistnumber){
                    // Adapter positions include header views, so the list index is offset by
                    // headerLayoutCount.
                    mFileAdapter.notifyItemInserted(index+mFileAdapter.headerLayoutCount)
                }
            }
            // The callback searches by id instead of reusing the index, because later inserts at
            // index 1 or deletions can move the entry before the upload finishes.
            FileUploadManager.getInstance(requireContext()).putObject("eventPro", file,object : UploadCallback {
                override fun uploadFinish(isComplete: Boolean, material: com.garvefen.common.bean.Material?) {
                    if(isComplete){
                        listData.forEachIndexed { pos, uploadFileBean ->
                            if(uploadFileBean.id==currentlistnumber){
                                // On success, state 2 plus the server URL, name and type make the
                                // entry previewable, let it pass checkInput and include it in
                                // setPostParams.
                                uploadFileBean.state=2
                                uploadFileBean.fileNetPath=material?.file_url!!
                                uploadFileBean.fileName=material?.file_name ?: ""
                                uploadFileBean.fileType=material?.file_type
                                mFileAdapter.notifyItemChanged(pos+mFileAdapter.headerLayoutCount)
                            }
                        }
                    }else{
                        listData.forEachIndexed { pos, uploadFileBean ->
                            if(uploadFileBean.id==currentlistnumber){
                                // On failure, state 3 keeps the entry in the list; checkInput then
                                // blocks submission until the user deletes it.
                                uploadFileBean.state=3
                                mFileAdapter.notifyItemChanged(pos+mFileAdapter.headerLayoutCount)
                            }
                        }
                    }
                }

                override fun uploadProcess(curProcess: Float) {
                }
            })

        }catch (e:Exception){

        }
    }
}
