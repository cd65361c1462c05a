package com.garvefen.standin

/*
 * Stand-in for the app's backend (not part of the app): a small HTTP server on 127.0.0.1, built on okhttp's
 * MockWebServer, for tests in the same JVM and for runs (main: data file path, port).
 *
 * It holds no answers of its own. Each request is answered from the run's JSON data file, whose keys are
 * "METHOD /path" or "/path" (the leading "/" may be left out; the path is the one the request reaches, e.g.
 * "/api/doctor/self"):
 *   - a value is the `data` of the envelope the app parses (common/bean/HttpResult, network/model/RequestResult):
 *     {"code":0,"msg":"","data":value};
 *   - {"$body": value} is sent as the whole body instead (e.g. an error envelope {"code":99,"msg":"..."}, or the OSS
 *     STS token JSON), with {"$status": n} for another HTTP status.
 * A path the data file does not name gets HTTP 404, unless it is a stored upload:
 *   - multipart file parts (media/upload) are stored at /files/N/<file name>, and with no data entry the answer's
 *     data is that URL;
 *   - OSS object PUTs (path style /bucket/key) are stored at /bucket/key and at /key, where the app's file URL
 *     points; OSS multipart uploads (initiate ?uploads, PUT ?partNumber&uploadId, complete ?uploadId) likewise;
 *   - a GET of a stored path answers the stored bytes.
 * Every request is kept in [requests] (method, path, query, headers, form fields, JSON body, multipart parts); as a
 * program it also prints each one as a JSON line.
 *
 * The app is pointed at it with the system property healthapp.server = the URL that start() returns.
 */

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class BackendStandIn {

    /** One part of a multipart request; [url] is where a file part is served back. */
    class Part(val name: String?, val fileName: String?, val contentType: String?, val text: String?, val url: String?)

    /** One request as received. */
    class Recorded(
        val method: String,
        val path: String,
        val query: Map<String, List<String>>,
        val headers: Headers,
        val form: Map<String, List<String>>,
        val json: String?,
        val parts: List<Part>
    )

    private class Stored(val bytes: ByteArray, val contentType: String?)

    val requests: MutableList<Recorded> = CopyOnWriteArrayList() // read by tests while OkHttp threads add
    var onRequest: ((Recorded) -> Unit)? = null

    private val server = MockWebServer()
    private val stored = ConcurrentHashMap<String, Stored>()
    private val multipartUploads = ConcurrentHashMap<String, MutableMap<Int, ByteArray>>()
    private val next = AtomicInteger()
    private val gson = Gson()
    private lateinit var data: JsonObject
    private lateinit var base: String

    /** Starts with the data file and returns the base URL, e.g. "http://127.0.0.1:43210". */
    fun start(dataFile: File, port: Int = 0): String =
        start(dataFile.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }, port)

    /** Starts with the data given as a map (same keys and values as the data file). */
    fun start(data: Map<String, Any?>, port: Int = 0): String = start(gson.toJsonTree(data).asJsonObject, port)

    private fun start(data: JsonObject, port: Int): String {
        this.data = data
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        base = "http://127.0.0.1:${server.port}"
        return base
    }

    fun stop() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val method = request.method ?: "GET"
        val url = request.requestUrl!!
        val path = url.encodedPath
        val query = url.queryParameterNames.associateWith { url.queryParameterValues(it).map { v -> v ?: "" } }
        val contentType = request.getHeader("Content-Type")?.toMediaTypeOrNull()
        val body = request.body.readByteArray()
        val text = String(body, Charsets.UTF_8)
        var form = emptyMap<String, List<String>>()
        var json: String? = null
        val parts = mutableListOf<Part>()
        when {
            contentType?.subtype == "x-www-form-urlencoded" -> form = text.split('&').filter { it.isNotEmpty() }
                .map { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }
                .groupBy({ it.first }, { it.second })
            contentType?.subtype == "json" -> json = text
            contentType?.type == "multipart" -> MultipartReader(Buffer().write(body), contentType.parameter("boundary")!!).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    val partType = part.headers["Content-Type"]
                    val bytes = part.body.readByteArray()
                    if (fileName == null) {
                        parts += Part(name, null, partType, String(bytes, Charsets.UTF_8), null)
                    } else {
                        val fileUrl = "$base/files/${next.getAndIncrement()}/".toHttpUrl().newBuilder().addPathSegment(fileName).build()
                        stored[fileUrl.encodedPath] = Stored(bytes, partType)
                        parts += Part(name, fileName, partType, null, fileUrl.toString())
                    }
                }
            }
        }
        val recorded = Recorded(method, path, query, request.headers, form, json, parts)
        requests += recorded
        onRequest?.invoke(recorded)

        val entry = data.get("$method $path") ?: data.get(path) ?: data.get("$method ${path.removePrefix("/")}")
            ?: data.get(path.removePrefix("/"))
        if (entry != null) return reply(entry)
        // OSS object store: path style /bucket/key; the app's file URL is the bucket host + key, i.e. /key here.
        val key = "/" + path.removePrefix("/").substringAfter('/')
        when {
            method == "POST" && "uploads" in query -> {
                val id = "${next.getAndIncrement()}"
                multipartUploads[id] = ConcurrentHashMap()
                return xml("InitiateMultipartUploadResult", "<Key>$key</Key><UploadId>$id</UploadId>")
            }
            method == "PUT" && "uploadId" in query -> {
                multipartUploads[query["uploadId"]!![0]]!![query["partNumber"]!![0].toInt()] = body
                return MockResponse().setHeader("ETag", "\"${body.contentHashCode()}\"")
            }
            method == "POST" && "uploadId" in query -> {
                val all = multipartUploads.remove(query["uploadId"]!![0])!!.toSortedMap().values
                    .fold(ByteArray(0)) { acc, b -> acc + b }
                stored[path] = Stored(all, null)
                stored[key] = stored[path]!!
                return xml("CompleteMultipartUploadResult", "<Location>$base$path</Location><Key>$key</Key><ETag>\"${all.contentHashCode()}\"</ETag>")
            }
            method == "PUT" -> {
                stored[path] = Stored(body, contentType?.toString())
                stored[key] = stored[path]!!
                return MockResponse().setHeader("ETag", "\"${body.contentHashCode()}\"")
            }
            parts.any { it.url != null } -> return envelope(gson.toJsonTree(parts.first { it.url != null }.url))
            method == "GET" || method == "HEAD" -> stored[path]?.also {
                return MockResponse().setHeader("Content-Type", it.contentType ?: "application/octet-stream")
                    .setBody(Buffer().write(it.bytes))
            }
        }
        return MockResponse().setResponseCode(404)
    }

    private fun reply(entry: JsonElement): MockResponse {
        val obj = if (entry.isJsonObject) entry.asJsonObject else null
        if (obj?.has("\$body") != true) return envelope(entry)
        val body = obj.get("\$body")
        return MockResponse().setResponseCode(obj.get("\$status")?.asInt ?: 200)
            .setHeader("Content-Type", if (body.isJsonPrimitive) "text/plain; charset=utf-8" else "application/json; charset=utf-8")
            .setBody(if (body.isJsonPrimitive) body.asString else body.toString())
    }

    private fun envelope(value: JsonElement) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(JsonObject().apply { addProperty("code", 0); addProperty("msg", ""); add("data", value) }.toString())

    private fun xml(root: String, inner: String) = MockResponse().setHeader("Content-Type", "application/xml")
        .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><$root>$inner</$root>")

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")

    companion object {
        /** Program: BackendStandIn <data file> [port]. Prints the base URL, then each request as a JSON line. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = BackendStandIn()
            standIn.onRequest = { r ->
                println(Gson().toJson(mapOf("method" to r.method, "path" to r.path, "query" to r.query,
                    "headers" to r.headers.toMultimap(), "form" to r.form, "json" to r.json,
                    "parts" to r.parts.map { mapOf("name" to it.name, "fileName" to it.fileName, "text" to it.text, "url" to it.url) })))
            }
            println("healthapp.server=" + standIn.start(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080))
        }
    }
}
