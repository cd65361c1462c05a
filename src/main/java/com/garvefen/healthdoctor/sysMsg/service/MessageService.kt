/*
 * Declares the Retrofit endpoints for business message logs: statistics by GET, paged message and
 * mail lists by POST with a body supplied by the caller, and marking one message read by POST with
 * its id in the path. Every method returns LiveData of RequestResult, which Retrofit can only
 * produce when a LiveData call adapter is registered on the instance that creates this service.
 */
package com.garvefen.healthdoctor.sysMsg.service

import androidx.lifecycle.LiveData

import com.garvefen.common.network.model.RequestResult
import com.garvefen.healthdoctor.sysMsg.bean.InnerMessageListBean
import com.garvefen.healthdoctor.sysMsg.bean.MessageListBean
import com.garvefen.healthdoctor.sysMsg.bean.MessageStatisticBean

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Implemented at runtime by Retrofit and obtained by MessageRepository through
 * HttpClientManager.createService.
 */
interface MessageService {

    //获取消息统计
    @GET("new/api/businessMessageLog/statistics")
    fun getMessageStatistic(): LiveData<RequestResult<MessageStatisticBean>>

    //获取消息列表
    @POST("new/api/businessMessageLog/pageList")
    fun getMessageList(@Body body: RequestBody): LiveData<RequestResult<MessageListBean>>


    //获取站内信消息列表
    @POST("new/api/businessMessageLog/mail/pageList ")
    fun getInnerMessageList(@Body body: RequestBody): LiveData<RequestResult<InnerMessageListBean>>





    //设置消息状态
    @POST("new/api/businessMessageLog/read/{id}")
    fun setMessageState(@Path("id") id: Int): LiveData<RequestResult<Any>>



}
