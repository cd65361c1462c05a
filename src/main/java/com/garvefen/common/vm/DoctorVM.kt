/*
 * ViewModel that loads the expert-adviser doctor list and manages default and custom common
 * sentences, then sends SMS notices to doctors who were at-mentioned. Each public method picks an
 * endpoint, and for phrases also a type code, from isService. It then runs the request inside its
 * own StateLiveData's launchAndSmartPost block and returns the parsed data from that block. All
 * requests go through httpPostJson, which registers the OkHttp call in OkWrapper.requestCache
 * under tag() while it runs and removes it in finally.
 */
package com.garvefen.common.vm

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import com.garvefen.common.bean.CommonWord
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

class DoctorVM : ViewModel() {

    /**
     * Holds the user list returned by getQuanWeiDoctor; each field below is paired with the one
     * method that posts to it.
     */
    val quanweiData = StateLiveData<ArrayList<User>>()

    val defaultCommonWordData = StateLiveData<ArrayList<CommonWord>>()

    val customCommonWordData = StateLiveData<ArrayList<CommonWord>>()

    /**
     * The delete, add-or-update and SMS results are typed Any, because those methods return the
     * response data or a non-null string fallback.
     */
    val delCommonWordData = StateLiveData<Any>()

    val addOrUpdateCommonWordData = StateLiveData<Any>()

    val sendAtSmsData = StateLiveData<Any>()

    /**
     * 以json方式post请求，返回解析后的结果，失败时为null
     */
    private suspend inline fun <reified T> RequestWrapper.httpPostJson(json: String): T? {
        // The request is re-tagged with tag() so the same key identifies it both in requestCache
        // and on the OkHttp call.
        val request = buildPostRequest(buildJsonBody(json)).newBuilder().tag(tag()).build()
        val call = OkWrapper.okHttpClient.newCall(request)
        OkWrapper.requestCache[tag()] = call
        val deferred = CompletableDeferred<T?>()
        // Runs when the deferred finishes; only a cancelled deferred drops the cache entry and
        // cancels the HTTP call.
        deferred.invokeOnCompletion {
            // 协程取消时同时取消请求
            if (deferred.isCancelled) {
                OkWrapper.requestCache.remove(tag())
                call.cancel()
            }
        }
        try {
            // Executes synchronously, so the deferred is completed before await, and await returns
            // the value at once.
            val response = call.execute()
            if (response.isSuccessful && response.body != null) {
                // The branch is chosen by the reified type. For example,
                // HttpResult<ArrayList<User>> is neither String nor File, so it goes to the Gson
                // branch.
                if (T::class.java == String::class.java) {
                    deferred.complete(response.body!!.string() as T)
                } else if (T::class.java == File::class.java) {
                    // Writes the body to savePath, creating the file first if it does not exist.
                    val file = File(savePath)
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    response.body!!.byteStream().copyTo(FileOutputStream(file))
                    deferred.complete(file as T)
                } else {
                    val body = response.body!!.string()
                    // The TypeToken built from reified T keeps the generic arguments, so list
                    // elements parse as their declared class.
                    deferred.complete(Gson().fromJson<T>(body, object : TypeToken<T>() {}.type))
                }
            } else {
                // A non-success status or a missing body closes the response and yields null.
                response.close()
                deferred.complete(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deferred.complete(null)
        } finally {
            OkWrapper.requestCache.remove(tag())
        }
        return deferred.await()
    }

    /**
     * 获取全维医生
     */
    fun getQuanWeiDoctor() {
        quanweiData.launchAndSmartPost {
            val http = "doctor/expert-adviser".http()
            http.httpPostJson<HttpResult<ArrayList<User>>>("")?.data
        }
    }

    /**
     * 获取默认的问写
     */
    fun getDefaultCommonWordData(isService: Boolean) {
        val url: String
        val type: Int
        // Default and custom sentences come from the same endpoint and are split by type: 3 or 1
        // here for service or not, and 4 or 2 in getCustomCommonWordData.
        if (isService) {
            url = "commonly/sentence/cst/list"
            type = 3
        } else {
            url = "commonly/sentence/list"
            type = 1
        }
        defaultCommonWordData.launchAndSmartPost {
            val t = ArrayList<CommonWord>()
            val http = url.http()
            // A null result or null data becomes an empty list, so the block always returns a list
            // and never null.
            t.addAll((http.httpPostJson<HttpResult<ArrayList<CommonWord>>>("")?.data ?: arrayListOf())
                .filter { it.type == type })
            t
        }
    }

    /**
     * 获取自定义的问写
     */
    fun getCustomCommonWordData(isService: Boolean) {
        val url: String
        val type: Int
        if (isService) {
            url = "commonly/sentence/cst/list"
            type = 4
        } else {
            url = "commonly/sentence/list"
            type = 2
        }
        customCommonWordData.launchAndSmartPost {
            val t = ArrayList<CommonWord>()
            val http = url.http()
            t.addAll((http.httpPostJson<HttpResult<ArrayList<CommonWord>>>("")?.data ?: arrayListOf())
                .filter { it.type == type })
            t
        }
    }

    /**
     * 删除保存的问写
     */
    fun delCommonWord(isService: Boolean, id: Int) {
        val url: String
        if (isService) {
            url = "commonly/sentence/cst/delete"
        } else {
            url = "commonly/sentence/delete"
        }
        delCommonWordData.launchAndSmartPost {
            val http = url.http()
            // The id is sent as a string field in a JSON object.
            http.httpPostJson<HttpResult<Any>>(mapOf("id" to id.toString()).toJson())?.data ?: ""
        }
    }

    /**
     * 添加或修改问写
     * @param id 修改需要传id 新增不需要传
     */
    fun addOrUpdateCommonWord(isService: Boolean, sentence: String, id: Int? = null) {
        val url: String
        if (isService) {
            url = "commonly/sentence/cst/add-or-update"
        } else {
            url = "commonly/sentence/add-or-update"
        }
        addOrUpdateCommonWordData.launchAndSmartPost {
            val http = url.http()
            // When id is null, the empty-string fallback is sent in its place, so an add request
            // still carries an id key.
            http.httpPostJson<HttpResult<Any>>(mapOf("id" to (id ?: "").toString(),
                "sentence" to sentence).toJson())?.data ?: ""
        }
    }

    /**
     * 短信通知被at的医生
     */
    fun sendAtSms(phones: List<String>) {
        sendAtSmsData.launchAndSmartPost {
            loge("phones: $phones")
            val http = "sms/notify-doctor".http()
            // The doctor name is read from AppVm.user at the moment of sending.
            http.httpPostJson<HttpResult<Any>>(mapOf("name" to (AppVm.user.value?.doctor_name).toString(),
                "phones" to phones).toJson())?.data ?: ""
        }
    }

}
