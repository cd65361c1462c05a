/*
 * Opens a document given by a URL or a local path. A remote file is cached under a per-app report
 * directory, named by the URL's md5() value plus its suffix, and downloaded only when missing. It
 * is then shown in PdfViewerActivity, in WebNewActivity, or in an external viewer chosen by MIME
 * type. Both public entry points call tryCreateRoot first, so rootDir is set before any cache path
 * is built. openPdfDialog applies the same suffix and cache rules but passes the resulting path to
 * a caller's block instead of starting an activity.
 */
package com.garvefen.common.global

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.Gravity

import androidx.core.content.FileProvider

import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.App
import com.garvefen.common.act.PdfViewerActivity
import com.garvefen.common.act.WebNewActivity
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.androidktx.core.md5
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.okhttp.HttpCallback
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 文件打开器
 */
object FileOpenUtil {
    /**
     * Set by tryCreateRoot, and every cache path is built from it, so it must be assigned before
     * any File(rootDir, ...) is created.
     */
    var rootDir = ""

    fun tryCreateRoot(context: Context) {
        // rootDir is assigned synchronously, before the permission result arrives, so it is usable
        // even before the directory exists; downloadFile creates missing parent directories
        // itself.
        rootDir = context.getExternalFilesDir("download")!!.absolutePath + File.separator + "report"
        PermissionUtils.permission(PermissionConstants.STORAGE)
                .callback(object : PermissionUtils.SimpleCallback {
                    // The directory is created only when permission is granted; on denial nothing
                    // is created and only a toast is shown.
                    override fun onGranted() {
                        File(rootDir).run {
                            if (!exists()) mkdirs()
                        }
                    }

                    override fun onDenied() {
                        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("权限拒绝，无法使用拍摄功能")
                    }
                })
                .request()
    }

    fun openFile(context: Context, url: String, fn: String) {
        tryCreateRoot(context)
        if (url.isEmpty()) {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("文件地址丢失")
            return
        }
        val subfix = url.substring(url.lastIndexOf(".") + 1)
        if (subfix.isEmpty()) {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("文件缺少后缀名，无法识别文件类型")
            return
        }
        val fileName = fn.ifEmpty { "" }
        when {
            // Matches both http and https. The cache name depends only on the URL, so the same URL
            // maps to the same file and is reused once it has been downloaded.
            url.startsWith("http") -> {
                val file = File(rootDir, url.md5() + "." + subfix)
                when (subfix) {
                    "txt" -> processText(context, file, fileName, url)
                    "pdf" -> {
                        if (file.absolutePath.isEmpty()) {
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("文件已损坏")
                            return
                        }
                        processPdf(context, file, fileName, url)
                    }
                    else -> processNotPdf(context, file, url, subfix, fileName)
                }
            }
            // A non-http PDF is treated as a local path and handed to the viewer as is.
            subfix == "pdf" -> {
                val intent = Intent(context, PdfViewerActivity::class.java)
                // NEW_TASK lets startActivity succeed when the given context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtras(arrayOf("title" to fileName, "path" to url).toBundle()!!)
                context.startActivity(intent)
            }
            else -> openLocal(context, url, subfix)
        }
    }

    /**
     * Opens the cached copy in WebNewActivity with App.context rather than the caller's context,
     * downloading it first when no cached file exists.
     */
    private fun processText(context: Context, file: File, fileName: String, url: String) {
        if (file.exists()) {
            WebNewActivity.start(fileName, url = file.absolutePath, context = App.context)
        } else {
            downloadFile(url, file.absolutePath) {
                WebNewActivity.start(fileName, url = file.absolutePath, context = App.context)
            }
        }
    }

    /**
     * When the file is not cached, the viewer is launched only after a successful download; a
     * failed download shows just a toast.
     */
    private fun processPdf(context: Context, file: File, fileName: String, url: String) {
        if (file.exists()) {
            val intent = Intent(context, PdfViewerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(arrayOf("title" to fileName, "path" to file.absolutePath).toBundle()!!)
            context.startActivity(intent)
        } else {
            downloadFile(url, file.absolutePath) {
                val intent = Intent(context, PdfViewerActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtras(arrayOf("title" to fileName, "path" to file.absolutePath).toBundle()!!)
                context.startActivity(intent)
            }
        }
    }

    /**
     * The block's second argument is true only for a remote file that is neither PDF nor text, and
     * that URL is passed through unchanged. PDFs yield a local path with false. Text files and
     * local non-PDF paths return without calling block.
     */
    fun openPdfDialog(context: Context, url: String, block: (String, Boolean) -> Unit) {
        tryCreateRoot(context)
        if (url.isEmpty()) {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("文件地址丢失")
            return
        }
        val subfix = url.substring(url.lastIndexOf(".") + 1)
        if (subfix.isEmpty()) {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("文件缺少后缀名，无法识别文件类型")
            return
        }
        when {
            url.startsWith("http") -> {
                val file = File(rootDir, url.md5() + "." + subfix)
                when (subfix) {
                    "txt" -> return
                    "pdf" -> {
                        if (file.absolutePath.isEmpty()) {
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("文件已损坏")
                            return
                        }
                        if (file.exists()) {
                            block(file.absolutePath, false)
                        } else {
                            downloadFile(url, file.absolutePath) {
                                // it is the savePath, which equals file.absolutePath.
                                block(it, false)
                            }
                        }
                    }
                    else -> block(url, true)
                }
            }
            subfix == "pdf" -> block(url, false)
            else -> return
        }
    }

    private fun processNotPdf(context: Context, file: File, url: String, subfix: String, fileName: String) {
        if (file.exists()) {
            openLocal(context, file.absolutePath, subfix)
        } else {
            downloadFile(url, file.absolutePath) { filePath ->
                openLocal(context, filePath, subfix)
            }
        }
    }

    /**
     * Asynchronous: the method returns right after enqueueing. afterDownload is invoked only on
     * success, with savePath, and OkHttp's enqueue delivers it on a worker thread rather than the
     * main thread.
     */
    private fun downloadFile(url: String, savePath: String, afterDownload: (String) -> Unit) {
        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("正在下载文件")
        val wrapper = url.http(baseUrlTag = "x").savePath(savePath)
        val callback = object : HttpCallback<File> {
            override fun onSuccess(t: File) {
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("文件下载完成")
                loge(t.absolutePath)
                afterDownload(savePath)
            }

            override fun onFail(e: IOException) {
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("文件下载失败")
            }
        }
        val request = wrapper.buildGetRequest()
                .newBuilder()
                .tag(wrapper.tag())
                .build()
        val call = OkWrapper.okHttpClient.newCall(request)
        // The call is stored under the wrapper's tag while in flight, and both outcomes remove it
        // before anything else.
        OkWrapper.requestCache[wrapper.tag()] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                OkWrapper.requestCache.remove(wrapper.tag())
                callback.onFail(e)
            }

            override fun onResponse(call: Call, response: Response) {
                OkWrapper.requestCache.remove(wrapper.tag())
                if (response.isSuccessful && response.body != null) {
                    if (File::class.java == File::class.java) {
                        val downloadFile = File(wrapper.savePath)
                        // Creates rootDir here if the permission callback has not already done so.
                        downloadFile.parentFile?.mkdirs()
                        if (!downloadFile.exists()) {
                            downloadFile.createNewFile()
                        }
                        try {
                            // use closes the output stream even if copying throws.
                            FileOutputStream(downloadFile).use { out ->
                                response.body!!.byteStream().copyTo(out)
                            }
                        } catch (e: IOException) {
                            response.close()
                            // Deleting the partial file stops a truncated download from passing
                            // the exists() check the next time the file is opened.
                            downloadFile.delete()
                            callback.onFail(e)
                            return
                        }
                        callback.onSuccess(downloadFile)
                        return
                    }
                    val bodyString = response.body!!.string()
                    callback.onSuccess(Gson().fromJson(bodyString, object : TypeToken<File>() {}.type))
                } else {
                    // A non-2xx response or a missing body is closed and reported with the request
                    // URL and the HTTP code.
                    response.close()
                    callback.onFail(IOException("request to ${request.url} is fail; http code: ${response.code}!"))
                }
            }
        })
    }

    private fun openLocal(context: Context, path: String, subfix: String) {
        // Matching ignores case, so "PDF" maps to application/pdf. Unknown suffixes, including a
        // whole suffix-less URL, fall back to text/plain.
        val type = when (subfix.toLowerCase(Locale.getDefault())) {
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "ppt" -> "application/vnd.ms-powerpoint"
            "xls" -> "application/x-xls"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "excel" -> "application/vnd.ms-excel"
            "jpg" -> "image/*"
            "bmp" -> "image/*"
            "jpeg" -> "image/*"
            "png" -> "image/*"
            else -> "text/plain"
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority is chosen by the running package name and must match a FileProvider
            // declared for that app. The content URI plus the read-grant flag lets an external
            // viewer read a file kept in app-specific storage.
            intent.setDataAndType(FileProvider.getUriForFile(context, if (context.packageName == "com.garvefen.healthdoctor") "com.garvefen.healthdoctor.report" else "com.garvefen.healthmgr.report", File(path)), type)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("未找到能打开此文件的应用，请安装WPS一类的应用进行浏览；或者使用在线预览")
        }
    }
}
