/*
 * Turns screen inputs into request bodies and publishes each response through its own observable
 * field. Each public method builds a body or id, calls the repository method of the same name and
 * passes the returned LiveData to setSource on the matching field, so screens observe the fields
 * rather than method results. Bodies come from Gson serializing a bean, or from a HashMap given to
 * RetrofitUtil.createJsonRequest.
 */
package com.garvefen.healthdoctor.intention.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.google.gson.Gson
import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.RetrofitUtil
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.intention.bean.IntentionDetailBean
import com.garvefen.healthdoctor.intention.bean.IntentionOrderBean
import com.garvefen.healthdoctor.intention.bean.IntentionToWorkOrderPostBean
import com.garvefen.healthdoctor.intention.bean.MultiQueryDoctorBean
import com.garvefen.healthdoctor.intention.bean.MultiQueryMemberBean
import com.garvefen.healthdoctor.intention.bean.ShareHistoryBean
import com.garvefen.healthdoctor.intention.repositories.IntentionRepository
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderQueryParamsBean

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class IntentionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * There is one field per request kind and no two methods share a field, so, for example, a
     * list query and a detail query are observed independently.
     */
    val intentionOrderListLiveData = SingleSourceLiveData<Resource<IntentionOrderBean>>()
    val multiQueryMemberLiveData = SingleSourceLiveData<Resource<MultiQueryMemberBean>>()
    val intentionDetailLiveData = SingleSourceLiveData<Resource<IntentionDetailBean>>()
    val shareInfoLiveData = SingleSourceLiveData<Resource<String>>()
    val doctorLiveData = SingleSourceLiveData<Resource<MultiQueryDoctorBean>>()
    val intentionToWorkOrderLiveData = SingleSourceLiveData<Resource<Any>>()
    val shareListLiveData = SingleSourceLiveData<Resource<ShareHistoryBean>>()
    val intentionHeadLiveData = SingleSourceLiveData<Resource<Any>>()


    /**
     * Built on the first request, which also creates the Retrofit service.
     */
    private val mRepository: IntentionRepository by lazy { IntentionRepository() }

    fun getIntentionOrderList(params: WorkOrderQueryParamsBean) {
        val gson = Gson().toJson(params)
        // Because the media type names UTF-8, toRequestBody encodes the JSON string with that
        // charset.
        val body = gson.toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())
        intentionOrderListLiveData.setSource(mRepository.getIntentionOrderList(body))
    }


    fun getVipMemberByMultiQuery(keyword: String, page: Int) {
        val params = HashMap<String, Any?>()
        params["page"] = page
        // Page size is fixed at 10 here and in queryDoctor, so page 2 with keyword "li" gives the
        // map page=2, pageSize=10, keyword="li".
        params["pageSize"] = 10
        params["keyword"] = keyword
        multiQueryMemberLiveData.setSource(mRepository.getVipMemberByMultiQuery(RetrofitUtil.createJsonRequest(params)))
    }

    fun getIntentionDetail(id: Int) {
        intentionDetailLiveData.setSource(mRepository.getIntentionDetail(id))
    }

    /**
     * The optional argument comes first, so a call without it must name the second argument, as in
     * postShareInfo(type = 1), and the map then holds only type.
     */
    fun postShareInfo(demandCustomerId: Int? = null, type: Int) {
        val params = HashMap<String, Any?>()
        // A null id leaves the key out of the map entirely instead of storing a null value.
        demandCustomerId?.let {
            params["demandCustomerId"] = it
        }
        params["type"] = type
        shareInfoLiveData.setSource(mRepository.postShareInfo(RetrofitUtil.createJsonRequest(params)))
    }

    /**
     * 专家关键字模糊查询接口
     */
    fun queryDoctor(keyword: String, page: Int) {
        val params = HashMap<String, Any?>()
        params["keyword"] = keyword
        params["page"] = page
        params["pageSize"] = 10
        doctorLiveData.setSource(mRepository.queryDoctor(RetrofitUtil.createJsonRequest(params)))
    }

    /**
     * 查询分享记录列表
     */
    fun getShareListByState(state: Int, page: Int) {
        val params = HashMap<String, Any?>()
        params["state"] = state
        params["page"] = page
        // This list asks for 100 rows per page, against 10 for both searches.
        params["pageSize"] = 100
        shareListLiveData.setSource(mRepository.getShareListByState(RetrofitUtil.createJsonRequest(params)))
    }

    fun postIntentionToWorkOrder(workOrderPostBean: IntentionToWorkOrderPostBean) {
        // Gson reads the bean's fields by reflection and by default leaves null fields out of the
        // JSON.
        val gson = Gson().toJson(workOrderPostBean)
        val body = gson.toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())
        intentionToWorkOrderLiveData.setSource(mRepository.postIntentionToWorkOrder(body))
    }

    fun setIntentionHead(doctorId: Int, workOrderId: Int) {
        val params = HashMap<String, Any?>()
        params["doctorId"] = doctorId
        params["workOrderId"] = workOrderId
        intentionHeadLiveData.setSource(mRepository.setIntentionHead(RetrofitUtil.createJsonRequest(params)))
    }


}
