/*
 * Fetches the doctor's appointment message counts from appoint/doctor/msg on Dispatchers.IO; a
 * null response or null data gives null.
 */
package com.garvefen.healthdoctor.vm

import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult
import com.garvefen.healthdoctor.vm.AppointOrderVM.Msg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun fetchOrderMsgCnt(doctor_id: Long): Msg? = withContext(Dispatchers.IO) {
        http("appoint/doctor/msg")
            .params("doctor_id" to doctor_id)
            .post<HttpResult<Msg>>().await()?.data
    }
