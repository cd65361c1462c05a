/*
 * Retrofit asks this factory about each service method's return type; it answers only for
 * LiveData<T> and wraps the Call in a LiveData that later holds the body.
 */
package com.garvefen.common.network

import androidx.lifecycle.LiveData
import com.garvefen.common.http.ExceptionHandle
import com.garvefen.common.network.model.RequestResult
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets the services return LiveData: the call runs once, when the LiveData becomes active. A server code other
 * than 0 arrives as its RequestResult, any other failure as null (NetworkOnlyResource reports both).
 */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Null lets Retrofit try the next factory.
        if (getRawType(returnType) != LiveData::class.java) return null
        // For LiveData<Foo> the body type is Foo, which picks the response converter.
        val bodyType = getParameterUpperBound(0, returnType as ParameterizedType)
        return object : CallAdapter<Any, LiveData<Any>> {
            override fun responseType(): Type = bodyType

            override fun adapt(call: Call<Any>): LiveData<Any> = object : LiveData<Any>() {
                private val started = AtomicBoolean(false)

                override fun onActive() {
                    // Only the first activation enqueues: an observer that leaves and returns
                    // reuses the posted value, and a Call can be executed just once.
                    if (!started.compareAndSet(false, true)) return
                    call.enqueue(object : Callback<Any> {
                        override fun onResponse(call: Call<Any>, response: Response<Any>) {
                            // body() is null for non-2xx responses, so those also arrive as null.
                            postValue(response.body())
                        }

                        override fun onFailure(call: Call<Any>, t: Throwable) {
                            postValue(if (t is ExceptionHandle.ServerException) RequestResult(t.code, t.message ?: "", null) else null)
                        }
                    })
                }
            }
        }
    }
}
