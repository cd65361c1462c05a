/*
 * Checks the JSON path the app's Retrofit services use in both directions.
 * CustomerGsonResponseBodyConverter is built from a Gson instance and the adapter for the
 * envelope's full generic type, then fed bodies made with OkHttp's toResponseBody. A code-0
 * envelope comes back parsed, the code-98 envelope surfaces as ExceptionHandle.ServerException,
 * and the body's charset is taken from its media type. RetrofitUtil.createJsonRequest is checked
 * for the bytes and charset it writes.
 */
package com.garvefen.common.network

import android.app.Application
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.http.ExceptionHandle
import com.garvefen.common.network.gson.CustomerGsonResponseBodyConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Retrofit converter and JSON body that every common/network service goes through. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResponseConverterTest {
    private val gson = Gson()
    private val json = "application/json".toMediaType()
    /**
     * The anonymous TypeToken subclass keeps the full type HttpResult<Map<String, String>>, so
     * gson.getAdapter builds an adapter that also parses the data map.
     */
    private val type = object : TypeToken<HttpResult<Map<String, String>>>() {}

    @Test
    fun successParsesTheWholeEnvelope_failureThrowsTheServerCode() {
        val converter = CustomerGsonResponseBodyConverter(gson, gson.getAdapter(type))
        // Code 0 is the case isSuccess accepts here, and data arrives as the map from the JSON
        // object.
        val ok = converter.convert("""{"code":0,"msg":"ok","data":{"name":"Li"}}""".toResponseBody(json))
        assertTrue(ok.isSuccess())
        assertEquals("Li", ok.data["name"])
        try {
            // fail() is reached only if convert returns normally, so the test passes only when
            // this envelope becomes a ServerException carrying code 98.
            converter.convert("""{"code":98,"msg":"token expired","data":null}""".toResponseBody(json))
            fail()
        } catch (e: ExceptionHandle.ServerException) {
            assertEquals(98, e.code)
        }
    }

    @Test
    fun aBodyInTheCharsetItsContentTypeNames_isReadInThatCharset() {
        val converter = CustomerGsonResponseBodyConverter(gson, gson.getAdapter(type))
        // The bytes are GBK-encoded, so reading them as UTF-8 would garble the name; the assert
        // holds only if the converter honours the media type's charset parameter.
        val gbk = """{"code":0,"msg":"ok","data":{"name":"李明"}}""".toByteArray(charset("GBK"))
            .toResponseBody("application/json; charset=GBK".toMediaType())
        assertEquals("李明", converter.convert(gbk).data["name"])
    }

    @Test
    fun jsonRequestCarriesTheMapAsUtf8Json() {
        val body = RetrofitUtil.createJsonRequest(hashMapOf("phone" to "13800000000"))
        // writeTo streams the request body into an okio Buffer, so the exact bytes sent can be
        // read back.
        val buffer = Buffer().also { body.writeTo(it) }
        assertEquals("""{"phone":"13800000000"}""", buffer.readUtf8())
        // charset() is null when the media type names none, so the ?. chain turns a missing
        // charset into a failed comparison rather than an exception.
        assertEquals("utf-8", body.contentType()?.charset()?.name()?.lowercase())
    }
}
