/*
 * Sends customer-service requests to a backend over HTTP and publishes each reply into a LiveData
 * field held by this app-wide singleton. Each request method builds an empty or JSON POST body,
 * awaits an HttpResult, and passes its data payload to the field that matches the call. Screens
 * therefore observe these fields rather than receive return values. Because the fields are shared,
 * every observer of a field sees results from every caller.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.DataBean
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

//存量业务接口
object ExistingServicesVM {

    /**
     * Fields are vars, so assigning a new instance leaves observers of the old one without further
     * updates.
     */
    var customerServicePageData = StateLiveData<DataBean>()
    var customerServiceTimesData = StateLiveData<DataBean>()
    var customerServiceChatDoctorData = StateLiveData<DataBean>()
    var customerServiceChatDoctorData2 = StateLiveData<DataBean>()
    /**
     * The start and end fields carry the raw string payload rather than a DataBean.
     */
    var customerServiceChatStartData = StateLiveData<String>()
    var customerServiceChatEndData = StateLiveData<String>()

    /**
     * Sends no body; the block's value, which is the awaited result's data or null, goes to
     * launchAndSmartPost for this field.
     */
    fun getCustomerServicePage() {
        customerServicePageData.launchAndSmartPost {
            "customer/service/page".http()
                .post<HttpResult<DataBean>>()
                .await()?.data
        }
    }

    fun getCustomerServiceTimes(customer_id: Long, order_id: Long, fdt_id: Long) {
        // The numeric ids go into a JSON object with keys customer_id, order_id and fdt_id.
        customerServiceTimesData.launchAndSmartPost {
            "customer/service/times".http()
                .postJson<HttpResult<DataBean>>(
                    mapOf("customer_id" to customer_id, "order_id" to order_id, "fdt_id" to fdt_id).toJson()
                ).await()?.data
        }
    }

    fun getCustomerServiceChatDoctor(customer_id: String, order_id: String, fdt_id: String) {
        // Empty id strings are sent as 0, so ("12", "", "7") sends 12, 0 and 7; any other
        // non-numeric text makes toLong throw NumberFormatException.
        customerServiceChatDoctorData.launchAndSmartPost {
            "customer/service/chat/doctor".http()
                .postJson<HttpResult<DataBean>>(
                    mapOf(
                        "customer_id" to (if (customer_id.isEmpty()) 0L else customer_id.toLong()),
                        "order_id" to (if (order_id.isEmpty()) 0L else order_id.toLong()),
                        "fdt_id" to (if (fdt_id.isEmpty()) 0L else fdt_id.toLong()),
                    ).toJson()
                ).await()?.data
        }
    }

    fun getCustomerServiceChatDoctor2(customer_id: String, order_id: String, fdt_id: String) {
        // Same endpoint and body as getCustomerServiceChatDoctor, but the reply lands in
        // customerServiceChatDoctorData2, so observers of the two fields receive results
        // separately.
        customerServiceChatDoctorData2.launchAndSmartPost {
            "customer/service/chat/doctor".http()
                .postJson<HttpResult<DataBean>>(
                    mapOf(
                        "customer_id" to (if (customer_id.isEmpty()) 0L else customer_id.toLong()),
                        "order_id" to (if (order_id.isEmpty()) 0L else order_id.toLong()),
                        "fdt_id" to (if (fdt_id.isEmpty()) 0L else fdt_id.toLong()),
                    ).toJson()
                ).await()?.data
        }
    }

    fun getCustomerServiceChatStart(customer_id: String, order_id: String, fdt_id: String) {
        // The request runs on GlobalScope, so it is tied to no screen's lifecycle, and the id
        // parsing also happens inside this coroutine.
        GlobalScope.launch {
            val result = "customer/service/chat/start".http()
                .postJson<HttpResult<String>>(
                    mapOf(
                        "customer_id" to (if (customer_id.isEmpty()) 0L else customer_id.toLong()),
                        "order_id" to (if (order_id.isEmpty()) 0L else order_id.toLong()),
                        "fdt_id" to (if (fdt_id.isEmpty()) 0L else fdt_id.toLong()),
                    ).toJson()
                ).await()
            // A missing result or null data is posted as an empty string with success, not
            // skipped.
            customerServiceChatStartData.postValueAndSuccess(result?.data ?: "")
        }
    }

    fun getCustomerServiceChatEnd(customer_id: String, order_id: String, fdt_id: String) {
        GlobalScope.launch {
            val result = "customer/service/chat/end".http()
                .postJson<HttpResult<String>>(
                    mapOf(
                        "customer_id" to (if (customer_id.isEmpty()) 0L else customer_id.toLong()),
                        "order_id" to (if (order_id.isEmpty()) 0L else order_id.toLong()),
                        "fdt_id" to (if (fdt_id.isEmpty()) 0L else fdt_id.toLong()),
                    ).toJson()
                ).await()
            // Uses the same empty-string fallback as chat start.
            customerServiceChatEndData.postValueAndSuccess(result?.data ?: "")
        }
    }
}
