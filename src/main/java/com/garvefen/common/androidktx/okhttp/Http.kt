/*
 * Runs a RequestWrapper as an asynchronous OkHttp call and delivers the converted body through a
 * Deferred, with null for any failure. The reified get, post and postJson helpers build the
 * Request and call request, which tracks the Call in OkWrapper.requestCache under tag() until it
 * ends. Cancelling the Deferred reaches the Call through the handler from defferedRequest.
 */
package com.garvefen.common.androidktx.okhttp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.lang.reflect.Type

/**
 * 以这个字符串为url创建请求，见RequestWrapper
 */
fun String.http(tag: Any? = null, baseUrlTag: String = "", baseUrl: String? = null) =
    RequestWrapper(this, tag, baseUrlTag, baseUrl)

/**
 * The anonymous TypeToken keeps generic arguments, so get<List<Foo>>() parses a list of Foo, while
 * T::class.java only tells String and File apart.
 */
inline fun <reified T> RequestWrapper.get(): Deferred<T?> =
    request(buildGetRequest(), T::class.java, object : TypeToken<T>() {}.type)

inline fun <reified T> RequestWrapper.post(): Deferred<T?> =
    request(buildPostRequest(), T::class.java, object : TypeToken<T>() {}.type)

inline fun <reified T> RequestWrapper.postJson(json: String): Deferred<T?> =
    request(buildPostRequest(buildJsonBody(json)), T::class.java, object : TypeToken<T>() {}.type)

/**
 * 异步执行请求，结果按类型转换：String原样返回，File存到savePath，其它用Gson解析。
 * 失败、非2xx或解析出错都得到null；Deferred被取消时请求也取消。
 */
@PublishedApi
internal fun <T> RequestWrapper.request(request: Request, resultClass: Class<*>, resultType: Type): Deferred<T?> {
    val call = OkWrapper.okHttpClient.newCall(request.newBuilder().tag(tag()).build())
    OkWrapper.requestCache[tag()] = call
    val deferred = CompletableDeferred<T?>()
    // The handler runs on every completion but acts only on cancellation, so completing with a
    // result or null leaves the Call alone.
    deferred.invokeOnCompletion(defferedRequest(deferred, this, call))
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            OkWrapper.requestCache.remove(tag())
            deferred.complete(null)
        }

        @Suppress("UNCHECKED_CAST")
        override fun onResponse(call: Call, response: Response) {
            OkWrapper.requestCache.remove(tag())
            try {
                val body = response.body
                deferred.complete(
                    if (response.isSuccessful && body != null) {
                        // resultClass picks the conversion: String returns the text, File streams
                        // the body to savePath, and anything else is parsed by Gson with
                        // resultType, e.g. get<User>().
                        when (resultClass) {
                            String::class.java -> body.string() as T
                            File::class.java -> {
                                // savePath must be set beforehand; a missing file is created and
                                // an existing one is overwritten by outputStream.
                                val file = File(savePath)
                                if (!file.exists()) file.createNewFile()
                                file.outputStream().use { body.byteStream().copyTo(it) }
                                file as T
                            }
                            else -> Gson().fromJson<T>(body.string(), resultType)
                        }
                    } else null
                )
            } catch (e: Exception) {
                e.printStackTrace()
                deferred.complete(null)
            } finally {
                // Closing in finally releases the response on every path, including the error
                // branch where the body was never read.
                response.close()
            }
        }
    })
    return deferred
}

/**
 * Deferred结束时的回调：只有被取消时才把请求从缓存删掉并取消请求
 */
fun defferedRequest(deferred: Deferred<*>, reqWrapper: RequestWrapper, call: Call): (Throwable?) -> Unit = {
    if (deferred.isCancelled) {
        OkWrapper.requestCache.remove(reqWrapper.tag())
        call.cancel()
    }
}
