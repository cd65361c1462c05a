/*
 * Declares the Retrofit endpoints behind IntentionRepository. Seven POST calls send a caller-built
 * RequestBody as the raw request body, and one GET puts an integer id into the URL path. The paths
 * have no leading slash, so Retrofit resolves them against the base URL of the Retrofit instance
 * and keeps any path segment that the base URL ends with.
 */
package com.garvefen.healthdoctor.intention.service

import androidx.lifecycle.LiveData

import com.garvefen.common.network.model.RequestResult
import com.garvefen.healthdoctor.intention.bean.IntentionDetailBean
import com.garvefen.healthdoctor.intention.bean.IntentionOrderBean
import com.garvefen.healthdoctor.intention.bean.MultiQueryDoctorBean
import com.garvefen.healthdoctor.intention.bean.MultiQueryMemberBean
import com.garvefen.healthdoctor.intention.bean.ShareHistoryBean

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Every method returns LiveData of RequestResult instead of a Call, which Retrofit only accepts if
 * the instance creating this interface has a call adapter factory for LiveData. Body parameters
 * are sent as given, so their media type comes from whoever builds them.
 */
interface IntentionOrderService {
    /**
     * 分页查询专家意向列表
     */
    @POST("new/api/intention/doctor/pageList")
    fun getIntentionOrderList(@Body body: RequestBody): LiveData<RequestResult<IntentionOrderBean>>

    /**
     * VIP客户多条件模糊查询
     */
    @POST("new/api/customer/multiFuzzyQuery")
    fun getVipMemberByMultiQuery(@Body body: RequestBody): LiveData<RequestResult<MultiQueryMemberBean>>

    /**
     * 获取专家意向详情
     */
    @GET("new/api/intention/doctor/{id}")
    fun getIntentionDetail(@Path("id") id: Int): LiveData<RequestResult<IntentionDetailBean>>

    /**
     * 新增需求分享记录
     */
    @POST("new/api/intention/share")
    fun postShareInfo(@Body body: RequestBody): LiveData<RequestResult<String>>

    /**
     * 模糊查询专家列表
     */
    @POST("new/api/doctor/search")
    fun queryDoctor(@Body body: RequestBody): LiveData<RequestResult<MultiQueryDoctorBean>>

    /**
     * 查询分享记录列表
     */
    @POST("new/api/intention/doctor/sharePageList")
    fun getShareListByState(@Body body: RequestBody): LiveData<RequestResult<ShareHistoryBean>>

    /**
     * 意向转工单
     */
    @POST("new/api/workOrder/intention/transfer")
    fun postIntentionToWorkOrder(@Body body: RequestBody): LiveData<RequestResult<Any>>

    /**
     * 设置意向负责专家
     */
    @POST("new/api/intention/setHead")
    fun setIntentionHead(@Body body: RequestBody): LiveData<RequestResult<Any>>


}
