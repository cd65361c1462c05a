/*
 * Builds the attachment menu of a chat screen and turns the user's picks into events on
 * LiveEventBus. initView appends doctor-only entries to the shared menus list, based on the host
 * ChatActivity's project and service flags. initData binds that list to a RecyclerView, whose
 * click handler maps each position to a picker, the camera screen or another activity. Picker
 * results return through onActivityResult, keyed by the request codes. Chosen image paths are
 * posted under ActionPickImage, and a picked file is resolved to a local path, checked by suffix
 * and size, then posted under ActionPickFile.
 */
package com.garvefen.common.frag

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.R
import com.garvefen.common.act.CameraActivity
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.act.DraftsActivity
import com.garvefen.common.act.SelectAtDoctorActivity
import com.garvefen.common.act.SummaryActivity
import com.garvefen.common.androidktx.base.BaseFragment
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.bean.UiItem
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.CommonExpressionsPopDialog
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig

import java.io.File

class ImageCameraFragment : BaseFragment() {

    /**
     * Three entries are shown to everyone and initView may append more. The click handler in
     * initData reads only the position, so entry order must match its when branches.
     */
    val menus = arrayListOf(
        UiItem(R.mipmap.ic_img, "照片"),
        UiItem(R.mipmap.ic_camera, "拍摄"),
        UiItem(R.mipmap.ic_chat_file, "文件")
    )

    /**
     * Event-bus keys; subscribers elsewhere must use the same strings to receive what this
     * fragment posts.
     */
    companion object {
        const val ActionPickImage = "ActionSelectImage"
        const val ActionPickFile = "ActionPickFile"
        const val ActionCaptureImage = "ActionCaptureImage"
        const val ActionVideo = "ActionVideo"
    }

    /**
     * Request codes for launched pickers; onActivityResult tells results apart by these values.
     */
    val CodePickImage = 1
    val CodePickFile = 3
    val CodeCaptureImage = 2

    override fun getLayoutId() = R.layout.frag_camera_img

    /**
     * Requires the fragment's view to exist, since view!! throws otherwise. Click positions 3 to 6
     * assume initView has already appended the doctor entries to menus.
     */
    override fun initData() {
        val rvMenus = view!!.findViewById<RecyclerView>(R.id.rvMenus)
        rvMenus.vertical(4)
            .bindData(menus, R.layout.adapter_chat_menu) { holder, t, i ->
                holder.getView<TextView>(R.id.text).text = t.title.toString()
                holder.getView<ImageView>(R.id.ivImg).load(t.icon)
            }
            .itemClick { data, rv, i ->
                when (i) {
                    // For a service chat the menu is photo, capture, file, common phrases, drafts,
                    // so position 4 means drafts. Otherwise positions 3 to 6 are common phrases,
                    // strong reminder, summary and drafts. The branches below follow both layouts.
                    0 -> {//select image
                        // Single selection with no crop and no in-picker camera; the picker
                        // returns paths under the "result" extra read in onActivityResult.
                        val config: ISListConfig = ISListConfig.Builder()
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
                            .needCamera(
                                false
                            )
                            .maxNum(9)
                            .build()
                        // Launched from this fragment, so the result arrives in this fragment's
                        // onActivityResult with CodePickImage.
                        ISNav.getInstance().toListActivity(this, config, CodePickImage)

                    }
                    1 -> {//拍照
                        // CameraActivity opens only when all three permission groups are granted;
                        // denying any one shows a toast and nothing starts.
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
                                    ToastUtils.showShort("权限拒绝，无法使用拍摄功能")
                                }
                            }).request()

                    }
                    2 -> {//选择文件
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        // The type accepts any content; the accepted MIME types are passed as an
                        // extra list.
                        intent.type = "*/*"
                        // The list is built as one ';'-separated string and split back. The
                        // trailing separator yields an empty last element, which the filter drops
                        // so no empty MIME type is passed.
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, StringBuffer()
                            .append("image/*;")
                            .append("text/plain;")
                            .append("application/pdf;")
                            .append("application/msword;")
                            .append("application/vnd.openxmlformats-officedocument.wordprocessingml.document;")
                            .append("application/vnd.ms-excel;")
                            .append("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;")
                            .append("application/vnd.ms-powerpoint;")
                            .toString()
                            .split(";")
                            .filter { it.isNotEmpty() }
                            .toTypedArray())
                        // Restricts the picker to content that can be opened as a stream, which
                        // copyToCache needs when no file path is available.
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        startActivityForResult(intent, CodePickFile)
                    }
                    3 -> {//常用语
                        // Only doctors get this entry from initView; the dialog receives the
                        // host's service flag.
                        if (AppVm.isDoctor()) {
                            CommonExpressionsPopDialog.showDialog(
                                (activity as ChatActivity?)?.isService()!!,
                                childFragmentManager
                            )
                        } else {
                            ToastUtils.showShort("此功能正在开发中，敬请期待")
                        }
                    }
                    4 -> {//强提醒
                        // In service mode position 4 is the drafts entry, not strong reminder,
                        // which is why the same branch opens two different screens.
                        val isService = (activity as ChatActivity?)?.isService()!!
                        if (isService) {//drafts
                            startActivity<DraftsActivity>()
                        } else {//strong reminder
                            // Ids the host cannot supply are passed as empty strings rather than
                            // null.
                            startActivity<SelectAtDoctorActivity>(
                                "fdt_id" to ((activity as ChatActivity?)?.getFdt_id() ?: ""),
                                "member_id" to ((activity as ChatActivity?)?.getMemberId() ?: ""),
                                "is_service" to (activity as ChatActivity?)?.isService(),
                            )
                        }
                    }
                    // Reached only in the non-service layout, where position 5 is the summary
                    // entry.
                    5 -> {//小结
                        startActivity<SummaryActivity>()
                    }
                    // Drafts sits at position 6 only in the non-service layout; in service mode
                    // position 4 handles it.
                    6 -> {
                        startActivity<DraftsActivity>()
                    }
                }
            }
    }

    /**
     * Appends to the same menus list that initData binds, and click positions 3 to 6 assume these
     * entries are present. Project chats and non-doctors keep the three base entries; a doctor in
     * service mode gets two more, otherwise four.
     */
    override fun initView() {
        if (AppVm.isDoctor()) {
            val isProject = (activity as ChatActivity?)?.isProject()!!
            if (!isProject) {
                if ((activity as ChatActivity?)?.isService()!!) {
                    menus.addAll(
                        listOf(
                            UiItem(R.mipmap.ic_chat_commonword, "常用语"),
                            UiItem(R.mipmap.ic_chat_drafts, "草稿箱")
                        )
                    )
                } else {
                    menus.addAll(
                        listOf(
                            UiItem(R.mipmap.ic_chat_commonword, "常用语"),
                            UiItem(R.mipmap.ic_chat_at, "强提醒"),
                            UiItem(R.mipmap.ic_summary_chat, "小结"),
                            UiItem(R.mipmap.ic_chat_drafts, "草稿箱")
                        )
                    )
                }
            }
        }
    }

    /**
     * Cancelled results and results without data are ignored, and other request codes fall through
     * with no action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == CodePickImage) {
                // Paths chosen in the image picker are posted unchanged as a list to
                // ActionPickImage subscribers.
                val list: List<String> = data.getStringArrayListExtra("result")
                LogUtils.json(list?.toJson())
                LiveEventBus.get(ActionPickImage).post(list)
            } else if (requestCode == CodePickFile) {
                val uri = data.data
                if (uri != null) {
                    // The file path is read from the "_data" column. A document provider has no
                    // such column, so its document is sent from a copy in the cache; if it cannot
                    // be read either, the method returns.
                    val query: Cursor? =
                        activity?.contentResolver?.query(uri, arrayOf("_data"), null, null, null)
                    // getColumnIndex returns -1 when the provider lacks "_data", and takeIf turns
                    // that into null so the fallback is taken.
                    val columnIndex: Int? = query?.getColumnIndex("_data")?.takeIf { it >= 0 }
                    val path: String? =
                        if (query != null && columnIndex != null && query.moveToFirst()) query.getString(columnIndex) else null
                    // The cursor is closed before any copy starts, on both the path branch and the
                    // fallback branch.
                    query?.close()
                    val img_path: String = path ?: copyToCache(uri) ?: return
                    // A name without a dot has no suffix to check, so the pick is rejected with a
                    // toast.
                    if (!img_path.contains(".")) {
                        return ToastUtils.showShort("文件没有后缀名，无法识别文件类型")
                    }
                    // The suffix is everything after the last dot, lowercased. For
                    // "/x/Report.PDF", lastIndexOf finds the dot before "PDF", so end is "pdf" and
                    // passes the list below.
                    val end: String =
                        img_path.substring(img_path.lastIndexOf(".") + 1).toLowerCase()

                    val arrays = arrayListOf(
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
                    // Matching is by suffix only; the file's content is not inspected.
                    if (arrays.contains(end)) {
                        val file = File(img_path)
                        // The limit is 1024 * 1024 * 30 = 31,457,280 bytes. The test is strictly
                        // greater, so a file of exactly that size is still accepted.
                        if (file.length() > 1024 * 1024 * 30) {
                            ToastUtils.showLong("文件大小超出限制，只支持发送30M以下的文件")
                        } else {
                            // Subscribers receive the local path, which for a document provider is
                            // the cache copy.
                            LiveEventBus.get(ActionPickFile).post(img_path)
                        }
                    } else {
                        ToastUtils.showLong("不支持的文件类型，只支持发送图片，txt，pdf，doc，excel，ppt文件类型")
                    }
                    loge("image path: ${img_path}")
                }
            }
        }
    }

    /**
     * Copies a picked document into the cache under its display name, which keeps the suffix the
     * type check relies on. Returns null when the document cannot be read.
     */
    private fun copyToCache(uri: Uri): String? {
        // Returns null when there is no host activity, which makes onActivityResult return
        // silently.
        val resolver = activity?.contentResolver ?: return null
        return try {
            // Uses the provider's display name. A missing column, an empty cursor or a null cursor
            // falls back to the current time in milliseconds as the name.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                val i = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (i >= 0 && it.moveToFirst()) it.getString(i) else null
            } ?: System.currentTimeMillis().toString()
            // Each copy goes into its own nanoTime-named folder, so two picks with the same
            // display name do not overwrite each other.
            val file = File(requireContext().cacheDir, "picked/" + System.nanoTime() + "/" + name)
            // Opening the stream and writing the copy both happen inside the try, so an unreadable
            // URI or a failed write yields null instead of a path.
            if (FileIOUtils.writeFileFromIS(file, resolver.openInputStream(uri))) file.absolutePath else null
        } catch (e: Exception) {
            // Any exception during lookup or copy is printed and turned into null, which ends
            // onActivityResult's handling of the file.
            e.printStackTrace()
            null
        }
    }
}
