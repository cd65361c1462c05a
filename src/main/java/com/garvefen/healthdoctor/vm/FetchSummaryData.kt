/*
 * Fetches one appointment's summaries from appoint/summary/get on Dispatchers.IO; a null response
 * or null data gives null, not an empty list.
 */
package com.garvefen.healthdoctor.vm

import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult
import com.garvefen.healthdoctor.vm.AppointOrderVM.SummaryData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun fetchSummaryData(appoint_id: Long): ArrayList<SummaryData>? = withContext(Dispatchers.IO) {
        http("appoint/summary/get").params("appoint_id" to appoint_id)
            .post<HttpResult<ArrayList<SummaryData>>>().await()?.data
    }
