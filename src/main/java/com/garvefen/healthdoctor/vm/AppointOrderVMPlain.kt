/*
 * Sends a doctor status to the appoint/doctor/save-status path and returns the response data as a
 * String.
 */
package com.garvefen.healthdoctor.vm

import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppointOrderVM {

    /**
     * withContext moves the request onto the IO dispatcher, so the caller's thread does not block
     * while it waits.
     */
    suspend fun sendCanAsk(doctorId: Long, customerId: Long, status: Long): String? = withContext(Dispatchers.IO) {
        val name = "appoint/doctor/save-status"
        val u = http(name)
            .params(
                "doctor_id" to doctorId,
                "doctor_status" to status
            )
        // Returns null when await gives null, when data is null, or when data is not a String.
        u.post<HttpResult<Any>>().await()?.data as? String
    }
}
