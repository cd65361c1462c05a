/*
 * Lets the user write a group message and attach up to nine images, then uploads the images one at
 * a time before opening ClassSendGroupMsgChooseActivity. imgPathList backs a three-column grid and
 * ends with an "add" placeholder while fewer than nine images are attached. The image grows from
 * two sources: camera shots arrive through the "TypeUpload" LiveEventBus event, and gallery picks
 * arrive in onActivityResult. Tapping the right title text starts a chain in which doUpload sends
 * the image at position and the mediaUploadingData observer records the result and calls doUpload
 * again. When the chain ends, goDetails hands the collected beans over through
 * GlobalParams.gmImgList.
 */
package com.garvefen.common.act

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.ProjectVM
import com.garvefen.common.vm.UploadingImgBean
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig
import kotlinx.android.synthetic.main.activity_class_send_group_msg.*
import java.io.File

class ClassSendGroupMsgActivity : TitleBarActivity() {

    lateinit var projectVM: ProjectVM

    val codePickImage     = 0x001
    /**
     * Picked local image paths in grid order, followed by the literal "add" placeholder whenever
     * fewer than nine images are present.
     */
    var imgPathList       = arrayListOf<String>()
    /**
     * Upload results, appended in the same order as the images in imgPathList.
     */
    var imgUrlList        = arrayListOf<UploadingImgBean>()
    /**
     * Keeps a second tap on the title button from starting another upload chain while one is
     * running.
     */
    var isUploading       = false
    var termId: Long      = 0
    /**
     * Index into imgPathList of the image currently being uploaded.
     */
    var position          = 0
    lateinit var loadingPopupView: LoadingPopupView

    override fun getBodyLayout(): Int = R.layout.activity_class_send_group_msg

    override fun initView() {
        super.initView()

        val title = intent.getStringExtra("title") ?: ""
        termId = intent.getLongExtra("termId", 0)

        // Back and outside touches cannot close this popup. It is shown or hidden only by the
        // uploadingData observer.
        loadingPopupView = XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asLoading("正在上传")
        titleBar().setup(title = title, rightText = "下一步")
        titleBar().rightTextView().click {
            val content = et_content.text.toString()
            // A size of 1 means the list holds only the "add" placeholder, so no image is
            // attached.
            if(TextUtils.isEmpty(content.trim()) && imgPathList.size == 1){
                ToastUtils.showShort("群发内容与图片不能同时为空")
            }else{
                if (!isUploading) {
                    //全部图片先上传
                    imgUrlList.clear()
                    // Clearing imgUrlList and resetting position lets a retry after a failed
                    // upload start again from the first image without duplicating beans.
                    position = 0
                    doUpload()
                } else {
                    ToastUtils.showShort("正在进行上传...")
                }
            }
        }
        et_content.hint = "请输入群发内容"
    }

    override fun initData() {
        projectVM = this.getVM(ProjectVM::class.java)

        //屏幕宽出 332dp 的部分按比例收窄 rv_img 左右边距
        val mImagesWidth = DensityUtil.dip2px(this, 332f)
        val mViewWidth   = ScreenUtils.getScreenWidth()
        val mExtraWidth  = mViewWidth - mImagesWidth
        // The margin is 16dp minus a quarter of the extra width, clamped at 0. For example, if
        // dip2px gives 996 for 332 and 48 for 16, a 1080 px screen gives extra 84 and a margin of
        // 48 − 21 = 27.
        val mMarginLR    = if (mExtraWidth > 0) (DensityUtil.dip2px(this, 16f) - mExtraWidth / 4f).toInt().coerceAtLeast(0) else 0

        val params = rv_img.layoutParams as LinearLayout.LayoutParams
        params.marginStart = mMarginLR
        params.marginEnd   = mMarginLR
        rv_img.layoutParams = params

        imgPathList.clear()
        imgPathList.add("add")
        // A three-column grid. The placeholder cell shows the add button, which opens the source
        // chooser, and every other cell loads its path with 8dp corners.
        rv_img.vertical(3).bindData(imgPathList,R.layout.adapter_class_send_msg) { holder, t, _ ->
            if(TextUtils.equals("add",t)){
                holder.getView<View>(R.id.rl_add).visible()
                holder.getView<View>(R.id.rl_add).click {
                    showUploadPop()
                }
            }else{
                holder.getView<View>(R.id.rl_add).gone()
                holder.getView<ImageView>(R.id.iv_img).load(t,cornerSize = DensityUtil.dip2px(this,8f))
            }
        }

        // The key matches the "type" extra that showUploadPop passes to CameraActivity, so each
        // event carries the path of one captured image.
        LiveEventBus.get<Any>("TypeUpload").observe(this, Observer {
            val path = it as String
            // The placeholder is dropped, the path is appended, and the placeholder is re-added
            // below nine images. For example, ["add"] becomes [p] and then [p, "add"], and eight
            // images plus "add" become nine images with no placeholder.
            if(imgPathList.size < 10){
                imgPathList.removeAt(imgPathList.size - 1)
            }
            imgPathList.add(path)
            if(imgPathList.size < 9){
                imgPathList.add("add")
            }
            rv_img.adapter?.notifyDataSetChanged()
        })

        projectVM.uploadingData.observe(this, Observer {
            if(it){
                loadingPopupView.show()
            }else{
                loadingPopupView.dismiss()
            }
        })

        // On failure the chain stops: the loader is hidden, and position is reset so that the next
        // tap restarts from the first image.
        projectVM.mediaUploadingData.state.observe(this, Observer {
            when (it) {
                StateLiveData.State.Error -> {
                    projectVM.uploadingData.postValueAndSuccess(false)
                    ToastUtils.showShort("上传失败, 请重试")
                    isUploading = false
                    position = 0
                }
            }
        })

        projectVM.mediaUploadingData.observe(this, Observer {
            // position still points at the image whose upload just finished, so the bean describes
            // that file. It advances only after the bean is added.
            val path = File(imgPathList[position]).toString()
            val file = File(path)
            val bean = UploadingImgBean()
            bean.type = "image"
            bean.path = path
            bean.fileName = file.name
            bean.fileSize = FileUtils.getSize(file)
            bean.url = it
            imgUrlList.add(bean)
            position += 1
            // Calling doUpload here drives the sequential chain: each success triggers the next
            // upload, until doUpload reaches the placeholder or the end of the list.
            doUpload()
        })

    }

    fun doUpload(){
        // Posting false hides the loading popup through the uploadingData observer before the next
        // step begins.
        projectVM.uploadingData.postValueAndSuccess(false)
        // A list with at most one entry has no image, so the screen goes straight to goDetails.
        if (imgPathList.isNotEmpty() && imgPathList.size > 1) {
            // position < size guards a full list of nine, which has no placeholder. Reaching "add"
            // or the end means every image is done.
            if(imgPathList.size >= position + 1 && !TextUtils.equals("add",imgPathList[position])){
                isUploading = true
                projectVM.mediaUploading(File(imgPathList[position]))
            }else{
                goDetails()
            }
        }else{
            goDetails()
        }
    }

    fun goDetails(){
        isUploading = false
        // The shared list is replaced, not appended to, so beans from an earlier send are not
        // carried over.
        GlobalParams.gmImgList.clear()
        if(imgUrlList.isNotEmpty()){
            GlobalParams.gmImgList.addAll(imgUrlList)
        }
        val content = et_content.text.toString().trim()
        val intent = Intent(this, ClassSendGroupMsgChooseActivity::class.java)
        intent.putExtras(arrayOf<Pair<String, Any?>>("title" to "发送群发","content" to content,"termId" to termId).toBundle()!!)
        // When this request returns RESULT_OK, onActivityResult closes this screen.
        startActivityForResult(intent, 10086)
    }

    fun showUploadPop(){
        XPopup.Builder(this)
            .asBottomList("", arrayOf("摄像头","相册","取消")) { position, text ->
                if(position == 0){
                    PermissionUtils.permission("CAMERA", "MICROPHONE","STORAGE").callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            val intent = Intent(this@ClassSendGroupMsgActivity, CameraActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.putExtras(arrayOf<Pair<String, Any?>>("type" to "TypeUpload").toBundle()!!)
                            startActivity(intent)
                        }
                        override fun onDenied() {
                            ToastUtils.showShort("权限拒绝，无法使用拍摄功能")
                        }
                    }).request()
                }else if(position == 1){
                    // Caps the selection so the total stays at nine. For example, three images
                    // plus "add" give a size of 4, which allows 6 more.
                    val num = 10 - imgPathList.size
                    val config = ISListConfig.Builder()
                        .multiSelect(true)
                        .rememberSelected(false)
                        .btnBgColor(Color.parseColor("#538EFF"))
                        .btnTextColor(Color.WHITE)
                        .statusBarColor(Color.parseColor("#538EFF"))
                        .title("图片")
                        .titleColor(Color.WHITE)
                        .titleBgColor(Color.parseColor("#538EFF"))
                        .needCrop(false)
                        .needCamera(false)
                        .maxNum(num)
                        .build()
                    ISNav.getInstance().toListActivity(this, config, codePickImage)
                }
            }
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK other than an image pick, such as the return from the details screen,
        // finishes this activity.
        if (resultCode == Activity.RESULT_OK) {
            when {
                requestCode == codePickImage && data != null -> {
                    // The picker returns the selected paths under "result". They are merged using
                    // the same placeholder rule as the camera event.
                    val pathList = data.getStringArrayListExtra("result")!!
                    if(imgPathList.size < 10){
                        imgPathList.removeAt(imgPathList.size - 1)
                    }
                    imgPathList.addAll(pathList)
                    if(imgPathList.size < 9){
                        imgPathList.add("add")
                    }
                    rv_img.adapter?.notifyDataSetChanged()
                }
                else -> {
                    finish()
                }
            }
        }
    }

}
