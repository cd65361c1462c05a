/*
 * Uploads a local file to an object-storage bucket through the Alibaba OSS SDK. The object key is
 * built from an optional parent path, the current day, a user id, a media type and a random name.
 * putObject picks a single put or a multipart upload by file size, starts it asynchronously and
 * stores the task in record under its key, so cancelUploadTask or clearTask can cancel it.
 * Completion is posted to the main thread, which removes the key from record and reports a
 * Material with the public URL to the UploadCallback. One shared instance comes from getInstance.
 */
package com.garvefen.common.upload

import android.content.Context
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest
import com.alibaba.sdk.android.oss.model.OSSResult
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.blankj.utilcode.util.LogUtils
import com.garvefen.common.androidktx.core.runOnUIThread
import com.garvefen.common.bean.Material
import com.garvefen.common.bean.User
import com.garvefen.common.network.CxHealthkUrl
import com.garvefen.common.vm.AppVm
import io.rong.imlib.common.ExecutorFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * 上传文件到oss
 */
class FileUploadManager(applicationContext: Context) {
    /**
     * Every object key built by putObject is written into this bucket.
     */
    private val bucketName = "media-bucket"
    /**
     * Joined directly with the object key to form the URL returned in Material, so it must keep
     * its trailing slash.
     */
    private val prefixFileUrl = CxHealthkUrl.server("https://media-bucket.storage.example/")
    private val stsServer =  CxHealthkUrl.server("https://api.vendor.example/api/oss/sts/token")
    /**
     * The SDK's credential provider requests temporary STS credentials from stsServer when the
     * client needs them.
     */
    private val credentialProvider =
        OSSAuthCredentialsProvider(stsServer)

    /**
     * Built once per instance, so all uploads share one client and one credential provider.
     */
    val ossClient = OSSClient(applicationContext, CxHealthkUrl.server(endpoint), credentialProvider)

    /**
     * Holds running upload tasks keyed by object key. An entry is added when a task starts and
     * removed on the main thread when it succeeds or fails.
     */
    val record = mutableMapOf<String, OSSAsyncTask<out OSSResult>>()

    /**
     * Precondition: AppVm.user must hold a value, or the !! below throws NullPointerException.
     */
    fun putObject(fileParentPath:String = "",file: File, uploadCallback: UploadCallback) {
        val uuid = UUID.randomUUID().toString()
        // Keeps the extension after the last '.' of the file name, e.g. "/a/b.c.jpg" gives
        // "<uuid>.jpg".
        val objectName =
            uuid + file.name.substring(file.name.lastIndexOf('.').let { if (it < 0) file.name.length else it })
        // Uses the device's default time zone and locale, so the folder follows the local day.
        val dt = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // A doctor's uploads go under the customer's id, and all other users' uploads go under
        // their doctor's id.
        val id = if (AppVm.isDoctor()) AppVm.user.value!!.customer_id.toString()
        else AppVm.user.value!!.doctor_id.toString()

        //图片 image，音频 audio，视频 video，文件file，不符合以上类型的用file
        val type = getFileType(file.name)

        val content = "$dt/$id/$type"

        // Example: with fileParentPath "chat", a doctor whose customer_id is 42 uploading
        // photo.png gives "chat/<dt>/42/image/<uuid>.png". An empty path drops the "chat/" prefix.
        val upObjectKey = if (fileParentPath.isEmpty()) "$content/$objectName" else "$fileParentPath/${content}/$objectName"

        //大于5M的文件用分片上传
        if(file.length()>1024*1024*5){
            // Only files over 5,242,880 bytes (5 * 1024 * 1024) reach this branch; a file of
            // exactly that size takes the single put.
            val request = MultipartUploadRequest<MultipartUploadRequest<*>>(bucketName, upObjectKey, file.absolutePath)
            // Converts progress to a percentage and posts it to the UI thread, e.g. 1,048,576 of
            // 4,194,304 bytes gives 25.0.
            request.progressCallback = OSSProgressCallback { _, currentSize, totalSize ->
                runOnUIThread {
                    uploadCallback.uploadProcess((currentSize.toFloat() / totalSize.toFloat()) * 100)
                }
            }
            LogUtils.e("开始创建task-1024---------")
            // Returns at once; the callbacks below run later, when the upload ends.
            val task = ossClient.asyncMultipartUpload(
                request,
                object : OSSCompletedCallback<MultipartUploadRequest<*>, CompleteMultipartUploadResult> {
                    override fun onSuccess(
                        request: MultipartUploadRequest<*>,
                        result: CompleteMultipartUploadResult
                    ) {
                        // file_name is the generated uuid name, not the original file name.
                        val mate = Material().apply {
                            file_url = "$prefixFileUrl$upObjectKey"
                            file_name = objectName
                            file_type = type
                        }
                        LogUtils.e("资料上传成功-1024---------")
                        // Removal and the listener call are posted together, so the entry is gone
                        // before uploadFinish runs.
                        ExecutorFactory.getInstance().mainHandler.post {
                            record.remove(upObjectKey)
                            uploadCallback.uploadFinish(true, mate)
                        }
                    }

                    override fun onFailure(
                        request: MultipartUploadRequest<*>?,
                        clientException: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        LogUtils.e("资料上传失败----1024------")
                        ExecutorFactory.getInstance().mainHandler.post {
                            record.remove(upObjectKey)
                            // Failure passes null, and the client and service exception details
                            // are not passed on.
                            uploadCallback.uploadFinish(false, null)
                        }
                    }
                })
            // When putObject runs on the main thread, this put happens before the posted removal,
            // so a finished task does not stay in record.
            record.apply { put(upObjectKey,task) }
        }else{
            val request = PutObjectRequest(
                bucketName,
                upObjectKey,
                file.absolutePath
            )
            // Unlike the multipart branch, this progress is not posted to the UI thread;
            // uploadProcess runs on whichever thread the SDK reports from.
            request.setProgressCallback { _, currentSize, totalSize ->
                uploadCallback.uploadProcess((currentSize.toFloat() / totalSize.toFloat()) * 100)
            }
            LogUtils.e("开始创建task-----------")
            val task = ossClient.asyncPutObject(request,
                object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                    override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                        LogUtils.e("资料上传成功----------")

                        val mate = Material().apply {
                            file_url = "$prefixFileUrl$upObjectKey"
                            file_name = objectName
                            file_type = type
                        }

                        ExecutorFactory.getInstance().mainHandler.post {
                            record.remove(upObjectKey)
                            uploadCallback.uploadFinish(true, mate)
                        }
                    }

                    override fun onFailure(
                        request: PutObjectRequest,
                        clientException: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        LogUtils.e("资料上传失败----------")
                        ExecutorFactory.getInstance().mainHandler.post {
                            record.remove(upObjectKey)
                            uploadCallback.uploadFinish(false, null)
                        }
                    }
                })
            record.apply { put(upObjectKey,task) }
        }
    }

    /**
     * key is the object key built by putObject, and an unknown key does nothing. The entry stays
     * in record until that task's completion callback runs.
     */
    fun cancelUploadTask(key:String){
        record[key]?.cancel()
    }

    /**
     * Cancels every running upload, then empties record so later callbacks find nothing to remove.
     */
    fun clearTask(){
        record.forEach {
            it.value.cancel()
        }
        record.clear()
    }
    /**
     * Matches suffixes case-sensitively and does not require a dot, so "PHOTO.JPG" gives "file"
     * and "song.mp3" gives "audio".
     */
    private fun getFileType(fileName: String): String {
        return if (fileName.endsWith("jpeg") || fileName.endsWith("jpg") || fileName.endsWith("png") || fileName.endsWith(
                "bmp"
            )
        ) "image"
        else if (fileName.endsWith("avi") || fileName.endsWith("mp4") || fileName.endsWith("rmvb")) "video"
        else if (fileName.endsWith("mp3") || fileName.endsWith("aac") || fileName.endsWith("m4a") || fileName.endsWith(
                "amr"
            )
        ) "audio"
        else "file"
    }


    companion object{
        const val endpoint = "https://oss-cn-beijing.aliyuncs.com"
        @Volatile
        private var instance : FileUploadManager? = null

        /**
         * Uses double-checked locking: the volatile read skips the lock once the instance is set,
         * and the second check inside synchronized stops two threads from each building a client.
         * Only the application context is kept.
         */
        fun getInstance(context: Context):FileUploadManager{
            return instance?: synchronized(this){
                instance ?: FileUploadManager(context.applicationContext).also {
                    instance = it
                }
            }
        }


    }
}
