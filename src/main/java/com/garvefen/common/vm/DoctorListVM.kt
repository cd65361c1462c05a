/*
 * Loads one page of User entries from the doctor list endpoint into PageListVM, filtered by the
 * type field. load launches a GlobalScope coroutine that posts page and type as parameters on a
 * call tagged and registered in OkWrapper.requestCache. The coroutine executes that call on its
 * own thread. The body becomes an HttpResult through Gson, or null on a bad status or exception,
 * and its data is passed to processData.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import com.garvefen.common.bean.User
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DoctorListVM : PageListVM<User>() {

    /**
     * Starts at 1 and is sent unchanged with each page request until a caller changes it.
     */
    var type: Int = 1

    /**
     * Each call starts a new independent coroutine, and nothing here stops two loads from running
     * at once.
     */
    override fun load() {
        GlobalScope.launch {
            val reqWrapper = http("doctor/list/type").params(
                "page" to page,
                "type" to type,
            )
            val request = reqWrapper.buildPostRequest()
                .newBuilder().tag(reqWrapper.tag()).build()
            val call = OkWrapper.okHttpClient.newCall(request)
            OkWrapper.requestCache[reqWrapper.tag()] = call
            val deferred = CompletableDeferred<HttpResult<ListWrapper<User>>?>()
            // cancelling the deferred also cancels the pending call
            deferred.invokeOnCompletion {
                if (deferred.isCancelled) {
                    OkWrapper.requestCache.remove(reqWrapper.tag())
                    call.cancel()
                }
            }
            try {
                // This synchronous call holds a Dispatchers.Default thread for the whole round
                // trip.
                val response = call.execute()
                if (response.isSuccessful && response.body != null) {
                    if (HttpResult::class.java == String::class.java) {
                        deferred.complete(response.body!!.string() as HttpResult<ListWrapper<User>>)
                    } else if (HttpResult::class.java == File::class.java) {
                        val file = File(reqWrapper.savePath)
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        response.body!!.byteStream().copyTo(FileOutputStream(file))
                        deferred.complete(file as HttpResult<ListWrapper<User>>)
                    } else {
                        // The anonymous TypeToken subclass carries HttpResult<ListWrapper<User>>
                        // to Gson, which otherwise could not see the User type.
                        val s = response.body!!.string()
                        deferred.complete(
                            Gson().fromJson<HttpResult<ListWrapper<User>>>(
                                s,
                                object : TypeToken<HttpResult<ListWrapper<User>>>() {}.type
                            )
                        )
                    }
                } else {
                    // Closes the unread response to release its connection.
                    response.close()
                    deferred.complete(null)
                }
            } catch (e: Exception) {
                // The exception is only logged, and the page resolves to null.
                e.printStackTrace()
                deferred.complete(null)
            } finally {
                // Clears the cache entry on every outcome once execute returns or throws.
                OkWrapper.requestCache.remove(reqWrapper.tag())
            }
            // The deferred was already completed above, so this does not suspend.
            val data = deferred.await()
            // Null reaches processData for any failure.
            processData(data?.data)
        }
    }
}
