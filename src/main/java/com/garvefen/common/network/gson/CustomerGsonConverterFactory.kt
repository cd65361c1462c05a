/*
 * Retrofit asks for these converters per service method; both resolve a Gson TypeAdapter for the
 * declared type, so the one Gson passed to create decides serialization everywhere.
 */
package com.garvefen.common.network.gson

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Gson converters of HttpClientManager's Retrofit: responses go through CustomerGsonResponseBodyConverter,
 * request bodies are written as JSON.
 */
class CustomerGsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    companion object {
        /**
         * With no argument a default Gson is used.
         */
        fun create(gson: Gson = Gson()) = CustomerGsonConverterFactory(gson)
    }

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> =
        CustomerGsonResponseBodyConverter(gson, gson.getAdapter(TypeToken.get(type)))

    override fun requestBodyConverter(
        type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit
    ): Converter<*, RequestBody> {
        // Resolved once here and reused by the returned converter for every request.
        val adapter = gson.getAdapter(TypeToken.get(type))
        // The cast lets the adapter for this parameter's type accept the Any value Retrofit hands
        // over.
        @Suppress("UNCHECKED_CAST")
        return Converter<Any, RequestBody> { value ->
            (adapter as com.google.gson.TypeAdapter<Any>).toJson(value).toRequestBody("application/json; charset=UTF-8".toMediaType())
        }
    }
}
