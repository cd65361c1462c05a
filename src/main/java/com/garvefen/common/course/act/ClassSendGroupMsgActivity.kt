/*
 * Lets a user write a group message, attach up to nine pictures from the camera or gallery, upload
 * them one after another, and then open the recipient-choosing screen. imgPathList backs the
 * picture grid and ends with an "add" marker while fewer than nine pictures are attached. The
 * next-step button, doUpload and the mediaUploadingData observer form a loop that uploads each
 * path in order. The loop shares the position index, collects results into imgUrlList and calls
 * goDetails when it reaches the marker or the end of the list.
 */
package com.garvefen.common.course.act

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.style.PictureSelectorStyle
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.act.CameraActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.startActivityForResult
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.ProjectBean
import com.garvefen.common.pictureselect.GlideEngine
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.ProjectVM
import kotlinx.android.synthetic.main.activity_class_send_group_msg.*
import java.io.File

class ClassSendGroupMsgActivity : TitleBarActivity() {

    /**
     * Read from the "termId" extra in initView and passed on unchanged to the recipient-choosing
     * screen.
     */
    var termId: Long = 0L
    lateinit var loadingPopupView: LoadingPopupView
    val CodePickImage = 1

    /**
     * Holds local picture paths and possibly one trailing "add" marker; every insertion path
     * removes the marker before adding and re-adds it only if the list then holds fewer than nine
     * entries.
     */
    var imgPathList: ArrayList<String> = ArrayList()
    /**
     * Filled one entry per successful upload, in the same order as imgPathList, and cleared before
     * each new upload run.
     */
    var imgUrlList: ArrayList<ProjectBean.UploadingImgBean> = ArrayList()

    /**
     * Blocks a second upload run while one is in progress; cleared by goDetails and by the
     * upload-error observer.
     */
    var isUploading = false

    lateinit var projectVM: ProjectVM

    override fun getBodyLayout(): Int = R.layout.activity_class_send_group_msg

    override fun initView() {
        super.initView()

        val title = intent.getStringExtra("title") ?: ""
        termId = intent.getLongExtra("termId", 0L)

        loadingPopupView = XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asLoading("正在上传")
        //标题栏
        titleBar().setup(centerText = title, rightText = "下一步")
        titleBar().rightTextView().click {
            // A list of size 1 holds only the "add" marker, so this rejects a message with neither
            // text nor pictures.
            if (TextUtils.isEmpty(et_content.text.toString().trim()) && imgPathList.size == 1) {
                ToastUtils.make().setGravity(17, 0, 0).show("群发内容与图片不能同时为空")
            } else if (isUploading) {
                ToastUtils.make().setGravity(17, 0, 0).show("正在进行上传...")
            } else {
                // Each run restarts from the first picture, so pictures from a failed earlier run
                // are uploaded again.
                imgUrlList.clear()
                position = 0
                doUpload()
            }

        }

        et_content.hint = "请输入群发内容"
    }

    override fun initData() {
        projectVM = getVM(ProjectVM::class.java)

        val marginWidth = SizeUtils.dp2px(332F)
        val space = ScreenUtils.getScreenWidth() - marginWidth
        var margin = 0
        if (space > 0) {
            // Margins shrink as the screen widens beyond 332dp. For example, if 16dp is 48px and
            // the extra width is 40px, the margin is 48 − 40/4 = 38px. A negative result is
            // clamped to 0, and a screen no wider than 332dp keeps a margin of 0.
            margin = (SizeUtils.dp2px(16f) - space / 4f).toInt().coerceAtLeast(0)
        }

        var layoutParams =
            rv_img.layoutParams as LinearLayout.LayoutParams
        layoutParams.marginStart = margin
        layoutParams.marginEnd = margin
        rv_img.layoutParams = layoutParams

        imgPathList.clear()
        // Starts the grid with only the add tile.
        imgPathList.add("add")
        rv_img.vertical(3)
            .bindData(imgPathList, R.layout.adapter_class_send_msg) { holder: ViewHolder, item: String, position: Int ->
                if (TextUtils.equals("add", item)) {
                    holder.getView<View>(R.id.rl_add).visible()
                    holder.getView<View>(R.id.rl_add).click {
                        showUploadPop()
                    }
                } else {
                    holder.getView<View>(R.id.rl_add).gone()
                    holder.getView<ImageView>(R.id.iv_img)
                        .load(item, cornerRadius = SizeUtils.dp2px(8F))
                }
            }
        // The key matches the "type" extra passed to CameraActivity, and each event carries one
        // path that is merged with the same marker rules used for gallery results.
        LiveEventBus.get<Any>("TypeUpload").observe(this) {
            it as String
            if (imgPathList.size < 10) {
                imgPathList.removeAt(imgPathList.size - 1)
            }
            imgPathList.add(it)
            if (imgPathList.size < 9) {
                imgPathList.add("add")
            }
            rv_img.adapter?.notifyDataSetChanged()
        }

        // The loading popup is shown only while uploadingData is true.
        projectVM.uploadingData.observe(this) {
            if (it) {
                loadingPopupView.show()
            } else {
                loadingPopupView.dismiss()
            }
        }
        // An upload error hides the popup and resets the loop so the next button press starts
        // again from the first picture.
        projectVM.mediaUploadingData.state.observe(this) { state ->
            if (state == StateLiveData.State.Error) {
                projectVM.uploadingData.postValueAndSuccess(false)
                ToastUtils.make().setGravity(17, 0, 0).show("上传失败, 请重试")
                isUploading = false
                position = 0
            }
        }
        // Each emitted URL belongs to the picture at the current position. The observer records it
        // with that file's name and size, advances position and calls doUpload for the next
        // picture.
        projectVM.mediaUploadingData.observe(this) {
            val url = imgPathList[position]
            val path = File(url).toString()
            val file = File(path)
            val bean = ProjectBean.UploadingImgBean()
            bean.type = "image"
            bean.path = path
            bean.fileName = file.name
            bean.fileSize = FileUtils.getSize(file)
            bean.url = it
            imgUrlList.add(bean)

            position++

            doUpload()
        }
    }

    /**
     * Index of the picture currently being uploaded. The lambda parameters named position
     * elsewhere shadow it.
     */
    var position = 0
    fun doUpload() {
        projectVM.uploadingData.postValueAndSuccess(false)
        // Ends the loop and opens the next screen when there are no pictures (size ≤ 1), when
        // position has run past the list, or when it reaches the "add" marker. For example, with
        // [a, b, add], uploads run at 0 and 1 and stop at 2.
        if (imgPathList.isEmpty() || imgPathList.size <= 1 || imgPathList.size < position + 1 || TextUtils.equals(
                "add", imgPathList[position]
            )
        ) {
            goDetails()
        } else {
            isUploading = true
            val file = File(imgPathList[position])
            projectVM.mediaUploading(file)
        }
    }

    fun goDetails() {
        isUploading = false
        // GlobalParams.gmImgList is shared state, so it is emptied first to avoid carrying over
        // pictures from an earlier send.
        GlobalParams.gmImgList.clear()
        if (imgUrlList.isNotEmpty()) {
            GlobalParams.gmImgList.addAll(imgUrlList)
        }

        // Request code 10086 is not matched in onActivityResult, so an OK result from this screen
        // reaches the else branch and finishes this activity.
        startActivityForResult<ClassSendGroupMsgChooseActivity>(
            10086, "title" to "发送群发",
            "content" to et_content.text.toString().trim(),
            "termId" to termId
        )
    }

    //显示上传弹框
    fun showUploadPop() {
        XPopup.Builder(this)
            .asBottomList("", arrayOf("摄像头", "相册", "取消")) { position, text ->
                when (position) {
                    0 -> {
                        // Camera capture needs camera, microphone and storage permissions
                        // together, and CameraActivity opens only after all of them are granted.
                        PermissionUtils.permission(
                            PermissionConstants.CAMERA,
                            PermissionConstants.MICROPHONE,
                            PermissionConstants.STORAGE,
                        )
                            .callback(object : PermissionUtils.SimpleCallback {
                                override fun onGranted() {
                                    startActivity<CameraActivity>("type" to "TypeUpload")
                                }

                                override fun onDenied() {
                                    ToastUtils.make().setGravity(17, 0, 0).show("权限拒绝，无法使用拍摄功能")
                                }

                            })
                            .request()

                    }
                    1 -> {
                        selectPic()
                    }
                }
            }
            .show()
    }

    /**
     * 打开相册
     */
    private fun selectPic() {
        // Counts the marker as one slot. For example, [add] gives 9 and [p1, p2, p3, p4, add]
        // gives 5.
        val selectMax: Int = 10 - imgPathList.size
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setSelectorUIStyle(PictureSelectorStyle())
            .isBmp(true)
            .setMaxSelectNum(selectMax)
            .isDirectReturnSingle(true)
            .setImageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // An empty result leaves imgPathList and the grid unchanged.
                    if (result.size == 0) {
                        ToastUtils.make().setGravity(17, 0, 0).show("获取图片失败")
                        return
                    }

                    // When the list is below ten entries, its last entry is taken to be the "add"
                    // marker and is removed before new paths are appended.
                    if (imgPathList.size < 10) {
                        imgPathList.removeAt(imgPathList.size - 1)
                    }

                    for (data in result) {
                        imgPathList.add(data.realPath)
                    }
                    if (imgPathList.size < 9) {
                        imgPathList.add("add")
                    }

                    rv_img.adapter?.notifyDataSetChanged()
                }

                override fun onCancel() {}
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Only request code CodePickImage with data is merged here, using the same marker
            // rules, and the "result" extra is required to be present. Any other OK result closes
            // this screen.
            if (requestCode == CodePickImage && data != null) {
                val images = data.getStringArrayListExtra("result")!!
                if (imgPathList.size < 10) {
                    imgPathList.removeAt(imgPathList.size - 1)
                }
                imgPathList.addAll(images)
                if (imgPathList.size < 9) {
                    imgPathList.add("add")
                }
                rv_img.adapter?.notifyDataSetChanged()
            } else {
                finish()
            }
        }

    }
}
