/*
 * Collects a class check-in made of text and up to nine photos, uploads the photos one at a time,
 * then submits the text with the uploaded URLs. imgPathList feeds the three-column grid and is
 * kept ending in the "add" placeholder while more photos may be added. Camera shots arrive on the
 * "TypeUpload" event bus key and gallery picks come through PictureSelector. A submit tap runs
 * doUpload, and each mediaUploadingData result advances position and calls doUpload again, so
 * uploads chain until getProjectTermZoneAdd is called. On success the activity returns result code
 * 10001 with the trimmed text and finishes; an upload error resets position and isUploading so the
 * user can retry.
 */
package com.garvefen.common.course.act

import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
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
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.act.CameraActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.pictureselect.GlideEngine
import com.garvefen.common.vm.ProjectVM
import java.io.File

/**
 * 描述：课堂打卡
 */
class ClassSignInActivity : TitleBarActivity() {
    //图片
    val CodePickImage = 1
    /**
     * Local photo paths in display order, followed by the literal "add" when another photo may be
     * added; the grid adapter binds this same list, so every change must be followed by
     * notifyDataSetChanged.
     */
    var imgPathList = arrayListOf<String>()
    /**
     * Server URLs from mediaUploading, appended in the same order as the paths; cleared on each
     * submit tap so a retry does not keep earlier URLs.
     */
    var imgUrlList = arrayListOf<String>()

    lateinit var projectVM: ProjectVM
    /**
     * Non-cancellable loading dialog, shown or dismissed by the projectVM.uploadingData observer.
     */
    lateinit var loadingPopupView: LoadingPopupView

    //学期课程id
    var termId = 0L
    /**
     * Read from the "orderId" extra, 0 when absent, and sent with termId on submission.
     */
    var orderId = 0L
    /**
     * Set while an image upload or a text-only submission is in flight.
     */
    var isUploading = false
    /**
     * Index in imgPathList of the next photo to upload; incremented after each uploaded photo and
     * reset to 0 on upload error.
     */
    var position = 0

    override fun getBodyLayout(): Int = R.layout.activity_class_sign_in

    override fun initView() {
        super.initView()
        termId = intent.getLongExtra("termId", 0L)
        orderId = intent.getLongExtra("orderId", 0L)
        loadingPopupView =
            XPopup.Builder(this).dismissOnBackPressed(false).dismissOnTouchOutside(false)
                .asLoading("正在上传")
        titleBar().setup(title = "打卡", rightTitle = "我的打卡记录")
        titleBar().rightTextView().click {
            val intent = Intent(this, ClassSignInHistoryActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The history screen receives the term id under the key "id", not "termId".
            intent.putExtras(arrayOf<Pair<String, Any?>>("title" to "我的打卡记录", "id" to termId).toBundle()!!)
            startActivity(intent)
        }
        findViewById<ShapeTextView>(R.id.tv_sign_in).click {
            // A size of 1 means only the "add" placeholder is present, so a tap is rejected only
            // when both the text and the photo list are empty.
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_content).text.toString()
                    .trim()) && imgPathList.size == 1
            ) {
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("内容与图片不能同时为空")
            } else {
                // Blocks a second submit while uploads or the submission are still running.
                if (isUploading) {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("正在进行上传...")
                } else {
                    imgUrlList.clear()
                    doUpload()
                }
            }
        }
    }

    override fun initData() {
        projectVM = getVM(ProjectVM::class.java)
        //设置间距
        val extraWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(332f)
        val img_margin = if (extraWidth > 0) (SizeUtils.dp2px(16f) - extraWidth / 4f).toInt() else 0
        val params = findViewById<RecyclerView>(R.id.rv_img).layoutParams as LinearLayout.LayoutParams
        params.marginStart = img_margin
        params.marginEnd = img_margin
        findViewById<RecyclerView>(R.id.rv_img).layoutParams = params
        //图片
        imgPathList.clear()
        // The list starts with just the placeholder, which renders as the add tile.
        imgPathList.add("add")
        findViewById<RecyclerView>(R.id.rv_img).vertical(3).bindData<String>(imgPathList,
            R.layout.adapter_class_sign_in) { holder, item, position ->
            if (TextUtils.equals("add", item)) {
                holder.getView<View>(R.id.rl_add).visible()
                holder.getView<View>(R.id.rl_add).click { showUploadPop() }
            } else {
                holder.getView<View>(R.id.rl_add).gone()
                holder.getView<ImageView>(R.id.iv_img).load(item, radius = SizeUtils.dp2px(8f))
            }
        }
        // Receives one captured file path. For [a, add], the placeholder is removed, the path is
        // appended to give [a, s], and "add" is re-added because the size is below 9.
        LiveEventBus.get<Any>("TypeUpload").observe(this, { o ->
            val s = o as String
            if (imgPathList.size < 10) {
                imgPathList.removeAt(imgPathList.size - 1)
            }
            imgPathList.add(s)
            if (imgPathList.size < 9) {
                imgPathList.add("add")
            }
            if (findViewById<RecyclerView>(R.id.rv_img).adapter != null) {
                findViewById<RecyclerView>(R.id.rv_img).adapter!!.notifyDataSetChanged()
            }
        })

        projectVM.uploadingData.observe(this, {
            if (it) {
                loadingPopupView.show()
            } else {
                loadingPopupView.dismiss()
            }
        })
        // An upload error stops the chain: the dialog is hidden, and position and isUploading are
        // reset so the next tap starts from the first photo.
        projectVM.mediaUploadingData.state.observe(this, {
            if (it == StateLiveData.State.Error) {
                projectVM.uploadingData.postValueAndSuccess(false)
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("上传失败, 请重试")
                isUploading = false
                position = 0
            }
        })
        // Each uploaded URL moves position to the next path, and calling doUpload again continues
        // the chain until the placeholder or the list end is reached.
        projectVM.mediaUploadingData.observe(this, { photo ->
            imgUrlList.add(photo)
            position++
            doUpload()
        })
        // A failed submission clears isUploading, so the user can tap again.
        projectVM.projectTermZoneAddData.state.observe(this, {
            if (it == StateLiveData.State.Error) {
                isUploading = false
            }
        })
        // Success returns the trimmed text to the caller under "content" with result code 10001.
        projectVM.projectTermZoneAddData.observe(this, {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("打卡成功")
            isUploading = false
            val intent = Intent()
            intent.putExtra("content", findViewById<EditText>(R.id.et_content).text.toString().trim())
            setResult(10001, intent)
            finish()
        })
    }

    fun doUpload() {
        // Posting false makes the uploadingData observer dismiss the loading dialog.
        projectVM.uploadingData.postValueAndSuccess(false)
        // More than one entry means at least one photo comes before the placeholder.
        if (imgPathList.isNotEmpty() && imgPathList.size > 1) {
            // For [a, b, add], positions 0 and 1 upload, and position 2 hits "add", so the
            // submission runs. With nine photos and no placeholder, position 9 fails the size
            // check instead.
            if (imgPathList.size >= position + 1 && !TextUtils.equals("add", imgPathList[position])) {
                isUploading = true
                // 文件上传
                val file = File(imgPathList[position])
                projectVM.mediaUploading(file)
            } else {
                projectVM.getProjectTermZoneAdd(termId,
                    orderId,
                    findViewById<EditText>(R.id.et_content).text.toString().trim(),
                    imgUrlList)
            }
        } else {
            // Text-only path: no photos, so the entry is submitted at once with an empty URL list.
            isUploading = true
            projectVM.getProjectTermZoneAdd(termId,
                orderId,
                findViewById<EditText>(R.id.et_content).text.toString().trim(),
                ArrayList<String>())
        }
    }

    fun showUploadPop() {
        XPopup.Builder(this)
            .asBottomList("",
                arrayOf("摄像头", "相册", "取消")) { position, text ->
                when (position) {
                    0 -> {
                        PermissionUtils.permission("CAMERA", "MICROPHONE", "STORAGE").callback(object :
                            PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                val intent = Intent(this@ClassSignInActivity, CameraActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // The "type" value equals the event bus key observed in initData.
                                intent.putExtras(arrayOf<Pair<String, Any?>>("type" to "TypeUpload").toBundle()!!)
                                startActivity(intent)
                            }

                            override fun onDenied() {
                                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                                    .show("权限拒绝，无法使用拍摄功能")
                            }
                        }).request()
                    }

                    // Index 2, the cancel entry, matches no branch and does nothing.
                    1 -> {
                        selectPic()
                    }
                }
            }.show()
    }

    private fun selectPic() {
        // The selection limit counts the placeholder as one slot. With three photos plus "add"
        // (size 4), up to 6 more may be picked, for a total of nine.
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setSelectorUIStyle(PictureSelectorStyle())
            .isBmp(true)
            .setMaxSelectNum(10 - imgPathList.size)
            .isDirectReturnSingle(true).setImageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: java.util.ArrayList<LocalMedia>) {

                    if (result.size == 0) {
                        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("获取图片失败")
                    } else {
                        // This uses the same rule as the camera path: drop the trailing
                        // placeholder, append the picks, then re-add "add" while the size is below
                        // 9.
                        if (imgPathList.size < 10) {
                            imgPathList.removeAt(imgPathList.size - 1)
                        }
                        for (localMedia in result) {
                            imgPathList.add(localMedia.realPath)
                        }
                        if (imgPathList.size < 9) {
                            imgPathList.add("add")
                        }
                        if (findViewById<RecyclerView>(R.id.rv_img).adapter != null) {
                            findViewById<RecyclerView>(R.id.rv_img).adapter!!.notifyDataSetChanged()
                        }
                    }

                }

                override fun onCancel() {

                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null && requestCode == CodePickImage) {
            //图片回调
            val selected = data.getStringArrayListExtra("result")!!
            if (imgPathList.size < 10) {
                imgPathList.removeAt(imgPathList.size - 1)
            }
            imgPathList.addAll(selected)
            if (imgPathList.size < 9) {
                imgPathList.add("add")
            }
            if (findViewById<RecyclerView>(R.id.rv_img).adapter != null) {
                findViewById<RecyclerView>(R.id.rv_img).adapter!!.notifyDataSetChanged()
            }
        }
    }
}
