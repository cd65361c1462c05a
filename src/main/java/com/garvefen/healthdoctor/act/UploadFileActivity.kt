/*
 * Lets the current account add a file by gallery image, camera capture or file picker, uploads it
 * through UploadMaterialVM, and lists the account's materials grouped by day. Picker results and
 * the "TypeUpload" event set fileName and call uploadFile. The uploaded URL then comes back on
 * uploadFileUrl, where initData builds the record for addMaterial. When that succeeds, the list
 * reloads and "UploadFile" is broadcast. A delete stores delFile and calls delMaterial; when that
 * succeeds, the item is removed locally and listData is posted again, which rebuilds the groups.
 */
package com.garvefen.healthdoctor.act

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.act.CameraActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.CategoryFile
import com.garvefen.common.bean.Material
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.UploadMaterialVM
import com.garvefen.healthdoctor.R
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import java.io.File
import java.util.Locale
import kotlinx.android.synthetic.main.activity_upload_file.*
import me.rosuh.filepicker.config.FilePickerManager

/**
 * 文件界面
 */
class UploadFileActivity : TitleBarActivity() {
    /**
     * Assigned in initView and used by every observer in initData, so initView has to run before
     * initData touches it.
     */
    lateinit var material: UploadMaterialVM

    /**
     * Day groups are rebuilt from scratch on each listData emission and kept in order of first
     * appearance, not sorted.
     */
    var allFile = arrayListOf<CategoryFile>()

    override fun initView() {
        super.initView()
        material = getVM(UploadMaterialVM::class.java)
        // Falls back to 0 when there is no user or no nowId.
        material.account_id = if (AppVm.user.value?.nowId == null) 0 else AppVm.user.value?.nowId!!
        // Doctors get account_type 1 and everyone else 2, matching the file_source values sent in
        // initData.
        if (AppVm.isDoctor()) {
            material.account_type = 1
        } else {
            material.account_type = 2
        }
        titleBar().setup(title = "资料上传")
        iv_uploading.click {
            // Positions 0, 1 and 2 follow the order of the three labels, so reordering the array
            // means changing the when branches too.
            XPopup.Builder(this).asBottomList("", arrayOf("本地相册", "拍摄", "文件")) { position, text ->
                when (position) {
                    0 -> {
                        //本地相册
                        val config = ISListConfig.Builder()
                                .multiSelect(false)
                                .rememberSelected(false)// 是否记住上次选中记录
                                .btnBgColor(Color.GRAY)
                                .btnTextColor(Color.BLUE)
                                .statusBarColor(Color.parseColor("#538EFF"))
                                .title("图片")
                                .titleColor(Color.WHITE)
                                .titleBgColor(Color.parseColor("#538EFF"))
                                .needCrop(false)
                                .needCamera(false)// 第一个是否显示相机
                                .maxNum(1)
                                .build()
                        // The chosen path comes back in onActivityResult under
                        // ACTIVITY_REQUEST_IMAGE_CODE, read from the "result" string list extra.
                        ISNav.getInstance().toListActivity(this@UploadFileActivity, config, ACTIVITY_REQUEST_IMAGE_CODE)
                    }
                    1 -> {//拍摄
                        // The camera path does not return through onActivityResult; the captured
                        // file path arrives as a "TypeUpload" event handled in initData.
                        PermissionUtils.permission("CAMERA", "MICROPHONE", "STORAGE")
                                .callback(object : PermissionUtils.SimpleCallback {
                                    override fun onGranted() {
                                        startActivity<CameraActivity>("type" to "TypeUpload")
                                    }

                                    override fun onDenied() {
                                        ToastUtils.showShort("权限拒绝，无法使用拍摄功能")
                                    }
                                })
                                .request()
                    }
                    2 -> {
                        // The result is read with FilePickerManager.obtainData in
                        // onActivityResult, not from the returned Intent.
                        FilePickerManager.from(this@UploadFileActivity).enableSingleChoice().forResult(ACTIVITY_REQUEST_FILE_CODE)
                    }
                    else -> {
                    }
                }

            }.show()
        }
        material.listData.observe(this, Observer {
            // Clearing first stops groups from piling up when listData is posted again after a
            // delete or reload.
            allFile.clear()
            it.forEach { item ->
                val day = TimeUtils.millis2String(item.pub_time ?: 0, "yyyy年MM月dd日")
                // Linear search over the groups so far; e.g. items on days A, B, A give two
                // groups, A holding two files and B one.
                var currentFile = allFile.firstOrNull { f ->
                    f.date == day
                }
                if (currentFile == null) {
                    currentFile = CategoryFile(day, arrayListOf())
                    allFile.add(currentFile)
                }

                currentFile.files.add(item)
            }
            // The empty-state view is shown only when there are no groups at all.
            llNoData.visibility = if (allFile.isEmpty()) View.VISIBLE else View.GONE
            rv_upload_file_category.vertical().bindData<CategoryFile>(allFile, R.layout.item_upload_file_category) { h, t, pos ->
                h.setText(R.id.tv_date, t.date.toString())
                h.getView<RecyclerView>(R.id.rv_file).vertical()
                        .divider(Color.parseColor("#EEEEEE"), 1).bindData<Material>(t.files, R.layout.item_upload_file) { h1, item, i ->
                            llNoData.gone()
                            // Icon choice uses the lowercased file_name, so "SCAN.JPG" matches
                            // "jpg" and loads the remote image as a thumbnail.
                            val lowFileName = item.file_name.toLowerCase(Locale.getDefault())
                            if (lowFileName.endsWith("jpeg") || lowFileName.endsWith("jpg")
                                    || lowFileName.endsWith("png") || lowFileName.endsWith(".bmp")) {
                                // Only images load file_url, with a 4dp corner radius converted to
                                // pixels; other types get a static icon.
                                h1.getView<ImageView>(R.id.iv_file).load(item.file_url, cornerRadius = DensityUtil.dip2px(this@UploadFileActivity, 4f))
                            } else if (lowFileName.endsWith("word") || lowFileName.endsWith("doc") || lowFileName.endsWith("docx")) {
                                h1.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_word_new)
                            } else if (lowFileName.endsWith("pdf")) {
                                h1.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_pdf_new)
                            } else if (lowFileName.endsWith("excel") || lowFileName.endsWith("xls") || lowFileName.endsWith("xlsx")) {
                                h1.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_excel_new)
                            } else {
                                // Fallback icon for any unmatched name, e.g. "notes.txt".
                                h1.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_doc_new)
                            }
                            h1.setText(R.id.tv_file_name, item.file_name)
                            h1.getView<View>(R.id.tv_del_file).click {
                                // Remembers the row so the delMaterial success observer can remove
                                // it; only the most recently tapped row is held, and a null id is
                                // sent as 0.
                                delFile = item
                                material.delMaterial(item.id ?: 0)
                            }
                            // This view id comes from the com.garvefen.roommeet R class, not this
                            // module's.
                            h1.getView<View>(com.garvefen.roommeet.R.id.content_1).click {
                                val url = item.file_url ?: ""
                                // This check runs on file_url exactly as stored, without
                                // lowercasing, unlike the icon choice above. Non-matching URLs go
                                // to FileOpenUtil with the original file name.
                                if (url.endsWith(".jpeg") || url.endsWith(".jpg")
                                        || url.endsWith(".png") || url.endsWith(".bmp")) {
                                    XPopup.Builder(this@UploadFileActivity)
                                            .asImageViewer(null, url, false,
                                                    SmartGlideImageLoader())
                                            .show()
                                } else {
                                    FileOpenUtil.openFile(this@UploadFileActivity, item.file_url ?: "", item.file_name)
                                }
                            }
                        }
            }
        })
        // First fetch; later reloads are triggered by addMaterial succeeding.
        material.load()
    }

    override fun initData() {
        // Account id and display name are read once here, so later user changes are not reflected
        // in uploads.
        val nowId = if (AppVm.user.value?.nowId == null) 0L else AppVm.user.value?.nowId!!
        val displayName = AppVm.user.value?.getDisplayName()
        // Emits the stored URL after uploadFile finishes, turning it into a material record.
        material.uploadFileUrl.observe(this, Observer {
            val map = HashMap<String, Any>()
            map["account_id"] = nowId
            map["account_name"] = displayName ?: ""
            // Read when the URL arrives, so it holds the name set by the most recent picker or
            // camera result.
            map["file_name"] = fileName
            map["file_url"] = it
            // Doctors send file_source 1; others send 2 plus their customer_code, defaulting to
            // empty.
            if (AppVm.isDoctor()) {
                map["file_source"] = 1
            } else {
                map["file_source"] = 2
                map["customer_code"] = AppVm.user.value?.customer_code ?: ""
            }
            material.addMaterial(map)
        })
        material.delMaterial.state.observe(this, Observer {
            // Removes the item from the current list and reposts it instead of reloading, which
            // reruns the grouping observer. delFile is not cleared afterwards.
            if (it == StateLiveData.State.Success) {
                LogUtils.e("delMaterial state")
                if (delFile != null) {
                    LogUtils.e("delMaterial state file not null")
                    material.listData.value?.remove(delFile!!)
                    material.listData.postValue(material.listData.value)
                }
            }
        })
        material.addMaterial.state.observe(this, Observer {
            // After a record is added, the list reloads and other screens get an "UploadFile"
            // event with an empty payload.
            if (it == StateLiveData.State.Success) {//上传文件数据成功
                material.load()
                LiveEventBus.get<Any>("UploadFile").broadcast("")
            }
        })
        LiveEventBus.get<Any>("TypeUpload")
                .observe(this, Observer {//拍摄
                    // The payload must be a String path; any other type throws here.
                    val url = it as String
                    val file = File(url)
                    try {
                        // The name is taken before uploading so the uploadFileUrl observer can
                        // attach it.
                        fileName = file.name
                    } catch (e: Exception) {
                    }
                    material.uploadFile(File(url), false)
                })

    }

    /**
     * Set by a delete tap and read when delMaterial reports success.
     */
    var delFile: Material? = null

    override fun getBodyLayout() = R.layout.activity_upload_file

    /**
     * Opens the system content picker for any MIME type, limited to openable items, with the same
     * request code as the file picker.
     */
    fun selFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        startActivityForResult(intent, ACTIVITY_REQUEST_FILE_CODE)
    }

    /**
     * Shared between the result handlers and the uploadFileUrl observer.
     */
    var fileName = ""
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers or a missing Intent are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                ACTIVITY_REQUEST_IMAGE_CODE -> {
                    // With no extra the list is empty, so File receives null, throws, and the
                    // catch drops the upload silently.
                    val imageList = data.getStringArrayListExtra("result") ?: arrayListOf()
                    try {
                        val url = imageList.firstOrNull()
                        val file = File(url)
                        fileName = file.name
                        material.uploadFile(file, false)
                    } catch (e: Exception) {
                    }
                }
                ACTIVITY_REQUEST_FILE_CODE -> {
                    val fileList = FilePickerManager.obtainData()
                    // Same as the image branch: an empty selection ends in the catch, and nothing
                    // is uploaded.
                    val url = fileList.firstOrNull()
                    try {
                        val file = File(url)
                        fileName = file.name
                        material.uploadFile(file, false)
                    } catch (e: Exception) {
                    }
                }
            }

        }
    }

    companion object {
        /**
         * Distinct codes let onActivityResult route results; selFile shares the file code.
         */
        const val ACTIVITY_REQUEST_FILE_CODE = 10
        const val ACTIVITY_REQUEST_IMAGE_CODE = 11
    }
}
