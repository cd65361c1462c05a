/*
 * Shows a refreshable list of the files attached to a course term. When the screen is opened for
 * uploading, it also lets the user add a file from the gallery, the camera or the system file
 * picker. initView stores the term, order and customer ids from the intent and sets the
 * pull-to-refresh to one of four ProjectVM list requests, chosen by AppVm.isDoctor() and
 * isUploading. initData observes the matching ProjectVM data and starts the first refresh. Every
 * upload path sends the file through projectVM.uploadFile, clears uploadingData, then calls the
 * doctor or term add request, and the observed add result reloads the list.
 */
package com.garvefen.common.course.act

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.style.PictureSelectorStyle
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.R
import com.garvefen.common.act.CameraActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.ProjectBean.ProjectTermFileBean
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.pictureselect.GlideEngine
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ProjectVM

import java.io.File
import java.util.Locale

import kotlinx.android.synthetic.main.layout_common_refresh_list.*
import kotlinx.coroutines.launch

class ClassDataActivity : TitleBarActivity() {

    override fun getBodyLayout() = R.layout.layout_common_refresh_list

    /**
     * Read from the "is_uploading" extra. When true, the title bar gets an add button and the
     * loading popup is built. It also decides which list request a refresh sends.
     */
    var isUploading = false//是否是上传资料

    override fun initView() {
        super.initView()
        val title =intent.getStringExtra("title")?:""
        isUploading = intent.getBooleanExtra("is_uploading",false)
        // Each id defaults to 0 when its extra is missing, and that 0 is sent to the list and add
        // requests as is.
        termId = intent.getLongExtra("termId",0)//课程期数id
        orderId = intent.getLongExtra("orderId",0)
        customerId = intent.getLongExtra("customerId",0)
        titleBar().setup(title = title)
        if(isUploading){
            titleBar().setupRightImage(R.mipmap.icon_add_blue, SizeUtils.dp2px(10f) )
            titleBar().rightImageView().click {
                showUploadPop()
            }
            // Back press and outside touch cannot close the popup, so only the uploadingData
            // observer in initData shows or hides it.
            loadingPopupView = XPopup.Builder(this).dismissOnBackPressed(false).dismissOnTouchOutside(false)
                .asLoading("正在上传")
        }

        // Load-more is off because every refresh replaces the whole list through setListData.
        srl_refresh.setEnableAutoLoadMore(false)
        srl_refresh.setEnableLoadMore(false)
        srl_refresh.setOnRefreshListener {
            // Picks one of four requests. For example, a doctor viewing without uploading calls
            // getProjectDoctorTermFileListCustomer(termId, customerId), the only list request here
            // that takes customerId.
            if (AppVm.isDoctor()){
                if(isUploading)
                    projectVM.getProjectDoctorTermFileListDoctor(termId)
                else
                    projectVM.getProjectDoctorTermFileListCustomer(termId,customerId)
            }else{
                if(isUploading)
                    projectVM.getProjectTermFileListCustomer(termId)
                else
                    projectVM.getProjectTermFileListDoctor(termId)
            }

        }
    }


    var customerId: Long = 0L
    var orderId: Long = 0L
    var termId: Long = 0L
    lateinit var projectVM: ProjectVM
    override fun initData() {
        projectVM = getVM()
        // Only the LiveData pairs for the current role are observed. Both list sources of that
        // role feed the same setState and setListData, so whichever request the refresh sent
        // drives the screen.
        if(AppVm.isDoctor()){
            projectVM.projectDoctorTermFileListDoctorData.state.observe(this){
                setState(it)
            }
            projectVM.projectDoctorTermFileListDoctorData.observe(this){
                setListData(it)
            }
            projectVM.projectDoctorTermFileListCustomerData.state.observe(this){
                setState(it)
            }
            projectVM.projectDoctorTermFileListCustomerData.observe(this){
                setListData(it)
            }

            // Each emitted add result reloads the doctor-side list for the same termId, so a new
            // upload appears without a manual pull.
            projectVM.projectDoctorFileAddData.observe(this){
                projectVM.getProjectDoctorTermFileListDoctor(termId)
            }
        }else{
            projectVM.projectTermFileListDoctorData.state.observe(this){
                setState(it)
            }
            projectVM.projectTermFileListDoctorData.observe(this){
                setListData(it)
            }
            projectVM.projectTermFileListCustomerData.state.observe(this){
                setState(it)
            }
            projectVM.projectTermFileListCustomerData.observe(this){
                setListData(it)
            }
            // Same reload as the doctor branch, but through the customer list request.
            projectVM.projectTermFileAddData.observe(this){
                projectVM.getProjectTermFileListCustomer(termId)
            }
        }

        projectVM.uploadingData.observe(this){
            if(it){
                loadingPopupView.show()
            }else{
                loadingPopupView.dismiss()
            }
        }
        // Posted so the refresh starts after initData returns, when the observers above are
        // already registered to receive its result.
        srl_refresh.post {
            srl_refresh.autoRefresh()
        }

        // The camera option starts CameraActivity with type "TypeUpload", and this observer on the
        // same bus key takes the delivered payload as a local file path.
        LiveEventBus.get<Any>("TypeUpload").observe(this){
            val filePath  = it as String
            lifecycleScope.launch {
                val file = File(filePath)
                // await suspends the coroutine until the upload finishes. The returned data is the
                // remote path passed to the add request below.
                val uploadFileResult  = projectVM.uploadFile(file,true).await()
                val path  = uploadFileResult!!.data
                // Posting false makes the uploadingData observer dismiss the loading popup before
                // the add request is sent.
                projectVM.uploadingData.postValueAndSuccess(false)
                if(AppVm.isDoctor()){
                    projectVM.uploadProjectDoctorFileAdd(orderId, customerId, termId, file.name ?: "", path)
                }else{
                    projectVM.uploadProjectTermFileAdd(orderId, termId, file.name ?: "", path)
                }

            }
        }

    }

    /**
     * Stops the refresh spinner for every state. Success hides the empty view, Empty shows it, and
     * any other state leaves it unchanged.
     */
    fun setState(state: StateLiveData.State) {
        srl_refresh.finishRefresh()
        when(state){
            StateLiveData.State.Success->{
                rl_no_data.gone()
            }
            StateLiveData.State.Empty->{
                rl_no_data.visible()
            }
            else->{}
        }
    }
    /**
     * Holds the date key of the previous item while setListData groups the list.
     */
    var nowTime = ""
    /**
     * Groups files by the first 11 characters of create_time, so every create_time must be
     * non-null and at least 11 characters long. Example: keys A, A, B give isShowTime true, false,
     * true, so a header shows only where the key changes from the previous item.
     */
    fun setListData(termFiles: List<ProjectTermFileBean>) {
        val newList = arrayListOf<ProjectTermFileBean>()
        nowTime = ""
        // The isShowTime flag is set on the incoming beans themselves. newList holds the same
        // objects in the same order.
        termFiles.forEachIndexed { _, projectTermFileBean ->
            if(nowTime.isEmpty()){
                projectTermFileBean.isShowTime = true
                nowTime = projectTermFileBean.create_time!!.substring(0,11)
            }else{
                val tempTime = projectTermFileBean.create_time!!.substring(0,11)
                projectTermFileBean.isShowTime = TextUtils.equals(tempTime,nowTime)==false
                nowTime = tempTime
            }
            newList.add(projectTermFileBean)
        }

        // Binds the whole list again with item_class_data each time new data arrives.
        rv_list.vertical().bindData(newList, R.layout.item_class_data) {
                holder, bean, _ ->

            if(bean.isShowTime){
                holder.getView<View>(R.id.tv_time).visible()
                holder.setText(R.id.tv_time,bean.create_time!!.substring(0,11))
            }else{
                holder.getView<View>(R.id.tv_time).gone()
            }


            // The lowercased copy is used only for extension matching. The original URL in img is
            // what gets loaded or opened.
            val fileurl =bean.fileUrl!!
            val path = fileurl.lowercase(Locale.getDefault())
            val img = (bean.fileUrl ?: "")
            val fileName = bean.fileName ?: ""
            holder.setText(R.id.tv_file_name,fileName)
            // Both icon views are hidden first so that, after the branches below, exactly one of
            // them is visible.
            holder.getView<View>(R.id.iv_file).gone()
            holder.getView<View>(R.id.iv_img).gone()

            // Image extensions are matched with their dot, but the other types are matched by bare
            // suffix. So "report.docx" and even a name ending in "mydoc" both get the Word icon,
            // while "a.txt" falls through to the generic icon.
            if (path.endsWith(".jpeg") || path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".bmp")) {
                holder.getView<View>(R.id.iv_img).visible()
                holder.getView<ImageView>(R.id.iv_img).load(
                    url = img,
                    roundSizePx = SizeUtils.dp2px(4F),
                )
            } else if (path.endsWith("word") || path.endsWith("doc") || path.endsWith(
                    "docx"
                )
            ) {
                holder.getView<View>(R.id.iv_file).visible()
                holder.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_word_new)
            } else if (path.endsWith("pdf")) {
                holder.getView<View>(R.id.iv_file).visible()
                holder.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_pdf_new)
            } else if (path.endsWith("excel") || path.endsWith("xls") || path.endsWith(
                    "xlsx"
                )
            ) {
                holder.getView<View>(R.id.iv_file).visible()
                holder.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_excel_new)
            } else {
                holder.getView<View>(R.id.iv_file).visible()
                holder.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_doc_new)
            }

            // The same image test decides what a tap does: images open in the XPopup image viewer,
            // and everything else goes to FileOpenUtil with its URL and file name.
            if (path.endsWith(".jpeg") || path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(
                    ".bmp"
                )
            ) {
                holder.getView<View>(R.id.ll_all).click {
                    XPopup.Builder(this@ClassDataActivity).asImageViewer(null, img, false, SmartGlideImageLoader()).show();
                }
            } else {
                holder.getView<View>(R.id.ll_all).click {
                    FileOpenUtil.openFile(this@ClassDataActivity,img,fileName)
                }
            }

        }
    }
    /**
     * Request codes compared in onActivityResult. CodePickFile is the one this screen sends with
     * the system picker.
     */
    val CodePickImage =  1
    val CodePickFile =  3
    lateinit var loadingPopupView: LoadingPopupView
    /**
     * Bottom sheet entries by index: 0 opens the gallery, 1 the camera after a permission check, 2
     * the system file picker, and 3 does nothing but close the sheet.
     */
    fun showUploadPop( ) {
        XPopup.Builder(this)
            .asBottomList(
                "",
                arrayOf("本地相册","拍摄","文件","取消")
            ) { i: Int, itemTxt: String? ->
                if (i==0){
                    selectPic()
                }else if (i==1){
                    // The permission groups are requested together. On grant, the camera screen's
                    // result comes back through the "TypeUpload" bus key observed in initData.
                    PermissionUtils.permission("CAMERA","MICROPHONE","STORAGE").callback(object :PermissionUtils.SimpleCallback{
                        override fun onGranted() {
                            startActivity<CameraActivity>("type" to "TypeUpload")
                        }

                        override fun onDenied() {
                            ToastUtils.make().setGravity(Gravity.CENTER,0,0).show("权限拒绝，无法使用拍摄功能")
                        }

                    }).request()

                }else if (i==2){
                    // All MIME types go into one string, separated by ';', and are split into the
                    // picker's MIME type list.
                    val fileType: StringBuffer = StringBuffer().append("image/*;")
                        .append("text/plain;") //文本
                        .append("application/pdf;") //pdf
                        .append("application/msword;") //word
                        .append("application/vnd.openxmlformats-officedocument.wordprocessingml.document;") //docx
                        .append("application/vnd.ms-excel;") //ecxel
                        .append("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;") //excelx
                        .append("application/vnd.ms-powerpoint;")//ppt

                    val pickFile: Intent = Intent(Intent.ACTION_GET_CONTENT)
                    pickFile.setType("*/*")
                    pickFile.putExtra(Intent.EXTRA_MIME_TYPES, fileType.split(";").filter { it.isNotEmpty() }.toTypedArray())
                    pickFile.addCategory(Intent.CATEGORY_OPENABLE)
                    startActivityForResult(pickFile, CodePickFile)
                }

            }
            .show()
    }

    /**
     * Opens the image gallery for a single pick that returns at once (BMP allowed) and uploads the
     * chosen image through the same add flow as the other paths.
     */
    private fun selectPic() {
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setSelectorUIStyle(PictureSelectorStyle())
            .isBmp(true)
            .setMaxSelectNum(1)
            .isDirectReturnSingle(true)
            .setImageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // An empty result shows a toast and stops before any upload starts.
                    if (result.size==0){
                        ToastUtils.make().setGravity(Gravity.CENTER,0,0).show("获取图片失败")
                        return
                    }
                    lifecycleScope.launch {
                        // The picker's realPath is used directly as the local file to upload.
                        val file = File( result[0].realPath)
                        val path  = projectVM.uploadFile(file,true).await()!!.data
                        projectVM.uploadingData.postValueAndSuccess(false)

                        if(AppVm.isDoctor()){
                            projectVM.uploadProjectDoctorFileAdd(orderId, customerId, termId, file.name ?: "", path)
                        }else{
                            projectVM.uploadProjectTermFileAdd(orderId, termId, file.name ?: "", path)
                        }
                    }


                }

                override fun onCancel() {

                }
            })
    }

    /**
     * Ignores cancelled results and results without data. Each accepted branch ends in the same
     * upload sequence used by the camera and gallery paths.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode==Activity.RESULT_OK&&data!=null){
            if(requestCode==CodePickImage){
                // This branch takes the "result" string list extra and uploads only its first
                // entry.
                val result = data.getStringArrayListExtra("result")!!
                lifecycleScope.launch {
                    val file = File(result.firstOrNull())
                    val uploadFileResult  = projectVM.uploadFile(file,true).await()
                    val path  = uploadFileResult!!.data
                    projectVM.uploadingData.postValueAndSuccess(false)
                    if(AppVm.isDoctor()){
                        projectVM.uploadProjectDoctorFileAdd(orderId, customerId, termId, file.name ?: "", path)
                    }else{
                        projectVM.uploadProjectTermFileAdd(orderId, termId, file.name ?: "", path)
                    }

                }
            }else if(requestCode==CodePickFile){
                // A result without a URI returns silently, without a toast.
                val uri = data.data?:return
                val cr = getContentResolver()
                // Reads the "_data" column to get a filesystem path. A missing column or null path
                // shows a toast, and a null cursor returns early.
                val filePathColumn = arrayOf("_data")
                val cursor = cr?.query(uri, filePathColumn, null, null, null) ?: return
                // use closes the cursor whether or not a path is found.
                val path: String? = cursor.use {
                    val dataIndex = it.getColumnIndex("_data")
                    if (dataIndex >= 0 && it.moveToFirst()) it.getString(dataIndex) else null //拿到真实路径
                }
                if(path == null){
                    ToastUtils.make().setGravity(Gravity.CENTER,0,0).show("无法获取文件路径")
                    return
                }
                if(!path.contains(".")){
                    ToastUtils.make().setGravity(Gravity.CENTER,0,0).show("文件没有后缀名，无法识别文件类型")
                    return
                }
                // The suffix is the text after the last dot, lowercased. For example, "Report.PDF"
                // gives "pdf" and is accepted, while "archive.zip" gives "zip" and is rejected
                // with a toast.
                val subffix = path.substring(path.lastIndexOf(".")+1).lowercase(Locale.getDefault())
                val isSupportedType = arrayListOf<String>("jpg", "jpeg", "png", "bmp", "pdf","ppt","pptx","xls","xlsx","doc","docx","txt").contains(subffix)
                if(!isSupportedType){
                    ToastUtils.showLong("不支持的文件类型，只支持发送图片，txt，pdf，doc，excel，ppt文件类型")
                    return
                }

                //            当文件大小不能超过30M
                val selectFile = File(path)
                // The limit is 31457280 bytes (1024*1024*30). A file of exactly that size passes,
                // and one byte more is rejected.
                if(selectFile.length()>1024*1024*30){
                    ToastUtils.showLong("文件大小超出限制，只支持发送30M以下的文件")
                    return
                }

                // The path checked above is uploaded, then added to the term the same way as in
                // the other upload paths.
                lifecycleScope.launch {
                    val file = File(path)
                    val uploadFileResult  = projectVM.uploadFile(file,true).await()
                    val path  = uploadFileResult!!.data
                    projectVM.uploadingData.postValueAndSuccess(false)
                    if(AppVm.isDoctor()){
                        projectVM.uploadProjectDoctorFileAdd( orderId, customerId, termId, file.name ?: "", path)
                    }else{
                        projectVM.uploadProjectTermFileAdd(orderId, termId, file.name ?: "", path)
                    }
                }

            }

        }
    }


}
