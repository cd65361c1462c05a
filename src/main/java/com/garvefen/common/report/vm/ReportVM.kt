/*
 * Requests a customer's report data over HTTP and exposes each result in its own StateLiveData
 * field. Each fetch method runs its request inside launchAndSmartPost on the matching field, so
 * observers watch that field and then call the method with a customer id.
 */
package com.garvefen.common.report.vm

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.report.bean.HealthReportData
import com.garvefen.common.report.bean.ReportFile

class ReportVM : ViewModel() {

    val healthReportData = StateLiveData<ArrayList<ReportFile>>()

    fun getHealthReportData(customerId: String) {
        healthReportData.launchAndSmartPost {
            // The id goes through params with post, unlike the JSON body below; ?.data yields null
            // if await returns null.
            http("customer/query-customer-check-report")
                .params(mapOf("id" to customerId))
                .post<HttpResult<ArrayList<ReportFile>>>().await()?.data
        }
    }

    //获取客户健康报告数据
    val customerHealthReportData = StateLiveData<HealthReportData>()

    fun getCustomerHealthReportData(customerId: String) {
        customerHealthReportData.launchAndSmartPost {
            // Gson turns the map into a JSON body such as {"id":"42"}.
            http("customer/customer-health-report")
                .postJson<HttpResult<HealthReportData>>(
                    Gson().toJson(
                        mapOf(
                            "id" to customerId
                        )
                    )
                ).await()?.data
        }
    }


}
