package com.garvefen.healthdoctor.vm

import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    /**
     * Each call switches to Dispatchers.IO so callers may suspend from the main thread, and it
     * returns null when the response or its data is null.
     */
    internal suspend fun fetchCustomeInfo(map: Map<String, String>): ArrayList<User>? = withContext(Dispatchers.IO) {
        // This endpoint takes the filter map as a JSON body, while the other calls pass params.
        http("doctor/query-customers")
            .postJson<HttpResult<ArrayList<User>>>(map.toJson())
            .await()?.data
    }
