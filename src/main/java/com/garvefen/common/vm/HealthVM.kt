/*
 * Fetches one customer's health record with a blocking POST inside a GlobalScope coroutine and
 * parses the JSON reply into HttpResult<HealthDoc>. It turns that record into label/value DocItem
 * rows and posts them to docItemsData, or posts an error when no record arrives. While the call
 * runs, it is stored in OkWrapper.requestCache under its tag, and cancelling the deferred removes
 * that entry and cancels the call.
 */
package com.garvefen.common.vm

import androidx.lifecycle.ViewModel
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.DocItem
import com.garvefen.common.bean.HealthDoc
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HealthVM : ViewModel() {
    val docItemsData = StateLiveData<List<DocItem>>()

    // 工具方法：null、"null"、0、0.0 显示为空白
    fun formatDisplay(value: String?): String {
        // Only these exact strings are blanked, so "0" and "0.0" become "" while "0.00" or "12"
        // pass through unchanged.
        return when {
            value.isNullOrEmpty() -> ""
            value == "0" -> ""
            value == "0.0" -> ""
            value == "null" -> ""
            else -> value
        }
    }

    fun getHealthData(isService: Boolean, customerId: String) {
        GlobalScope.launch {

            val okWrapper = "customer/health-info".http()
                .params("id" to customerId)
            val call = OkWrapper.okHttpClient.newCall(
                okWrapper.buildPostRequest().newBuilder()
                    .tag(okWrapper.tag()).build()
            )
            OkWrapper.requestCache[okWrapper.tag()] = call
            val deferred = CompletableDeferred<String?>()
            // Cancelling the deferred drops the cached entry and aborts the HTTP call, while a
            // normal completion leaves both alone.
            deferred.invokeOnCompletion {
                if (deferred.isCancelled) {
                    OkWrapper.requestCache.remove(okWrapper.tag())
                    call.cancel()
                }
            }
            try {
                // A non-successful response, or one without a body, completes with null, and use
                // closes the response either way.
                call.execute().use { response ->
                    response.takeIf { it.isSuccessful }?.body?.let {
                        deferred.complete(it.string())
                    }
                } ?: deferred.complete(null)
            } catch (e: Exception) {
                e.printStackTrace()
                deferred.complete(null)
            } finally {
                // Runs after both success and failure, so the tag entry is removed once the call
                // ends.
                OkWrapper.requestCache.remove(okWrapper.tag())
            }
            val json = deferred.await()

            val healthDoc = json?.let {
                GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                    .fromJson<HttpResult<HealthDoc>>(it, object : TypeToken<HttpResult<HealthDoc>>() {}.type)
            }?.data

            healthDoc?.let {
                val list = ArrayList<DocItem>()
                // For a service view seen by a doctor, only name, gender and one row per tag (with
                // an empty value) are shown.
                if (isService && AppVm.isDoctor()) {
                    list.add(DocItem("会员称呼", it.name ?: ""))
                    list.add(DocItem("性别", it.gender ?: ""))
                    it.tags?.forEach { tag -> list.add(DocItem(tag, "")) }
                } else {
                    list.add(DocItem("会员称呼", it.name ?: ""))
                    list.add(DocItem("性别", it.gender ?: ""))
                    // A zero or missing value stringifies to "0", "0.0" or "null" here, which
                    // formatDisplay shows as blank.
                    list.add(DocItem("年龄", formatDisplay(it.age.toString())))
                    list.add(DocItem("人群分类", it.getDisplayCategories()))
                    list.add(DocItem("身高(cm)", formatDisplay(it.height.toString())))
                    list.add(DocItem("体重(kg)", formatDisplay(it.weight.toString())))
                    list.add(DocItem("体重指数(BMI)", formatDisplay(it.bmi.toString())))
                    list.add(DocItem("腰围(cm)", formatDisplay(it.waistline.toString())))
                    it.healthRecords?.forEach {
                        // Record rows pass true as the third argument, and a missing record name
                        // shows as "无".
                        list.add(DocItem(it.record_type_name ?: "", it.record_name ?: "无", true))
                    }
                }
                docItemsData.postValueAndSuccess(list)
            } ?: docItemsData.postError()

        }
    }
}
