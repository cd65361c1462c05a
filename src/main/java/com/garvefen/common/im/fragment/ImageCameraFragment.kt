/*
 * Shows the chat attachment menu and turns each pick into a LiveEventBus event that the chat
 * screen can act on. initView fills the menu list according to the user's role and the host
 * ChatActivity's isProject and isService flags. initData then binds that list to a RecyclerView
 * and maps each clicked position to an action: album, camera, file chooser, common phrases, strong
 * reminder, summary or drafts. Album picks post their paths straight from the EasyPhotos callback.
 * File picks return through onActivityResult, which resolves a path or copies the document into
 * the cache, then checks its suffix and size before posting it. GlideEngine lets the album load
 * its images through Glide.
 */
package com.garvefen.common.im.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.engine.ImageEngine
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.R
import com.garvefen.common.act.CameraActivity
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.act.DraftsActivity
import com.garvefen.common.act.SelectAtDoctorActivity
import com.garvefen.common.act.SummaryActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.bean.UiItem
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.CommonExpressionsPopDialog
import java.io.File

/**
 * For doctors who are not in a project chat, the fragment must be hosted by a ChatActivity,
 * because the menu and click code casts activity with !!.
 */
class ImageCameraFragment : NewBaseFragment() {

    /**
     * Request codes that onActivityResult matches. Only CodePickFile is passed to
     * startActivityForResult here; a CodePickImage result is expected to carry a "result" string
     * list.
     */
    val CodePickImage = 1
    val CodePickFile = 3
    val CodeCaptureImage = 2

    /**
     * Filled once in initView and bound in initData, so initView must run first. The order of
     * entries is the contract for the position-based when in itemClick.
     */
    private val menus =  mutableListOf<UiItem>()

    override fun getLayoutViewId(): Int {
        return R.layout.frag_camera_img
    }

    override fun initView(rootView: View) {
        // Every role gets the same first three entries (photo, camera, file) at positions 0 to 2;
        // only the icons differ by role.
        if (AppVm.isDoctor()) {
               menus.addAll(listOf(
                   UiItem(R.drawable.ic_img, "照片"),
                   UiItem(R.drawable.ic_chat_doctor_camera, "拍摄"),
                   UiItem(R.drawable.ic_chat_file, "文件")
               ));
        } else {
            menus.addAll(listOf(
                UiItem(R.drawable.icon_im_member_photo, "照片"),
                UiItem(R.drawable.icon_im_member_camera, "拍摄"),
                UiItem(R.drawable.icon_im_member_file, "文件")
            ));
        }

        // The && short-circuit means the ChatActivity cast only runs for doctors. Non-doctors and
        // project chats end up with exactly three items.
        if (AppVm.isDoctor()  && !(activity as ChatActivity?)!!.isProject) {
            // A service chat has five items, so drafts sits at position 4. Otherwise there are
            // seven items: common phrases 3, strong reminder 4, summary 5, drafts 6. The click
            // branches for 4 depend on this.
            if ((activity as ChatActivity?)!!.isService){
                   menus.addAll(listOf(
                       UiItem(R.drawable.ic_chat_commonword, "常用语"),
                       UiItem(R.drawable.ic_chat_drafts, "草稿箱")
                   ));
            }else{
                menus.addAll(listOf(
                            UiItem(R.drawable.ic_chat_commonword, "常用语"),
                            UiItem(R.drawable.ic_chat_at, "强提醒"),
                            UiItem(R.drawable.ic_summary_chat, "小结"),
                            UiItem(R.drawable.ic_chat_drafts, "草稿箱")
                ));
            }
        }
    }

    override fun initData() {
        // Preloads the album data so it is ready when the album is first opened.
        EasyPhotos.preLoad(requireContext())

        // Uses view!!, so this only works after the fragment's view exists. Each row shows the
        // item's title and icon from menus.
        view?.findViewById<RecyclerView>(R.id.rvMenus)!!.vertical(4).bindData(menus, R.layout.adapter_chat_menu) { holder, t, p ->
            holder.getView<TextView>(R.id.text).text = "${t.title}"
            holder.getView<ImageView>(R.id.ivImg).load(t.icon)
        }.itemClick { list, itemHolder, p ->
            when (p) {
                // photo album
                0 -> {
                    // Opens the album with Glide as the image loader; the result arrives in the
                    // SelectCallback below.
                    EasyPhotos.createAlbum(this@ImageCameraFragment, false, false, GlideEngine)
                        .start(object : SelectCallback() {
                            override fun onResult(photos: ArrayList<Photo>?, isOriginal: Boolean) {
                                // Photos with an empty path are dropped. If nothing usable
                                // remains, for example when photos is null, a toast is shown and
                                // nothing is posted.
                                val imgs = mutableListOf<String>()
                                photos?.forEach {
                                    if (it.path.isNotEmpty()) {
                                        imgs.add(it.path)
                                    }
                                }

                                if (imgs.isEmpty()) {
                                    ToastUtils.make()
                                        .setGravity(Gravity.CENTER, 0, 0)
                                        .show("获取图片失败")
                                    return
                                }

                                // Posts the whole list of paths as one event under the
                                // ActionPickImage key.
                                LiveEventBus.get<Any>(ActionPickImage).post(imgs)
                            }

                            override fun onCancel() {}
                        })
                }
                // camera
                1 -> {
                    // Camera, microphone and storage are requested together. CameraActivity is
                    // started from onGranted; onDenied only shows a toast.
                    PermissionUtils.permission(
                        PermissionConstants.CAMERA,
                        PermissionConstants.MICROPHONE,
                        PermissionConstants.STORAGE
                    )
                        .callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                startActivity<CameraActivity>()
                            }

                            override fun onDenied() {
                                ToastUtils.make()
                                    .setGravity(Gravity.CENTER, 0, 0)
                                    .show("权限拒绝，无法使用拍摄功能")
                            }
                        })
                        .request()
                }
                // file
                2 -> {
                    val intent = Intent("android.intent.action.GET_CONTENT")
                    intent.setType("*/*")
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, StringBuffer()
                        .append("image/*;")
                        .append("text/plain;")
                        .append("application/pdf;")
                        .append("application/msword;")
                        .append("application/vnd.openxmlformats-officedocument.wordprocessingml.document;")
                        .append("application/vnd.ms-excel;")
                        .append("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;")
                        .append("application/vnd.ms-powerpoint;")
                        .toString().split(";").filter { it.isNotEmpty() }.toTypedArray())

                    // OPENABLE limits the chooser to documents whose content can be opened as a
                    // stream, which copyToCache relies on.
                    intent.addCategory("android.intent.category.OPENABLE")
                    startActivityForResult(intent, CodePickFile)
                }
                // common expressions
                3 -> {
                    // Position 3 exists only in the doctor menu built above, so the else branch is
                    // reached only if this is a non-doctor.
                    if (AppVm.isDoctor()) {
                        CommonExpressionsPopDialog.showDialog(
                            (activity as ChatActivity?)!!.isService,
                            childFragmentManager
                        )
                    } else {
                        ToastUtils.make()
                            .setGravity(Gravity.CENTER, 0, 0)
                            .show("此功能正在开发中，敬请期待")
                    }
                }
                // drafts for service chats, otherwise @ doctor
                4 -> {
                    // Position 4 is drafts in a service chat and strong reminder otherwise,
                    // matching the two menu layouts. The customer id falls back to an empty string
                    // when chatVM or its id is null.
                    if ((activity as ChatActivity?)!!.isService) {
                        startActivity<DraftsActivity>()
                    } else {
                        startActivity<SelectAtDoctorActivity>(
                            bundle = arrayOf(
                                "customerId" to (activity as ChatActivity?)?.chatVM?.customerId.orEmpty(),
                                "is_service" to (activity as ChatActivity?)?.isService
                            )
                        )
                    }
                }
                // summary
                5 -> {
                    // Position 5 exists only in the seven-item non-service doctor menu, and
                    // position 6 likewise.
                    startActivity<SummaryActivity>()
                }
                // drafts
                6 -> {
                    startActivity<DraftsActivity>()
                }
            }
        }
    }

    companion object {
        /**
         * LiveEventBus keys that subscribers must match exactly. Note that ActionPickImage's value
         * is "ActionSelectImage", not its own name.
         */
        const val ActionPickImage = "ActionSelectImage"
        const val ActionCaptureImage = "ActionCaptureImage"
        const val ActionVideo = "ActionVideo"
        const val ActionPickFile = "ActionPickFile"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick returns before data is read, so a missing Intent is never
        // dereferenced.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (data != null) {
            if (requestCode == CodePickImage) {
                // !! assumes any OK result with this request code carries a "result" list.
                val imgs = data.getStringArrayListExtra("result")!!
                LogUtils.json(imgs.toJson())

                LiveEventBus.get<Any>(ActionPickImage).post(imgs);
            } else if (requestCode == CodePickFile) {
                val uri = data.data
                if (uri != null) {
                    // First tries a real file path through the DATA column. Index and moveToFirst
                    // are checked so that an absent column or an empty cursor gives null instead
                    // of throwing.
                    val proj = arrayOf(MediaStore.Audio.Media.DATA)
                    val cursor = activity?.contentResolver?.query(uri, proj, null, null, null)
                    val index = cursor?.getColumnIndex(MediaStore.Audio.Media.DATA)
                    val path = if (cursor != null && index != null && index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                    cursor?.close()
                    // A document provider gives no path, so its document is sent from a copy in
                    // the cache. If it cannot be read either, the pick is dropped silently.
                    val img_path: String = path ?: copyToCache(uri) ?: return
                    // A path with no dot at all is rejected before the suffix is read.
                    if (!img_path.contains(".")) {//没有后缀名
                        ToastUtils.make()
                            .setGravity(Gravity.CENTER, 0, 0)
                            .show("文件没有后缀名，无法识别文件类型")
                        return
                    } else {
                        // The suffix is whatever follows the last dot, lowercased. For example,
                        // "/x/Report.PDF" gives "pdf", which is allowed. "/a.b/file" gives
                        // "b/file", which fails the list check and gets the unsupported-type
                        // toast.
                        val postfix = img_path.substring(
                            img_path.lastIndexOf(".") + 1
                        ).lowercase()
                        val allowsuffix = arrayListOf(
                            "jpg",
                            "jpeg",
                            "png",
                            "bmp",
                            "pdf",
                            "ppt",
                            "pptx",
                            "xls",
                            "xlsx",
                            "doc",
                            "docx",
                            "txt"
                        )
                        if (allowsuffix.contains(postfix)) {//带有后缀名
                            // 31457280 is 30 × 1024 × 1024 bytes, the 30M limit named in the
                            // toast. A file of exactly that size is still accepted.
                            if (File(img_path).length() > 31457280) {
                                ToastUtils.showLong("文件大小超出限制，只支持发送30M以下的文件")
                            } else {
                                // Only the path string is posted; the receiver reads the file
                                // itself, which may be the cache copy.
                                LiveEventBus.get<Any>(ActionPickFile).post(img_path);
                            }
                        } else {
                            ToastUtils.showLong("不支持的文件类型，只支持发送图片，txt，pdf，doc，excel，ppt文件类型")
                        }
                    }
                    loge("image path: $img_path")
                }
            }
        }
    }

    /**
     * Copies a picked document into the cache under its display name, which keeps the suffix the
     * type check relies on. Returns null when the document cannot be read.
     */
    private fun copyToCache(uri: Uri): String? {
        // Without an attached activity there is no resolver, so null is returned and the pick is
        // dropped.
        val resolver = activity?.contentResolver ?: return null
        return try {
            // The display name keeps the document's suffix. If it is missing, the millisecond
            // timestamp is used instead, which has no dot and so is later rejected by the suffix
            // check.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                val i = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (i >= 0 && it.moveToFirst()) it.getString(i) else null
            } ?: System.currentTimeMillis().toString()
            // A fresh nanoTime folder per copy keeps two documents with the same display name from
            // overwriting each other.
            val file = File(requireContext().cacheDir, "picked/" + System.nanoTime() + "/" + name)
            // openInputStream can throw for an unreadable document; that exception, like any other
            // here, is caught and turned into null.
            if (FileIOUtils.writeFileFromIS(file, resolver.openInputStream(uri))) file.absolutePath else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Stateless adapter through which EasyPhotos loads photos, GIFs and bitmaps with Glide, using
     * the passed context for each request.
     */
    object GlideEngine : ImageEngine {
        override fun loadPhoto(context: Context, uri: Uri, imageView: ImageView) {
            Glide.with(context)
                .load(uri)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        }

        override fun loadGif(context: Context, gifUri: Uri, imageView: ImageView) {
            Glide.with(context)
                .asGif()
                .load(gifUri)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        }

        /**
         * Loads only the GIF as a single still bitmap, with no crossfade.
         */
        override fun loadGifAsBitmap(context: Context, gifUri: Uri, imageView: ImageView) {
            Glide.with(context)
                .asBitmap()
                .load(gifUri)
                .into(imageView)
        }

        /**
         * submit().get() blocks the calling thread until the bitmap is decoded at width by height,
         * so it must not run on the main thread. Load failures surface as exceptions from get().
         */
        override fun getCacheBitmap(context: Context, uri: Uri, width: Int, height: Int): Bitmap {
            return Glide.with(context)
                .asBitmap()
                .load(uri)
                .submit(width, height)
                .get()
        }
    }
}
