/*
 * Checks the HTTP wrapper end to end against a MockWebServer. setUp configures OkWrapper before
 * each test with the server's /api/ base, two fixed headers, an interceptor that adds a token, and
 * a timeout. Each test then sends one request, through the String.http builder or through
 * ReportVM, and reads it back with takeRequest. Responses are queued before the call, since the
 * server answers in enqueue order. The VM tests poll the StateLiveData until it leaves Loading.
 */
package com.garvefen.common.androidktx

import android.app.Application
import android.os.Looper
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.get
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.report.vm.ReportVM
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Requests built by RequestWrapper after an App-like OkWrapper setup (base URL, common headers, an
 * interceptor, timeout), sent to a local server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RequestWrapperTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh server with its
     * own port and queue.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // OkWrapper is configured through static calls, so it is set again before each test to
        // point at the new server's port.
        OkWrapper.baseUrl(url = server.url("/api/").toString())
            .headers(Pair("app-version", "314"), Pair("userType", "3"))
            .interceptors(Interceptor { it.proceed(it.request().newBuilder().header("token", "t1").build()) })
            .timeout(5 * 1000L)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Wraps data in the code, msg and data envelope that HttpResult is parsed from, with code 0.
     */
    private fun ok(data: String) = server.enqueue(MockResponse().setBody("""{"code":0,"msg":"ok","data":$data}"""))

    /**
     * Waits up to five seconds; a null means no request arrived, and the !! then fails the test.
     */
    private fun taken(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    private fun assertCommonHeaders(request: RecordedRequest) {
        assertEquals("314", request.getHeader("app-version"))
        assertEquals("3", request.getHeader("userType"))
        assertEquals("t1", request.getHeader("token"))
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, about five seconds, idling the main looper each
     * time so posted state changes land; on timeout it returns quietly and the caller's assertions
     * fail instead.
     */
    private fun <T> StateLiveData<T>.awaitResult() {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (state.value != StateLiveData.State.Loading) return
            Thread.sleep(20)
        }
    }

    @Test
    fun getPutsParamsInTheQueryOfTheBaseUrl() {
        ok("""{"version":"3.1.5"}""")

        val result = runBlocking {
            "apk/info".http().params("pkg_name" to "com.garvefen.healthdoctor", "page" to 2)
                .get<HttpResult<Map<String, String>>>().await()
        }

        val request = taken()
        assertEquals("GET", request.method)
        // Params follow the base path as query fields in the order given, and the Int 2 is written
        // as text.
        assertEquals("/api/apk/info?pkg_name=com.garvefen.healthdoctor&page=2", request.path)
        assertCommonHeaders(request)
        assertEquals("3.1.5", result!!.data["version"])
    }

    @Test
    fun urlsWithALeadingSlashOrAnAbsoluteAddressAreNotDoubled() {
        // A leading slash is joined to the /api/ base without doubling it, so /config/info_v1_4
        // becomes /api/config/info_v1_4.
        assertEquals(server.url("/api/config/info_v1_4").toString(), "/config/info_v1_4".http().url())
        val apk = server.url("/files/app.apk").toString()
        // An absolute address comes back unchanged, both with an empty baseUrl and with a
        // baseUrlTag given.
        assertEquals(apk, apk.http(baseUrl = "").url())
        assertEquals(apk, apk.http(baseUrlTag = "x").url())
    }

    @Test
    fun reportListIsAFormPostAndItsResultIsPosted() {
        ok("""[{"fileName":"blood.pdf"}]""")
        val vm = ReportVM()

        vm.getHealthReportData("7")
        vm.healthReportData.awaitResult()

        val request = taken()
        assertEquals("POST", request.method)
        assertEquals("/api/customer/query-customer-check-report", request.path)
        // startsWith allows a charset suffix after the form media type.
        assertTrue(request.getHeader("Content-Type")!!.startsWith("application/x-www-form-urlencoded"))
        // The id passed to the VM becomes the single form field id=7.
        assertEquals("id=7", request.body.readUtf8())
        assertCommonHeaders(request)
        assertEquals(StateLiveData.State.Success, vm.healthReportData.state.value)
        assertEquals("blood.pdf", vm.healthReportData.value!![0].fileName)
    }

    @Test
    fun healthReportIsAJsonPostAndAFailedCallPostsError() {
        // A 500 with no body makes the call fail, which the VM turns into the Error state checked
        // below.
        server.enqueue(MockResponse().setResponseCode(500))
        val vm = ReportVM()

        vm.getCustomerHealthReportData("7")
        vm.customerHealthReportData.awaitResult()

        val request = taken()
        assertEquals("/api/customer/customer-health-report", request.path)
        // The JSON post sends this exact content type with its charset, unlike the form post
        // above.
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"))
        assertEquals("""{"id":"7"}""", request.body.readUtf8())
        assertEquals(StateLiveData.State.Error, vm.customerHealthReportData.state.value)
    }

    @Test
    fun aFileParamMakesTheFormMultipart() {
        server.enqueue(MockResponse().setBody("{}"))
        val file = File.createTempFile("head", ".jpg").apply { writeText("jpeg-bytes") }
        // A File value among the params switches the body to multipart: the file becomes a part
        // named file with its file name, and the string becomes a plain part.
        val wrapper = http("media/upload").params("file" to file, "type" to "head")

        // Executes the built POST synchronously on OkWrapper's client, whose interceptor still
        // adds the token, and closes the response to release its connection.
        OkWrapper.okHttpClient.newCall(wrapper.buildPostRequest(null, false)).execute().close()

        val request = taken()
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = request.body.readUtf8()
        assertTrue(body.contains("name=\"file\"; filename=\"${file.name}\""))
        assertTrue(body.contains("jpeg-bytes"))
        assertTrue(body.contains("name=\"type\""))
        assertCommonHeaders(request)
        file.delete()
    }
}
