/*
 * Lets the user pick one file from the photo album, the camera or a file picker, uploads it
 * through UploadMaterialVM, records it as a material and lists the materials grouped by day. A
 * picked file arrives through onActivityResult or the "TypeUpload" event, which stores its name in
 * fileName and calls uploadFile. When uploadFileUrl emits, initData builds the record and calls
 * addMaterial. Success triggers a reload, and listData regroups the rows. Deletes store the row in
 * delFile so the delete-success observer can drop it. initData reads material, which initView
 * assigns, so initView must run first.
 */
package com.garvefen.common.act

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.GlideImageLoader
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.jumpAct
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.bean.Material
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.UploadMaterialVM
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig

import java.io.File

import kotlinx.android.synthetic.main.activity_upload_file.*
import me.rosuh.filepicker.config.FilePickerManager

class UploadFileActivity : TitleBarActivity() {
    /**
     * Assigned in initView; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var material: UploadMaterialVM
    /**
     * Date groups fed to the outer list; cleared and rebuilt on every listData emission.
     */
    var allFile = arrayListOf<CategoryFile>()
    /**
     * Name of the most recently picked file, set before uploadFile and read later when
     * uploadFileUrl emits the server path.
     */
    var fileName = ""
    override fun getBodyLayout(): Int = R.layout.activity_upload_file
    override fun initView() {
        super.initView()
        material = getVM(UploadMaterialVM::class.java)
        // Falls back to 0 when no user is loaded.
        material.account_id = AppVm.user.value?.nowId ?: 0
        if (AppVm.isDoctor()) {
            material.account_type = 1
        } else {
            material.account_type = 2
        }
        titleBar().setup(title = "资料上传")
        // Positions 0 to 2 open album, camera and file picker; position 3 matches no branch of the
        // when, so it starts nothing.
        iv_uploading.click {
            XPopup.Builder(this)
                .asBottomList(
                    "", arrayOf("本地相册", "拍摄", "文件", "取消")
                ) { position, text ->
                    when (position) {
                        0 -> {
                            //打开本地相册
                            ISNav.getInstance().apply {
                                // One image only, with no crop and no in-picker camera; the chosen
                                // path comes back in onActivityResult under
                                // ACTIVITY_REQUEST_IMAGE_CODE.
                                val config: ISListConfig = ISListConfig.Builder()
                                    // 是否支持多选
                                    .multiSelect(false)

                                    // 是否记住上次选中记录
                                    .rememberSelected(false)
                                    .btnBgColor(Color.GRAY)
                                    .btnTextColor(Color.BLUE)
                                    .statusBarColor(Color.parseColor("#538EFF"))
                                    .title("图片")
                                    .titleColor(Color.WHITE)
                                    // 顶部标题栏背景色
                                    .titleBgColor(Color.parseColor("#538EFF"))
                                    // 不裁剪，不拍照
                                    .needCrop(false)
                                    .needCamera(false)

                                    .maxNum(1)
                                    .build()

                                toListActivity(
                                    this@UploadFileActivity,
                                    config,
                                    ACTIVITY_REQUEST_IMAGE_CODE
                                )
                            }
                        }
                        1 -> {
                            //打开拍照
                            PermissionUtils.permission(
                                PermissionConstants.CAMERA,
                                PermissionConstants.MICROPHONE,
                                PermissionConstants.STORAGE
                            )
                                .callback(object : PermissionUtils.SimpleCallback {
                                    override fun onGranted() {
                                        jumpAct<CameraActivity>(("type" to "TypeUpload"))
                                    }

                                    override fun onDenied() {
                                        ToastUtils.showShort("权限拒绝，无法使用拍摄功能")
                                    }
                                })
                                .request()
                        }
                        2 -> {
                            //打开文件
                            FilePickerManager
                                .from(this).enableSingleChoice()
                                .forResult(ACTIVITY_REQUEST_FILE_CODE)
                        }

                    }
                }
                .show()
        }
        // Each material's pub_time, with null treated as 0, is formatted to a day string and
        // appended to the group with the same string, or to a new group. Groups keep
        // first-appearance order: items on days A, B, A give [A with 2 files, B with 1 file].
        material.listData.observe(this, Observer { lis ->
            allFile.clear()
            lis.forEach {
                val time = TimeUtils.millis2String(it.pub_time ?: 0, "yyyy年MM月dd日")
                var ad = allFile.find {
                    it.date == time
                }
                if (ad == null) {
                    ad = CategoryFile(time)
                    allFile.add(ad)
                }
                ad.files.add(it)
            }

            // The empty-state view shows only when there are no groups.
            llNoData.visibility = if (allFile.isEmpty()) View.VISIBLE else View.GONE
            // Adapters are rebound on every emission, so the whole list redraws after each reload
            // or delete.
            rv_upload_file_category.vertical()
                .bindData(allFile, R.layout.item_upload_file_category) { ho, item, _ ->
                    ho.setText(R.id.tv_date, item.date.toString())
                    ho.getView<RecyclerView>(R.id.rv_file).vertical()
                        .divider(Color.parseColor("#EEEEEE"), 1)
                        .bindData(item.files, R.layout.item_upload_file) { h, f, _ ->
                            llNoData.gone()
                            // file_name must be non-null or this throws. Lowercasing makes the
                            // icon choice case-insensitive: "SCAN.JPG" becomes "scan.jpg" and
                            // takes the image branch.
                            val fileEx = f.file_name!!.toLowerCase()
                            when {
                                fileEx.endsWith("jpeg") || fileEx.endsWith("jpg") || fileEx.endsWith(
                                    "png"
                                ) || fileEx.endsWith(".bmp") -> {
                                    // Images show their own thumbnail from file_url with 4dp
                                    // rounded corners; other types get a fixed icon.
                                    h.getView<ImageView>(R.id.iv_file)
                                        .load(
                                            f.file_url,
                                            radius = DensityUtil.dip2px(
                                                this@UploadFileActivity,
                                                4f
                                            )
                                        )
                                }
                                fileEx.endsWith("word") || fileEx.endsWith("doc") || fileEx.endsWith(
                                    "docx"
                                ) -> {
                                    h.getView<ImageView>(R.id.iv_file).load(R.mipmap.ic_file_word)
                                }
                                fileEx.endsWith("pdf") -> {
                                    h.getView<ImageView>(R.id.iv_file).load(R.mipmap.ic_file_pdf)
                                }
                                fileEx.endsWith("excel") || fileEx.endsWith("xls") || fileEx.endsWith(
                                    "xlsx"
                                ) -> {
                                    h.getView<ImageView>(R.id.iv_file).load(R.mipmap.ic_file_excel)
                                }
                                else -> {
                                    // Any extension not matched above gets the generic document
                                    // icon.
                                    h.getView<ImageView>(R.id.iv_file).load(R.mipmap.ic_file_doc)
                                }
                            }
                            h.setText(R.id.tv_file_name, f.file_name)
                            // The row is kept in delFile so the delete-success observer knows
                            // which item to remove; a null id is sent as 0.
                            h.getView<TextView>(R.id.tv_del_file).click {
                                delFile = f
                                material.delMaterial(f.id ?: 0)
                            }
                            h.getView<LinearLayout>(R.id.content_1).click {
                                val path = f.file_url ?: ""
                                // The preview decision checks file_url as is, with no lowercasing.
                                // Image URLs open in the full-screen viewer and everything else
                                // goes to FileOpenUtil.
                                if (path.endsWith(".jpeg") || path.endsWith(".jpg") || path.endsWith(
                                        ".png"
                                    ) || path.endsWith(".bmp")
                                ) {
                                    XPopup.Builder(this)

                                        .asImageViewer(
                                            null, path,
                                            GlideImageLoader()
                                        )
                                        .show()
                                } else {
                                    FileOpenUtil.openFile(this, path, f.file_name ?: "")
                                }

                            }

                        }
                }
        })
        // Initial fetch; its result reaches the listData observer above.
        material.load()
    }

    override fun initData() {
        // Read once when initData runs, so a later user change is not reflected in records built
        // by the observer below.
        val account_id = AppVm.user.value?.nowId ?: 0
        val account_name = AppVm.user.value?.displayName
        // Each uploaded path becomes a record carrying the name saved in fileName. Doctors send
        // file_source 1; others send 2 plus customer_code, empty if missing.
        material.uploadFileUrl.observe(this, Observer { path ->
            val map = hashMapOf<String, Any?>()
            map["account_id"] = account_id
            map["account_name"] = account_name ?: ""
            map["file_name"] = fileName
            map["file_url"] = path
            if (AppVm.isDoctor()) {
                map["file_source"] = 1
            } else {
                map["file_source"] = 2
                map["customer_code"] = AppVm.user.value?.customer_code ?: ""
            }
            material.addMaterial(map)
        })
        material.delMaterial.state.observe(this, Observer {
            when (it) {
                StateLiveData.State.Success -> {
                    LogUtils.e("delMaterial state")
                    if (delFile != null) {
                        LogUtils.e("delMaterial state file not null")
                        // Removes the deleted item from the current list, then posts the same list
                        // back so the listData observer regroups without a server reload.
                        material.listData.value?.remove(delFile!!)
                        material.listData.postValue(material.listData.value)
                    }
                }
            }
        })
        material.addMaterial.state.observe(this, Observer {
            when (it) {
                StateLiveData.State.Success -> {
                    // Reloads the list to include the new record and broadcasts "UploadFile" with
                    // an empty payload to any other observers.
                    material.load()
                    LiveEventBus.get("UploadFile").broadcast("")
                }
            }
        })
        //拍摄完成后收到文件路径并上传
        LiveEventBus.get("TypeUpload").observe(this, Observer {
            // The payload must be a String path or the cast throws ClassCastException.
            val file = File(it as String)
            try {
                fileName = file.name
            } catch (e: Exception) {
            }
            material.uploadFile(file, false)
        })
    }


    data class mFile(var fileName: String? = null, var fileType: String? = null)
    /**
     * One day label with the materials published on that day.
     */
    data class CategoryFile(
        var date: String? = null,
        val files: ArrayList<Material> = arrayListOf()
    )

    /**
     * 打开本地文件管理器
     */
    fun selFile() {//获取文件夹中的文件
        /**
         * Opens the system content picker for any openable file type and reuses
         * ACTIVITY_REQUEST_FILE_CODE, so its result reaches the same onActivityResult branch as
         * FilePickerManager.
         */
        val intent3 = Intent(Intent.ACTION_GET_CONTENT)
        intent3.addCategory(Intent.CATEGORY_OPENABLE)
        intent3.type = "*/*"
        startActivityForResult(intent3, ACTIVITY_REQUEST_FILE_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are handled only on RESULT_OK with non-null data; cancelling a picker uploads
        // nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == ACTIVITY_REQUEST_IMAGE_CODE) {
                // Only the first selected path is used; a null path makes File(path) throw.
                val path = data.getStringArrayListExtra("result").firstOrNull()
                val file = File(path)
                try {
                    fileName = file.name
                } catch (e: Exception) {
                }
                material.uploadFile(File(path), false)
            } else if (requestCode == ACTIVITY_REQUEST_FILE_CODE) {
                // The selection is read from FilePickerManager, not from the returned Intent.
                val path = FilePickerManager.obtainData().firstOrNull()
                val file = File(path)
                try {
                    fileName = file.name
                } catch (e: Exception) {
                }
                material.uploadFile(File(path), false)

            }
        }
    }

    /**
     * The last material whose delete was requested; it stays set after the delete succeeds.
     */
    var delFile: Material? = null

    /**
     * Request codes 10 and 11 tell the file and image pickers apart in onActivityResult; only this
     * class can change them.
     */
    companion object {
        var ACTIVITY_REQUEST_FILE_CODE = 10
            private set
        var ACTIVITY_REQUEST_IMAGE_CODE = 11
            private set
    }

}
