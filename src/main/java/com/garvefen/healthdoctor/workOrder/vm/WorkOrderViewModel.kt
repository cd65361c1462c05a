/*
 * Turns screen-level inputs into request bodies and ids, asks WorkOrderRepository for the matching
 * LiveData stream, and plugs that stream into one public SingleSourceLiveData per operation. Query
 * and post beans are serialized to JSON with Gson, while the matter list builds a map with fixed
 * paging and hands it to RetrofitUtil. Each public method may be called repeatedly, and each call
 * passes a newly built repository stream to its holder through setSource.
 */
package com.garvefen.healthdoctor.workOrder.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.google.gson.Gson
import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.RetrofitUtil
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.workOrder.bean.MatterNote
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderDetail
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderMatterListBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderMatterPostBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderPostBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderQueryParamsBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderStatisticsBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrdersBean
import com.garvefen.healthdoctor.workOrder.repositories.WorkOrderRepository

import java.util.HashMap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class WorkOrderViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Kotlin's default lazy is synchronized, so the repository and its service are created once,
     * on the first request made through this view model.
     */
    private val mRepository: WorkOrderRepository by lazy {
        WorkOrderRepository()
    }

    val workOrderStatisticsLiveData = SingleSourceLiveData<Resource<WorkOrderStatisticsBean>>()

    val workOrderListLiveData = SingleSourceLiveData<Resource<WorkOrdersBean>>()
    val workOrderDetailLiveData = SingleSourceLiveData<Resource<WorkOrderDetail>>()
    val matterListLiveData = SingleSourceLiveData<Resource<WorkOrderMatterListBean>>()

    val uploadWorkOrderLiveData = SingleSourceLiveData<Resource<Any>>()

    val uploadWorkOrderMatterLiveData = SingleSourceLiveData<Resource<Any>>()


    val deleteWorkOrderLiveData = SingleSourceLiveData<Resource<Any>>()

    val matterNoteListLiveData = SingleSourceLiveData<Resource<List<MatterNote>>>()

    fun getWorkOrderStatistics() {
        workOrderStatisticsLiveData.setSource(mRepository.getWorkOrderStatistics())
    }

    fun getWorkOrderList(params: WorkOrderQueryParamsBean) {
        // Gson omits null fields by default, so unset query parameters are left out of the JSON.
        // The media type is a valid literal, so toMediaTypeOrNull does not return null here.
        val body = Gson().toJson(params).toRequestBody(
                "application/json;charset=UTF-8".toMediaTypeOrNull())


        workOrderListLiveData.setSource(mRepository.getWorkOrderList(body))
    }


    fun getWorkOrderDetail(id: Int) {
        workOrderDetailLiveData.setSource(mRepository.getWorkOrderDetail(id))
    }

    fun getMatterListByWorkOrderId(workOrderId: Int) {
        // Paging is fixed at page 1 with 100 items, so for a work order with more than 100 matters
        // only the first 100 are requested.
        val params = HashMap<String, Any>().apply {
            put("page", 1)
            put("pageSize", 100)
            put("workOrderId", workOrderId)
        }
        matterListLiveData.setSource(mRepository
                .getMatterListByWorkOrderId((RetrofitUtil.createJsonRequest(params))))
    }

    fun postWorkOrder(workOrderPostBean: WorkOrderPostBean) {
        // A new Gson instance is built on each call and serializes the whole bean, the same way as
        // the query body above.
        val body = Gson().toJson(workOrderPostBean).toRequestBody(
                "application/json;charset=UTF-8".toMediaTypeOrNull())
        uploadWorkOrderLiveData.setSource(mRepository.postWorkOrder(body))
    }

    fun postMatterBindWorkOrder(workOrderPostBean: WorkOrderMatterPostBean) {
        val body = Gson().toJson(workOrderPostBean).toRequestBody(
                "application/json;charset=UTF-8".toMediaTypeOrNull())
        uploadWorkOrderMatterLiveData.setSource(mRepository.postMatterBindWorkOrder(body))
    }

    fun deleteWorkOrderById(id: Int) {
        // The delete result arrives only on deleteWorkOrderLiveData; nothing here refreshes the
        // list or statistics holders.
        deleteWorkOrderLiveData.setSource(mRepository.deleteWorkOrderById(id))
    }

    fun getMatterNoteList(matterId: Int) {
        matterNoteListLiveData.setSource(mRepository.getMatterNoteList(matterId))
    }

}
