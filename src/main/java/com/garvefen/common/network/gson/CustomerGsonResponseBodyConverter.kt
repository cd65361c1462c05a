/*
 * Turns a Retrofit response body into T by parsing the same text twice. The first pass reads it as
 * RequestResult to check the code, and throws ExceptionHandle.ServerException with that code and
 * message unless it is the success code. The second pass re-reads the text with the given
 * TypeAdapter.
 */
package com.garvefen.common.network.gson

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonToken
import com.garvefen.common.http.ExceptionHandle
import com.garvefen.common.network.NetConstant
import com.garvefen.common.network.model.RequestResult
import okhttp3.ResponseBody
import retrofit2.Converter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset

/**
 * 自定义converter
 */
class CustomerGsonResponseBodyConverter<T> constructor(
    private val gson: Gson,
    private var adapter: TypeAdapter<T>
) : Converter<ResponseBody, T> {

    companion object {
        val UTF_8 = Charset.forName("UTF-8")
    }

    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T {
        // A body can be read only once, so it is taken as a string and replayed from bytes for the
        // second parse.
        val response = value.string()
        val requestResult = this.gson.fromJson(response, RequestResult::class.java)
        if (requestResult.code != NetConstant.REQUEST_SUCCESS_CODE) {
            value.close()
            throw ExceptionHandle.ServerException(requestResult.code, requestResult.msg)
        } else {
            val mediaType = value.contentType()
            val `is` = ByteArrayInputStream(response.toByteArray(mediaType?.charset(UTF_8) ?: UTF_8))
            val charset = if (mediaType == null) null else mediaType.charset(UTF_8)
            val reader = InputStreamReader(`is`, charset ?: UTF_8)
            val jsonReader = this.gson.newJsonReader(reader)
            value.use {
                val result = adapter.read(jsonReader)
                // Rejects content left after the first JSON value, for example two objects back to
                // back.
                if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                    throw JsonIOException("JSON document was not fully consumed.")
                }
                return result
            }
        }
    }
}
