/*
 * Declares the Retrofit endpoints for work orders, their matters and matter notes. The relative
 * paths are resolved against the Retrofit base URL, and the LiveData return types only work if a
 * LiveData call adapter is registered on that Retrofit instance.
 */
package com.garvefen.healthdoctor.workOrder.service

import androidx.lifecycle.LiveData

import com.garvefen.common.network.model.RequestResult
import com.garvefen.healthdoctor.workOrder.bean.MatterNote
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderDetail
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderMatterListBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderStatisticsBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrdersBean

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface WorkOrderService {

    @GET("new/api/workOrder/statistics")
    fun getWorkOrderStatistics(): LiveData<RequestResult<WorkOrderStatisticsBean>>

    @POST("new/api/workOrder/pageList")
    fun getWorkOrderList(@Body body: RequestBody): LiveData<RequestResult<WorkOrdersBean>>

    /**
     * Retrofit substitutes the id into the path, so id 42 gives new/api/workOrder/42; the DELETE
     * below uses the same path and differs only in HTTP method.
     */
    @GET("new/api/workOrder/{id}")
    fun getWorkOrderDetail(@Path("id") id: Int): LiveData<RequestResult<WorkOrderDetail>>

    /**
     * Despite the get-style name this is a POST, and its paging and workOrderId filter travel in
     * the JSON body, not the URL.
     */
    @POST("new/api/matter/workOrder/pageList")
    fun getMatterListByWorkOrderId(@Body body: RequestBody):
            LiveData<RequestResult<WorkOrderMatterListBean>>

    @POST("new/api/workOrder/addOrUpdate")
    fun postWorkOrder(@Body body: RequestBody): LiveData<RequestResult<Any>>

    @DELETE("new/api/workOrder/{id}")
    fun deleteWorkOrderById(@Path("id") id: Int): LiveData<RequestResult<Any>>

    @GET("new/api/matterTaskNote/matterNoteList/{matterId}")
    fun getMatterNoteList(@Path("matterId") matterId: Int): LiveData<RequestResult<List<MatterNote>>>

    @POST("new/api/matter/workOrder/addOrUpdate")
    fun postMatterBindWorkOrder(@Body body: RequestBody): LiveData<RequestResult<Any>>

}
