package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 描述　: App全局ViewModel
 */
object AppVm : BaseViewModel() {

    suspend fun updateUserNow() = withContext(Dispatchers.IO) {
        // The profile endpoint depends on whether the current user is a doctor.
        val requestWrapper = if (isDoctor()) http("doctor/self") else http("customer/self")
        val request = requestWrapper.buildPostRequest()
            .newBuilder()
            .tag(requestWrapper.tag())
            .build()
        val call = OkWrapper.okHttpClient.newCall(request)
        OkWrapper.requestCache[requestWrapper.tag()] = call

        val deferred = CompletableDeferred<String?>()
        // deferred.complete(result) 以后，如果job也取消了则取消请求
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) {
                OkWrapper.requestCache.remove(requestWrapper.tag())
                call.cancel()
            }

        }
        try {
            val response = call.execute()
            if (response.isSuccessful && response.body != null) {
                // The body can be read only once, so it is turned into a string here.
                deferred.complete(response.body!!.string())
            } else {
                deferred.complete(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception during the call yields null instead of propagating, so callers only
            // see a null user.
            deferred.complete(null)
        } finally {
            // Runs on success, error status and exception alike, so requestCache never keeps a
            // finished call under this tag.
            OkWrapper.requestCache.remove(requestWrapper.tag())
        }
        val jsonString = deferred.await()


        val user = jsonString?.run {
            // Lenient parsing; dates must match "yyyy-MM-dd HH:mm:ss" or parsing fails.
            val httpResult: HttpResult<User>? =
                GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create().fromJson(
                        jsonString, object : TypeToken<HttpResult<User>>() {}.type
                    )
            httpResult?.data
        }
        // The value is posted even when null, so observers also hear about a failed refresh.
        AppVm.user.postValueAndSuccess(user)

        user?.also {

            saveUser(user)

            // The template turns a null fdtId into the text "null".
            LiveEventBus.get("MemberFdtChange").broadcast("${it.fdtId}")

        }

        user
    }


    /*---------------------------------uploadHeadImg--------------------------------*/
    suspend fun uploadHeadImg(file: File) = withContext(Dispatchers.IO) {
        val requestWrapper = http("media/upload").params("file" to file)
        val request = requestWrapper.buildPostRequest()
            .newBuilder()
            .tag(requestWrapper.tag())
            .build()
        val call = OkWrapper.okHttpClient.newCall(request)
        OkWrapper.requestCache[requestWrapper.tag()] = call
        val deferred = CompletableDeferred<HttpResult<String>?>()
        // deferred.complete(result) 以后，如果job也取消了则取消请求
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) {
                OkWrapper.requestCache.remove(requestWrapper.tag())
                call.cancel()
            }

        }
        try {
            val response = call.execute()
            if (response.isSuccessful && response.body != null) {
                deferred.complete(
                    Gson().fromJson(
                        response.body!!.string(),
                        object : TypeToken<HttpResult<String>>() {}.type
                    )
                )
            } else {
                deferred.complete(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deferred.complete(null)
        } finally {
            OkWrapper.requestCache.remove(requestWrapper.tag())
        }
        val result = deferred.await()
        // On any failure an empty string is posted instead of null, so observers of uploadFileUrl
        // must treat "" as no upload.
        uploadFileUrl.postValueAndSuccess(result?.data ?: "")
    }

}
