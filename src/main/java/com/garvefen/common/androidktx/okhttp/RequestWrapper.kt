/*
 * Collects a URL, parameters, headers, a save path and an upload listener through chained setters,
 * then builds an OkHttp Request for GET, form, multipart or JSON POST. url() joins a relative path
 * to the chosen base, and the same string is the default tag. Global headers from OkWrapper are
 * applied before per-request ones.
 */
package com.garvefen.common.androidktx.okhttp

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import java.io.File
import java.net.URLConnection

/**
 * 一个请求的描述：地址、参数、header和tag，由它构建okhttp的Request
 *
 * @param baseUrlTag 为空时用OkWrapper.baseUrl，不为空时不拼接baseUrl
 * @param baseUrl 不为null时用它代替OkWrapper.baseUrl，空字符串即原样使用url
 */
class RequestWrapper(
    private val url: String,
    private val tag: Any? = null,
    private val baseUrlTag: String = "",
    private val baseUrl: String? = null
) {
    /**
     * Insertion ordered, so parameters keep the order they were added; a repeated key replaces the
     * value but keeps its first position.
     */
    private val params = linkedMapOf<String, Any?>()
    private val headers = linkedMapOf<String, String>()
    private var uploadListener: ((Float) -> Unit)? = null

    /**
     * 下载文件的保存路径
     */
    @get:JvmName("savePathValue")
    var savePath = ""
        private set

    fun params(vararg params: Pair<String, Any?>): RequestWrapper {
        params.forEach { this.params[it.first] = it.second }
        return this
    }

    fun params(params: Map<String, Any?>): RequestWrapper {
        this.params.putAll(params)
        return this
    }

    fun headers(vararg headers: Pair<String, String>): RequestWrapper {
        headers.forEach { this.headers[it.first] = it.second }
        return this
    }

    fun savePath(path: String): RequestWrapper {
        savePath = path
        return this
    }

    fun getSavePath() = savePath

    /**
     * 上传进度，0到1
     */
    fun uploadListener(listener: (Float) -> Unit): RequestWrapper {
        uploadListener = listener
        return this
    }

    /**
     * 请求的tag，没指定时就是完整的url
     */
    fun tag(): Any = tag ?: url()

    /**
     * 完整的url：以http开头的url原样使用，否则拼在baseUrl后面
     */
    fun url(): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        // The base is picked in order: the baseUrl argument when not null, else OkWrapper.baseUrl
        // when baseUrlTag is empty, else no base.
        val base = baseUrl ?: if (baseUrlTag.isEmpty()) OkWrapper.baseUrl else ""
        // Only a doubled slash is removed: "api/" and "/user" give "api/user", while "api" and
        // "user" give "apiuser" with no slash added.
        return if (base.endsWith("/") && url.startsWith("/")) base + url.substring(1) else base + url
    }

    /**
     * GET请求，参数拼在url上
     */
    fun buildGetRequest(): Request {
        // toHttpUrl throws IllegalArgumentException when the joined string is not an http or https
        // URL, e.g. a relative path with an empty base.
        val urlBuilder = url().toHttpUrl().newBuilder()
        // A null value adds the key with no value, so the query holds the bare name.
        params.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v?.toString()) }
        return requestBuilder().url(urlBuilder.build()).get().build()
    }

    /**
     * POST请求；不传body时：isUploadFile为true或参数里有文件用multipart，否则用表单
     */
    fun buildPostRequest(body: RequestBody? = null, isUploadFile: Boolean = false): Request {
        // An explicit body wins; otherwise one File value is enough to switch the whole body to
        // multipart, and null non-file values become empty strings.
        val requestBody = body ?: if (isUploadFile || params.values.any { it is File }) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            params.forEach { (k, v) ->
                if (v is File) {
                    builder.addFormDataPart(k, v.name, v.asRequestBody(mediaType(v)))
                } else {
                    builder.addFormDataPart(k, v?.toString() ?: "")
                }
            }
            builder.build()
        } else {
            val builder = FormBody.Builder()
            params.forEach { (k, v) -> builder.add(k, v?.toString() ?: "") }
            builder.build()
        }
        val listener = uploadListener
        return requestBuilder().url(url())
            .post(if (listener == null) requestBody else ProgressRequestBody(requestBody, listener))
            .build()
    }

    fun buildJsonBody(json: String): RequestBody =
        json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

    private fun requestBuilder(): Request.Builder {
        val builder = Request.Builder()
        // header() replaces earlier values, so a per-request header overrides a global one of the
        // same name.
        OkWrapper.headers.forEach { builder.header(it.first, it.second) }
        headers.forEach { (k, v) -> builder.header(k, v) }
        return builder
    }

    /**
     * The type is guessed from the file name's extension, with application/octet-stream when
     * unknown.
     */
    private fun mediaType(file: File): MediaType? =
        (URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream").toMediaTypeOrNull()

    /**
     * 写出body时回调已写的比例
     */
    private class ProgressRequestBody(
        private val body: RequestBody,
        private val listener: (Float) -> Unit
    ) : RequestBody() {
        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            val countingSink = object : ForwardingSink(sink) {
                var written = 0L
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    // Reports the fraction written so far, e.g. 512 of 2048 bytes gives 0.25; an
                    // unknown length of -1 means no reports.
                    if (total > 0) listener(written.toFloat() / total)
                }
            }.buffer()
            body.writeTo(countingSink)
            // The buffered sink holds bytes until flushed, so flush pushes the last bytes through
            // write and reports the final fraction.
            countingSink.flush()
        }
    }
}
