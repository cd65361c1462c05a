/*
 * Checks for an app update and downloads the new APK, installing it once the download finishes.
 * getUpdateInfo sends a GET to "apk/info" with the package name and hands the response's data to
 * the shared updateInfo holder through launchAndSmartPost. download creates a timestamped .apk
 * file and enqueues an OkHttp call that is registered in OkWrapper.requestCache under the
 * wrapper's tag. The call's outcome goes through a local HttpCallback, which notifies the caller's
 * OrderCallBack, shows a toast and, on success, installs the file.
 */
package com.garvefen.common.vm

import android.view.Gravity
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.HttpCallback
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.get
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.util.DirManager
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.UpdateInfo
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object UpdateVM {
    /**
     * UpdateVM is an object, so every caller shares this one holder.
     */
    var updateInfo: StateLiveData<UpdateInfo> = StateLiveData()

    fun getUpdateInfo(pkgName: String) {
        updateInfo.launchAndSmartPost {
            return@launchAndSmartPost "apk/info".http()
                .params("pkg_name" to pkgName)
                .get<HttpResult<UpdateInfo>>().await()?.data
        }
    }

    /**
     * download calls it through ?., so passing null skips all notifications.
     */
    interface OrderCallBack {
        fun onSuccess()
        fun onFail()
        fun onStart()
        fun onDenied()
    }

    //下载文件
    fun download(url: String, callBack: OrderCallBack?) {
        // onStart fires before the file is created or the request is sent.
        callBack?.onStart()
        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("后台下载中...")
        val file =
            File(DirManager.downloadDir.toString() + "/" + System.currentTimeMillis() + ".apk")
        // An IOException here leaves download after onStart, with no request enqueued.
        file.createNewFile()
        val httpCallback = object : HttpCallback<File> {
            override fun onSuccess(t: File) {
                callBack?.onSuccess()
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("新版本下载成功，准备安装")
                AppUtils.installApp(t)
            }

            override fun onFail(e: IOException) {
                super.onFail(e)
                callBack?.onFail()
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("下载失败")
            }
        }
        // an empty base URL keeps the given url as it is
        val httpWrapper = url.http(baseUrl = "").savePath(file.absolutePath)
        httpWrapper.apply {
            val request = buildGetRequest()
            val call = OkWrapper.okHttpClient.newCall(
                request.newBuilder()
                    .tag(tag())
                    .build()
            )
            // Both OkHttp callbacks remove this entry before handing on the result.
            OkWrapper.requestCache[tag()] = call
            call.enqueue(object : Callback {
                // Only transport errors land here; HTTP error codes arrive in onResponse.
                override fun onFailure(call: Call, e: IOException) {
                    OkWrapper.requestCache.remove(tag())
                    httpCallback.onFail(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    OkWrapper.requestCache.remove(tag())
                    if (response.isSuccessful && response.body != null) {
                        val resultType: Class<*> = File::class.java
                        // resultType is set to File, so the File branch is the one taken.
                        when (resultType) {
                            String::class.java -> {
                                httpCallback.onSuccess(response.body!!.string() as File)
                            }
                            File::class.java -> {
                                // savePath points at the file created earlier; it is recreated if
                                // it was deleted in the meantime.
                                val file = File(savePath)
                                if (!file.exists()) {
                                    file.createNewFile()
                                }
                                // use closes both streams even if copyTo throws.
                                response.body!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                                httpCallback.onSuccess(file)
                            }
                            else -> {
                                val json = response.body!!.string()
                                val type = object : TypeToken<File>() {}.type
                                val t = Gson().fromJson<File>(json, type)
                                httpCallback.onSuccess(t)
                            }
                        }
                    } else {
                        // Closing here releases the body on the error path, where it is never
                        // read.
                        response.close()
                        // A 404, for example, ends the message with "http code: 404!".
                        httpCallback.onFail(IOException("request to ${request.url} is fail; http code: ${response.code}!"))
                    }
                }
            })
        }
    }
}
