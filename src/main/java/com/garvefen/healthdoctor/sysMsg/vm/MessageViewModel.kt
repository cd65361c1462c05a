/*
 * Exposes the message screens' data to the UI through four SingleSourceLiveData fields, one per
 * request kind. Each request method builds any body it needs, asks the lazily created repository
 * for a new LiveData and sets it as the matching field's source. Because the fields are vals,
 * observers can attach once and keep watching the same object across repeated requests.
 */
package com.garvefen.healthdoctor.sysMsg.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.RetrofitUtil
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.sysMsg.bean.InnerMessageListBean
import com.garvefen.healthdoctor.sysMsg.bean.MessageListBean
import com.garvefen.healthdoctor.sysMsg.bean.MessageStatisticBean
import com.garvefen.healthdoctor.sysMsg.repositories.MessageRepository

class MessageViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created on first use, so the repository and its service proxy are not built until a request
     * method runs.
     */
    private val mRepository by lazy {
        MessageRepository()
    }

    //获取消息统计
    val messageStatisticLiveData = SingleSourceLiveData<Resource<MessageStatisticBean>>()

    //消息列表
    val messageListLiveData = SingleSourceLiveData<Resource<MessageListBean>>()

    //站内信消息列表
    val innerMessageListLiveData = SingleSourceLiveData<Resource<InnerMessageListBean>>()

    //消息状态设置
    val messageStateLiveData = SingleSourceLiveData<Resource<Any>>()




    /**
     * 获取消息统计
     */
    fun getMessageStatistic() {
        messageStatisticLiveData.setSource(mRepository.getMessageStatistic())
    }

    /**
     * 获取消息列表
     */
    fun getMessageList(page : Int,pageSize :Int,queryType :Int){
        // The map becomes the request body through RetrofitUtil.createJsonRequest; for page 1,
        // pageSize 20, queryType 0 it holds those three entries, in no fixed order since HashMap
        // is unordered.
        val body = RetrofitUtil.createJsonRequest(HashMap<String, Any>().apply {
            this["page"] = page
            this["pageSize"] = pageSize
            this["queryType"] = queryType
        })

        messageListLiveData.setSource(mRepository.getMessageList(body))
    }

    /**
     * 获取站内信消息列表
     */
    fun getInnerMessageList(page : Int,pageSize :Int){
        // Same body as the message list, without queryType.
        val body = RetrofitUtil.createJsonRequest(HashMap<String, Any>().apply {
            this["page"] = page
            this["pageSize"] = pageSize
        })

        // Results arrive on innerMessageListLiveData, separate from the message list field.
        innerMessageListLiveData.setSource(mRepository.getInnerMessageList(body))
    }



    /**
     * 设置消息状态
     */
    fun setMessageState(id : Int){
        // The id travels in the URL path, so no body is built here.
        messageStateLiveData.setSource(mRepository.setMessageState(id))
    }

}
