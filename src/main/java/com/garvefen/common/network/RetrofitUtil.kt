/*
 * Serializes a map with Gson into a request body with a UTF-8 JSON media type, for endpoints that
 * take a JSON body.
 */
package com.garvefen.common.network

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 表单转 json
 */

class RetrofitUtil {
    companion object {
        private val MEDIA_TYPE_JSON = "application/json;charset=UTF-8".toMediaTypeOrNull()
        fun createJsonRequest(paramsMap:Map<String, Any?>): RequestBody {
            return Gson().toJson(paramsMap).toRequestBody(MEDIA_TYPE_JSON)
        }
    }
}
