/*
 * Hands out Retrofit service proxies through one lazily created shared manager. createService
 * looks up a Retrofit keyed by base URL plus interface name in a concurrent map. On a miss it
 * builds one with a new OkHttp client that has logging, common headers, persistent cookies and
 * 10-second timeouts, a custom Gson converter with a fixed date format, and a LiveData call
 * adapter.
 */
package com.garvefen.common.network

import com.google.gson.GsonBuilder
import com.garvefen.common.androidktx.okhttp.HttpLogInterceptor
import com.garvefen.common.androidktx.okhttp.cookie.PersistentCookieStore

import com.garvefen.common.network.gson.CustomerGsonConverterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 创建Retrofit单例
 */
class HttpClientManager private constructor() {

    /**
     * The same interface against two base URLs gets two entries, because the key joins the URL and
     * the class name.
     */
    private val retrofitHashMap = ConcurrentHashMap<String, Retrofit>()

    //获取okhttp实例
    private val unsafeOkHttpClient: OkHttpClient
        get() {
            // Runs on every access, so each newly built Retrofit gets its own client, and any
            // builder failure is rethrown unchecked.
            try {
                //定制OkHttp
                val mBuilder = OkHttpClient.Builder()
                    .addInterceptor(HttpLogInterceptor())
                    .addInterceptor(CommonParamsInterceptor())
                    .cookieJar(PersistentCookieStore())

                mBuilder.connectTimeout(10, TimeUnit.SECONDS)

                mBuilder.readTimeout(10, TimeUnit.SECONDS)
                mBuilder.writeTimeout(10, TimeUnit.SECONDS)

                return mBuilder.build()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }

        }

    fun <T> createService(
        service: Class<T>,
        requestBaseUrl: String = CxHealthkUrl.DOMAIN
    ): T {
        var retrofit = retrofitHashMap[requestBaseUrl + service.name]
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .client(unsafeOkHttpClient)
                .addConverterFactory(
                    CustomerGsonConverterFactory.create(
                        GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create()
                    )
                )
                .addCallAdapterFactory(
                    LiveDataCallAdapterFactory()
                )
                .baseUrl(requestBaseUrl)
                .build()
            // If another thread stored a Retrofit first, its instance wins and the one just built
            // is dropped, so all callers share one per key.
            retrofit = retrofitHashMap.putIfAbsent(requestBaseUrl + service.name, retrofit) ?: retrofit
        }
        return retrofit!!.create(service)
    }

    companion object {
        @Volatile
        private var INSTANCE: HttpClientManager? = null

        val instance: HttpClientManager
            get() {
                var instance = INSTANCE
                if (instance == null) {
                    // INSTANCE is read again under the lock, so two threads racing past the first
                    // null check create only one manager.
                    synchronized(this) {
                        instance = INSTANCE
                        if (instance == null) {
                            instance = HttpClientManager()
                            INSTANCE = instance
                        }
                    }
                }
                return instance!!
            }
    }
}
