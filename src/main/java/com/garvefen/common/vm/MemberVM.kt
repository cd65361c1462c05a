/*
 * Wraps a set of server calls, each posting to one endpoint and publishing the data field of the
 * HttpResult reply through its own StateLiveData, so a screen observes one holder per request. The
 * one paged call, load, fetches chat summaries for the current page and group_id and hands them to
 * processData from PageListVM.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.CardGetData
import com.garvefen.common.bean.CardInfo
import com.garvefen.common.bean.ConsumerInfo
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import com.garvefen.common.bean.ServiceItem
import com.garvefen.common.bean.TagInfo
import com.garvefen.common.bean.User
import com.garvefen.common.im.bean.ChatMsg

import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers

class MemberVM : PageListVM<ChatMsg>() {
    val memberData = StateLiveData<ConsumerInfo>()
    /**
     * Sent with every chat summary page request in load; the caller sets it to the group whose
     * summaries should be listed.
     */
    var group_id=""

    fun getMemberInfo(member_id: String){
        // The reply's data becomes the value of the block; if await yields no result or the reply
        // carries no data, the block returns null.
        memberData.launchAndSmartPost {
            "team/member-info".http().params("member_id" to member_id)
                .post<HttpResult<ConsumerInfo>>().await()?.data
        }
    }

    override fun load() {
        // Runs in viewModelScope, so the request is cancelled when this view model is cleared.
        // page and group_id are read when the request is built, so group_id must be set before
        // calling.
        viewModelScope.launch(Dispatchers.Default) {
            val result = "chat/summary-list".http().params("page" to page, "group_id" to group_id)
                .post<HttpResult<ListWrapper<ChatMsg>>>().await()
            // result?.data is null when the request produced no reply, and processData receives
            // that null as it is.
            processData(result?.data)
        }
    }

    val tagsData = StateLiveData<ArrayList<TagInfo>>()

    fun getTagsData_2() = tagsData.launchAndSmartPost {
        "fangan/tag".http().post<HttpResult<ArrayList<TagInfo>>>().await()?.data
    }

    val cardData = StateLiveData<ArrayList<CardInfo>>()

    /**
     * Unlike the other fetches, this sends a JSON body through postJson rather than form
     * parameters.
     */
    fun getCardData_2() = cardData.launchAndSmartPost {
        "card/list".http().postJson<HttpResult<ArrayList<CardInfo>>>("").await()?.data
    }

    val customerItemData = StateLiveData<ArrayList<ServiceItem>>()

    fun getCustomerItem(customerId: String) = customerItemData.launchAndSmartPost {
        "customer/item".http().params("customer_id" to customerId)
            .post<HttpResult<ArrayList<ServiceItem>>>().await()?.data
    }

    // 获取聊天信息
    val friendData = StateLiveData<User>()
    /**
     * Returns whatever launchAndSmartPost returns, so callers may use that value as well as
     * observing friendData.
     */
    fun getChatUserInfo(friend_id: String) = friendData.launchAndSmartPost {
        "user/friend-info".http().params("friend_id" to friend_id)
            .post<HttpResult<User>>().await()?.data
    }


    // 获取联系人详情
    val getData = StateLiveData<User>()
    fun getContractGet(friend_id: String) = getData.launchAndSmartPost {
        "user/friend-detail".http().params("friend_id" to friend_id)
            .post<HttpResult<User>>().await()?.data
    }

    // 修改联系人备注
    val remarkData = StateLiveData<String>()
    /**
     * All three values go as form parameters, with show_type kept as a string; the reply's data
     * string goes to remarkData.
     */
    fun getContractRemark(id: String, remarks: String,show_type:String) = remarkData.launchAndSmartPost {
        "user/remarks".http().params("id" to id, "remarks" to remarks, "show_type" to show_type)
            .post<HttpResult<String>>().await()?.data
    }

    // 将用户拉入黑名单
    val blockData = StateLiveData<String>()
    /**
     * Block and unblock use separate holders, so an observer of blockData never sees an unblock
     * result.
     */
    fun getContractBlock(friend_id: String) = blockData.launchAndSmartPost {
        "user/black-user".http().params("friend_id" to friend_id)
            .post<HttpResult<String>>().await()?.data
    }

    // 移除黑名单
    val unblockData = StateLiveData<String>()
    fun getContractUnBlock(friend_id: String) = unblockData.launchAndSmartPost {
        "user/un-black-user".http().params("friend_id" to friend_id)
            .post<HttpResult<String>>().await()?.data
    }

    // 获取建卡数据
    val cardGetData = StateLiveData<CardGetData>()
    /**
     * Takes no parameters; the returned CardGetData, or null, goes to cardGetData.
     */
    fun getCardGet()= cardGetData.launchAndSmartPost {
        "card/get".http().post<HttpResult<CardGetData>>().await()?.data
    }

}
