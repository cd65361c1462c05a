/*
 * Offers suspend versions of three calls that return the reply's data directly instead of
 * publishing it to live data holders. Each runs its request inside withContext(Dispatchers.IO) and
 * returns null when there is no reply or no data.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.garvefen.common.androidktx.okhttp.get
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ServiceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemberVM {


    /**
     * id and show_type are converted with toLong while the body is built, so a non-numeric value
     * throws NumberFormatException to the caller and no request is sent; for example, show_type
     * "1" is sent as the JSON number 1.
     */
    suspend fun getContractRemark(id: String, remarks: String, show_type: String): String? {
        return withContext(Dispatchers.IO) {
            "contract/remark".http().postJson<HttpResult<String>>(
                Gson().toJson(
                    mapOf(
                        "id" to id.toLong(),
                        "remarks" to remarks,
                        "show_type" to show_type.toLong()
                    )
                )
            ).await()?.data
        }
    }

    /**
     * friend_id stays a JSON string here, unlike the numeric ids in getContractRemark.
     */
    suspend fun getContractUnBlock(friend_id: String): String? {
        return withContext(Dispatchers.IO) {
            "contract/unblock".http().postJson<HttpResult<String>>(
                Gson().toJson(
                    mapOf(
                        "friend_id" to friend_id
                    )
                )
            ).await()?.data
        }
    }


    /**
     * Uses GET with customerId placed in the query string instead of a JSON body.
     */
    suspend fun getCustomerItem(customerId: String): ArrayList<ServiceItem>? {
        return withContext(Dispatchers.IO) {
            "customer/query-customer-service-list?id=$customerId".http()
                .get<HttpResult<ArrayList<ServiceItem>>>().await()?.data
        }
    }

}
