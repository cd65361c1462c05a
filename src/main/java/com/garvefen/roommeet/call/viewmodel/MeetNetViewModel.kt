/*
 * Turns meeting actions into repository calls, and each call's result goes out through its own
 * SingleSourceLiveData via setSource. A shared member map is filled from the latest join or
 * join-detail result, keyed "roomId_userId". The fill methods read the LiveData's current value,
 * so they only take effect after that result has arrived.
 */
package com.garvefen.roommeet.call.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.RetrofitUtil
import com.garvefen.common.network.model.Resource
import com.garvefen.roommeet.call.bean.MeetHistory
import com.garvefen.roommeet.call.bean.Member
import com.garvefen.roommeet.call.bean.RoomHostToken
import com.garvefen.roommeet.call.bean.RoomMeetSource
import com.garvefen.roommeet.call.bean.VideoRoom
import com.garvefen.roommeet.call.repositories.RmServiceManagerRepository

class MeetNetViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Created lazily, on the first request that needs it.
     */
    private val mRepository: RmServiceManagerRepository  by lazy { RmServiceManagerRepository() }
    /**
     * 会议历史数据。
     * */
    val historyMeets: SingleSourceLiveData<Resource<MeetHistory>> = SingleSourceLiveData()

    /**
     * 关闭会议的数据源。
     * */
    val closeRoomLiveData = SingleSourceLiveData<Resource<Any>>()

    /**
     * 加入会议的数据源。
    * */
    val joinRoomMeetLiveData = SingleSourceLiveData<Resource<VideoRoom>>()

    /**
     * 加入会议详情的数据源。
     * */
    val joinRoomMeetDetailLiveData = SingleSourceLiveData<Resource<VideoRoom>>()

    /**
     * 房间其他资源的数据源。
     * */
    val roomMeetOtherSourceLiveData = SingleSourceLiveData<Resource<RoomMeetSource>>()

    /**
     * 踢人的数据源。
     * */
    val kickOutLiveData = SingleSourceLiveData<Resource<Any>>()

    /**
     * 加入会议后成员的Map。Key: roomId_userId
     * */
    val mapJoinRoomMeet = HashMap<String, Member>()

    /**
     * 主持权限转让数据源。
     * */
    val transferHostLiveData = SingleSourceLiveData<Resource<Any>>()

    /**
     * Carries the result of requestHostToken.
     */
    val hostTokenLiveData = SingleSourceLiveData<Resource<RoomHostToken>>()

    /**
     * 获取会议历史列表，state 为 -1 时不按状态筛选。
     * */
    fun getMeetHistory(page: Int, size: Int, userId: Long, userType: Int, state: Int = -1) {
        // The request body is built as a map and turned into a JSON request; state is included
        // only when it differs from -1, so state = 2 adds "state": 2 and the default adds nothing.
        val map = HashMap<String, Any>()
        map["page"] = page
        map["size"] = size
        map["userId"] = userId
        map["userType"] = userType
        if (state != -1) {
            map["state"] = state
        }
        historyMeets.setSource(
            mRepository.getMeetHistory(RetrofitUtil.createJsonRequest(map))
        )
    }

    fun closeMeet(roomId: String) {
        closeRoomLiveData.setSource(
            mRepository.closeRoomMeet(roomId)
        )
    }

    fun joinRoomMeet(roomId: String) {
        joinRoomMeetLiveData.setSource(
            mRepository.joinRoomMeet(roomId)
        )
    }

    fun joinRoomMeetDetail(roomId: String) {
        joinRoomMeetDetailLiveData.setSource(
            mRepository.joinRoomMeetDetail(roomId)
        )
    }

    fun roomMeetOtherSource(roomId: String) {
        roomMeetOtherSourceLiveData.setSource(
            mRepository.roomMeetOtherSource(roomId)
        )
    }

    fun kickOutUser(roomId: String, userId: String) {
        kickOutLiveData.setSource(
            mRepository.kickOutUser(roomId, userId)
        )
    }

    /**
     * 获取最新的HostToken
     * */
    fun requestHostToken(roomId: String) {
        hostTokenLiveData.setSource(
            mRepository.requestHostToken(roomId)
        )
    }

    /**
     * 请求转移主持人的权限。
     * */
    fun transferHost(roomId: String, overToken: String) {
        // The body map stays empty; roomId and overToken are passed to the repository as separate
        // arguments.
        val map = HashMap<String, Any>()
        transferHostLiveData.setSource(
            mRepository.transferHost(roomId, overToken, RetrofitUtil.createJsonRequest(map))
        )
    }

    /**
     * streamId is used directly as the map key, so it only matches when it has the "roomId_userId"
     * form written by the fill methods.
     */
    fun getMemberInfo(streamId: String, roomId: String): Member? {
        return mapJoinRoomMeet[streamId]
    }

    fun memberListToMap(roomId: String) {
        // Nothing changes when there is no result or no member list yet; existing entries stay,
        // and a repeated user overwrites its entry, e.g. roomId "r1" and userId 7 give key "r1_7".
        val data = joinRoomMeetLiveData.value?.data?.members
        data?.forEach {
            mapJoinRoomMeet["${roomId}_${it.userId}"] = it
        }
    }

    fun restMeetListToMap(roomId: String) {
        // The map is cleared only when a detail result exists; if that result has no members, the
        // map is left empty.
        if (null !=  joinRoomMeetDetailLiveData.value) {
            mapJoinRoomMeet.clear()
        }
        val data = joinRoomMeetDetailLiveData.value?.data?.members
        data?.forEach {
            mapJoinRoomMeet["${roomId}_${it.userId}"] = it
        }
    }

}
