/*
 * Turns each message endpoint into a LiveData stream of Resource values for the view model. Every
 * method wraps one MessageService call in a new anonymous NetworkOnlyResource whose createCall
 * returns the service's LiveData, then hands back that resource's asLiveData. No state is shared
 * between calls apart from the single service proxy held in mService.
 */
package com.garvefen.healthdoctor.sysMsg.repositories

import androidx.lifecycle.LiveData

import com.garvefen.common.network.HttpClientManager
import com.garvefen.common.network.NetworkOnlyResource
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import com.garvefen.common.network.repositories.BaseCxRepository
import com.garvefen.healthdoctor.sysMsg.bean.InnerMessageListBean
import com.garvefen.healthdoctor.sysMsg.bean.MessageListBean
import com.garvefen.healthdoctor.sysMsg.bean.MessageStatisticBean
import com.garvefen.healthdoctor.sysMsg.service.MessageService

import okhttp3.RequestBody

class MessageRepository : BaseCxRepository(){

    /**
     * Built when the repository is constructed, and every method below calls through it.
     */
    var mService: MessageService = HttpClientManager.instance.createService(MessageService::class.java)

    /**
     * 获取消息统计
     */
     fun getMessageStatistic() :LiveData<Resource<MessageStatisticBean>>{

      // A fresh resource object is created on each invocation, so repeated calls never share a
      // returned LiveData.
      return object : NetworkOnlyResource<MessageStatisticBean, RequestResult<MessageStatisticBean>>() {
            override fun createCall(): LiveData<RequestResult<MessageStatisticBean>> = mService.getMessageStatistic()
        }.asLiveData()

    }

    /**
     * 获取消息列表
     */
    fun getMessageList(body: RequestBody) :LiveData<Resource<MessageListBean>>{
       // The request body is passed through unchanged; the view model builds it.
       return object : NetworkOnlyResource<MessageListBean, RequestResult<MessageListBean>>() {
            override fun createCall(): LiveData<RequestResult<MessageListBean>> = mService.getMessageList(body)
        }.asLiveData()
    }

    /**
     * 获取站内信消息列表
     */
    fun getInnerMessageList(body: RequestBody) :LiveData<Resource<InnerMessageListBean>>{
       return object : NetworkOnlyResource<InnerMessageListBean, RequestResult<InnerMessageListBean>>() {
            override fun createCall(): LiveData<RequestResult<InnerMessageListBean>> = mService.getInnerMessageList(body)
        }.asLiveData()
    }


    /**
     * 设置消息状态
     */
    fun setMessageState(id : Int) :LiveData<Resource<Any>>{
        // The payload is typed Any, so callers get success or failure but no typed body.
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> = mService.setMessageState(id)
        }.asLiveData()
    }





}
