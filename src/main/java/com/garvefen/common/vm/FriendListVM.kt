/*
 * Fetches the contact list from the "contract/list" endpoint, parses the JSON with a lenient Gson
 * into User objects, and gives each user an uppercase pinyin first letter of their display name.
 * The singleton view model exposes three StateLiveData holders. getAllMembers fills memberList
 * without sorting, getFilterMembers_2 fills filterMembers sorted by that letter, and init only
 * resets the unread count to zero.
 */
package com.garvefen.common.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User
import com.garvefen.common.global.PinyinUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object FriendListVM : ViewModel() {
    val unreadData = StateLiveData<Int>()
    val memberList = StateLiveData<ArrayList<User>>()
    val filterMembers = StateLiveData<ArrayList<User>>()

    fun init(owner: LifecycleOwner) {
        unreadData.value = 0
    }

    fun getAllMembers() {
        memberList.launchAndSmartPost {
            val wrapper = http("contract/list")
            val response = wrapper.post<String>().await()
            // A null response or a null data field falls back to an empty list, so observers get
            // an empty list instead of null.
            val data: ArrayList<User> =
                    response?.let {
                        GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create().fromJson<HttpResult<ArrayList<User>>?>(it, object : TypeToken<HttpResult<ArrayList<User>>>() {}.type)
                    }?.data ?: ArrayList()
            data.forEach { user ->
                user?.getFriendDisplayName()?.let {
                    // A user whose display name is null keeps whatever index_letter it already
                    // had.
                    user.index_letter = PinyinUtils.getPinyinFirstLetter(it)?.toUpperCase()
                }
            }
            // The list is the block's result, which launchAndSmartPost receives for memberList.
            data
        }
    }

    fun getFilterMembers_2() {
        GlobalScope.launch {
            val wrapper = http("contract/list")
            val response = wrapper.post<String>().await()
            val getUserByNetData = (
                    response?.let {
                        GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create().fromJson<HttpResult<ArrayList<User>>?>(it, object : TypeToken<HttpResult<ArrayList<User>>>() {}.type)
                    }?.data
                    ) ?: ArrayList<User>()
            getUserByNetData.forEach { fUser ->
                fUser.getFriendDisplayName()?.let {
                    fUser.index_letter = PinyinUtils.getPinyinFirstLetter(it).toUpperCase()
                }
            }
            if (getUserByNetData.size > 1) {
                // compareBy uses natural ordering with nulls first, so letters B, null, A sort to
                // null, A, B.
                getUserByNetData.sortWith(compareBy { it.index_letter })
            }
            // The value is posted rather than set, because GlobalScope.launch runs this block on a
            // background dispatcher.
            filterMembers.postValueAndSuccess(getUserByNetData)
        }
    }
}
