/*
 * Wraps each work-order and matter endpoint of WorkOrderService in a NetworkOnlyResource and
 * returns its asLiveData stream, so callers get Resource-wrapped results instead of raw
 * RequestResult values. Every method builds a new anonymous resource whose createCall forwards its
 * argument unchanged to the matching service method. The repository keeps no state besides the
 * service instance, so its methods can be called in any order.
 */
package com.garvefen.healthdoctor.workOrder.repositories

import androidx.lifecycle.LiveData

import com.garvefen.common.network.HttpClientManager
import com.garvefen.common.network.NetworkOnlyResource
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.workOrder.bean.MatterNote
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderDetail
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderMatterListBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderStatisticsBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrdersBean
import com.garvefen.healthdoctor.workOrder.service.WorkOrderService

import okhttp3.RequestBody

class WorkOrderRepository {

    /**
     * Built once per repository from the shared HttpClientManager instance; it is a var, and each
     * createCall reads the field at the moment it runs.
     */
    var wOrderService = HttpClientManager.instance.createService(WorkOrderService::class.java)

    fun getWorkOrderStatistics(): LiveData<Resource<WorkOrderStatisticsBean>> {
        // The second type argument is the raw service response and the first is the payload that
        // ends up inside the Resource; both must match the service method's return type or
        // createCall will not compile.
        return object : NetworkOnlyResource<WorkOrderStatisticsBean, RequestResult<WorkOrderStatisticsBean>>() {
            override fun createCall(): LiveData<RequestResult<WorkOrderStatisticsBean>> {
                return wOrderService.getWorkOrderStatistics()
            }
        }.asLiveData()
    }

    fun getWorkOrderList(body: RequestBody): LiveData<Resource<WorkOrdersBean>> {
        return object : NetworkOnlyResource<WorkOrdersBean, RequestResult<WorkOrdersBean>>() {
            override fun createCall(): LiveData<RequestResult<WorkOrdersBean>> {
                // The body goes out exactly as the caller built it; this layer adds no paging or
                // filter fields.
                return wOrderService.getWorkOrderList(body)
            }
        }.asLiveData()
    }


    fun getWorkOrderDetail(id: Int): LiveData<Resource<WorkOrderDetail>> {
        return object : NetworkOnlyResource<WorkOrderDetail, RequestResult<WorkOrderDetail>>() {
            override fun createCall(): LiveData<RequestResult<WorkOrderDetail>> {
                // The id is captured by the anonymous object and becomes the {id} path segment of
                // the request.
                return wOrderService.getWorkOrderDetail(id)
            }
        }.asLiveData()
    }

    fun getMatterListByWorkOrderId(body: RequestBody): LiveData<Resource<WorkOrderMatterListBean>> {
        return object : NetworkOnlyResource<WorkOrderMatterListBean,
                RequestResult<WorkOrderMatterListBean>>() {
            override fun createCall(): LiveData<RequestResult<WorkOrderMatterListBean>> {
                return wOrderService.getMatterListByWorkOrderId(body)
            }
        }.asLiveData()
    }

    fun postWorkOrder(body: RequestBody): LiveData<Resource<Any>> {
        // Any is used because the reply payload is not mapped to a bean; delete and matter binding
        // do the same.
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                return wOrderService.postWorkOrder(body)
            }
        }.asLiveData()
    }

    fun deleteWorkOrderById(id: Int): LiveData<Resource<Any>> {
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                return wOrderService.deleteWorkOrderById(id)
            }
        }.asLiveData()
    }

    fun getMatterNoteList(matterId: Int): LiveData<Resource<List<MatterNote>>> {
        // The payload here is a bare list of notes rather than a paging bean, so no total count
        // comes back with it.
        return object : NetworkOnlyResource<List<MatterNote>, RequestResult<List<MatterNote>>>() {
            override fun createCall(): LiveData<RequestResult<List<MatterNote>>> {
                return wOrderService.getMatterNoteList(matterId)
            }
        }.asLiveData()
    }

    fun postMatterBindWorkOrder(body: RequestBody): LiveData<Resource<Any>> {
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                return wOrderService.postMatterBindWorkOrder(body)
            }
        }.asLiveData()
    }
}
