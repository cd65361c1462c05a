package com.garvefen.healthdoctor.vm

import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppointOrderVM {

    /**
     * Each call switches to Dispatchers.IO so callers may suspend from the main thread, and it
     * returns null when the response or its data is null.
     */
    suspend fun getCustomeInfo(map: Map<String, String>): ArrayList<User>? = withContext(Dispatchers.IO) {
        // This endpoint takes the filter map as a JSON body, while the other calls pass params.
        val u = http("doctor/query-customers")
            .postJson<HttpResult<ArrayList<User>>>(map.toJson())

        u.await()?.data
    }

    suspend fun getOrderMsgCnt(doctor_id: Long): Msg? = withContext(Dispatchers.IO) {
        val name = "appoint/doctor/msg"
        val u = http(name)
            .params("doctor_id" to doctor_id)
        u.post<HttpResult<Msg>>().await()?.data
    }

    suspend fun getSummaryData(appoint_id: Long): ArrayList<SummaryData>? = withContext(Dispatchers.IO) {
        val name = "appoint/summary/get"
        val u = http(name).params("appoint_id" to appoint_id)
        u.post<HttpResult<ArrayList<SummaryData>>>().await()?.data
    }

    suspend fun sendCanAsk(doctorId: Long, customerId: Long, status: Long): String? = withContext(Dispatchers.IO) {
        val name = "appoint/doctor/save-status"
        val u = http(name)
            .params(
                "doctor_id" to doctorId,
                "doctor_status" to status
            )
        // Data is read as Any, so a payload that is not a string comes back as null instead of
        // throwing.
        u.post<HttpResult<Any>>().await()?.data as? String
    }
}
