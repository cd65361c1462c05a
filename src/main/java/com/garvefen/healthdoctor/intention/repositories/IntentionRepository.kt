/*
 * Bridges the intention view model and the Retrofit service. Each public method passes its
 * ready-made body or id, unchanged, to the IntentionOrderService method of the same name. It wraps
 * that call in an anonymous NetworkOnlyResource and returns the resource's asLiveData() result.
 * Nothing is built or checked here, so callers own the content of every body.
 */
package com.garvefen.healthdoctor.intention.repositories

import androidx.lifecycle.LiveData

import com.garvefen.common.network.HttpClientManager
import com.garvefen.common.network.NetworkOnlyResource
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import com.garvefen.common.network.repositories.BaseCxRepository
import com.garvefen.healthdoctor.intention.bean.IntentionDetailBean
import com.garvefen.healthdoctor.intention.bean.IntentionOrderBean
import com.garvefen.healthdoctor.intention.bean.MultiQueryDoctorBean
import com.garvefen.healthdoctor.intention.bean.MultiQueryMemberBean
import com.garvefen.healthdoctor.intention.bean.ShareHistoryBean
import com.garvefen.healthdoctor.intention.service.IntentionOrderService

import okhttp3.RequestBody

class IntentionRepository : BaseCxRepository() {
    /**
     * Created once per repository through HttpClientManager. Every createCall below reads this
     * field, and because it is a public var, assigning another service changes which service
     * resources created afterwards call.
     */
    var mService: IntentionOrderService = HttpClientManager.instance.createService(IntentionOrderService::class.java)

    /**
     * Every method here follows the same pattern. The resource's type parameters pair the payload
     * type with RequestResult of that payload, matching the service's return type, and the caller
     * receives Resource of the payload instead of the raw RequestResult.
     */
    fun getIntentionOrderList(body: RequestBody): LiveData<Resource<IntentionOrderBean>> = object : NetworkOnlyResource<IntentionOrderBean, RequestResult<IntentionOrderBean>>() {
        override fun createCall(): LiveData<RequestResult<IntentionOrderBean>> = mService.getIntentionOrderList(body)
    }.asLiveData()


    fun getVipMemberByMultiQuery(body: RequestBody): LiveData<Resource<MultiQueryMemberBean>> = object : NetworkOnlyResource<MultiQueryMemberBean, RequestResult<MultiQueryMemberBean>>() {
        override fun createCall(): LiveData<RequestResult<MultiQueryMemberBean>> = mService.getVipMemberByMultiQuery(body)
    }.asLiveData()


    /**
     * This is the only method that takes an id instead of a body, and the service puts that id
     * into the request path.
     */
    fun getIntentionDetail(id: Int): LiveData<Resource<IntentionDetailBean>> = object : NetworkOnlyResource<IntentionDetailBean, RequestResult<IntentionDetailBean>>() {
        override fun createCall(): LiveData<RequestResult<IntentionDetailBean>> = mService.getIntentionDetail(id)
    }.asLiveData()


    fun postShareInfo(body: RequestBody): LiveData<Resource<String>> = object : NetworkOnlyResource<String, RequestResult<String>>() {
        override fun createCall(): LiveData<RequestResult<String>> = mService.postShareInfo(body)
    }.asLiveData()

    fun queryDoctor(body: RequestBody): LiveData<Resource<MultiQueryDoctorBean>> = object : NetworkOnlyResource<MultiQueryDoctorBean, RequestResult<MultiQueryDoctorBean>>() {
        override fun createCall(): LiveData<RequestResult<MultiQueryDoctorBean>> = mService.queryDoctor(body)
    }.asLiveData()

    fun getShareListByState(body: RequestBody): LiveData<Resource<ShareHistoryBean>> = object : NetworkOnlyResource<ShareHistoryBean, RequestResult<ShareHistoryBean>>() {
        override fun createCall(): LiveData<RequestResult<ShareHistoryBean>> = mService.getShareListByState(body)
    }.asLiveData()

    /**
     * Here and in setIntentionHead the payload type is Any, so neither call has a response bean.
     */
    fun postIntentionToWorkOrder(body: RequestBody): LiveData<Resource<Any>> = object : NetworkOnlyResource<Any, RequestResult<Any>>() {
        override fun createCall(): LiveData<RequestResult<Any>> = mService.postIntentionToWorkOrder(body)
    }.asLiveData()

    fun setIntentionHead(body: RequestBody): LiveData<Resource<Any>> = object : NetworkOnlyResource<Any, RequestResult<Any>>() {
        override fun createCall(): LiveData<RequestResult<Any>> = mService.setIntentionHead(body)
    }.asLiveData()


}
