/*
 * Wraps each room-meeting endpoint of RoomMeetService in a LiveData of Resource for callers to
 * observe. Every method builds an anonymous NetworkOnlyResource whose createCall returns the
 * matching service call, then returns that object's asLiveData(). The repository keeps no state of
 * its own beyond the one service instance. Arguments are captured by the anonymous object and
 * passed unchanged to the service, which puts room IDs, user IDs and tokens into the request path
 * and sends RequestBody values as the body.
 */
package com.garvefen.roommeet.call.repositories

import androidx.lifecycle.LiveData
import com.blankj.utilcode.util.LogUtils
import com.garvefen.common.network.HttpClientManager
import com.garvefen.common.network.NetworkOnlyResource
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import com.garvefen.common.network.repositories.BaseCxRepository
import com.garvefen.roommeet.call.bean.MeetHistory
import com.garvefen.roommeet.call.bean.RoomHostToken
import com.garvefen.roommeet.call.bean.RoomMeetSource
import com.garvefen.roommeet.call.bean.VideoRoom
import com.garvefen.roommeet.call.service.RoomMeetService
import okhttp3.RequestBody

class RmServiceManagerRepository : BaseCxRepository() {
    /**
     * Created once per repository from HttpClientManager.instance, and every method below goes
     * through this one Retrofit proxy; because it is a var, another RoomMeetService can be
     * assigned in its place.
     */
    var rmService: RoomMeetService = HttpClientManager.instance.createService(RoomMeetService::class.java)
    /**
     * 获取会议记录
     */
    fun getMeetHistory(
        body: RequestBody
    ): LiveData<Resource<MeetHistory>> {
        return object : NetworkOnlyResource<MeetHistory, RequestResult<MeetHistory>>() {
            override fun createCall(): LiveData<RequestResult<MeetHistory>> {
                // The body is handed to the service without being read or altered here, so its
                // format is entirely up to the caller.
                return rmService.getMeetHistory(body)
            }
        }.asLiveData()
    }

    /**
     * 关闭房间
     */
    fun closeRoomMeet(roomId: String): LiveData<Resource<Any>> {
        // Typed as Any, so this endpoint declares no payload type and callers get the response
        // data untyped.
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                return rmService.closeRoomMeet(roomId)
            }
        }.asLiveData()
    }

    /**
     * 进入 | 创建 会议
     */
    fun joinRoomMeet(roomId: String): LiveData<Resource<VideoRoom>> {
        return object : NetworkOnlyResource<VideoRoom, RequestResult<VideoRoom>>() {
            override fun createCall(): LiveData<RequestResult<VideoRoom>> {
                return rmService.joinRoomMeet(roomId)
            }
        }.asLiveData()
    }

    /**
     * 加入 会议详情
     */
    fun joinRoomMeetDetail(roomId: String): LiveData<Resource<VideoRoom>> {
        return object : NetworkOnlyResource<VideoRoom, RequestResult<VideoRoom>>() {
            override fun createCall(): LiveData<RequestResult<VideoRoom>> {
                return rmService.joinRoomMeetDetail(roomId)
            }
        }.asLiveData()
    }

    /**
     * 获取其他资料
     */
    fun roomMeetOtherSource(roomId: String): LiveData<Resource<RoomMeetSource>> {
        return object : NetworkOnlyResource<RoomMeetSource, RequestResult<RoomMeetSource>>() {
            override fun createCall(): LiveData<RequestResult<RoomMeetSource>> {
                return rmService.roomMeetOtherSource(roomId)
            }
        }.asLiveData()
    }

    /**
     * 移除房间指定用户
     */
    fun kickOutUser(roomId: String,userId:String): LiveData<Resource<Any>> {
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                // Logged inside createCall, so the message with both IDs is written when the
                // request is created rather than when the LiveData object is built.
                LogUtils.d("调用移除房间操作roomId$roomId,用户id:$userId")
                return rmService.kickOutUser(roomId,userId)
            }
        }.asLiveData()
    }

    /**
     * 申请房主转移token
     */
    fun requestHostToken(roomId: String): LiveData<Resource<RoomHostToken>> {
        return object : NetworkOnlyResource<RoomHostToken, RequestResult<RoomHostToken>>() {
            override fun createCall(): LiveData<RequestResult<RoomHostToken>> {
                return rmService.requestHostToken(roomId)
            }
        }.asLiveData()
    }

    /**
     * 房主转移
     */
    fun transferHost(roomId: String, overToken: String, body: RequestBody): LiveData<Resource<Any>> {
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                // roomId and overToken both become path segments while body is sent as-is; for
                // roomId "r1" and token "t9" the path is api/video/room/overToken/r1/t9.
                return rmService.transferHost(roomId, overToken, body)
            }
        }.asLiveData()
    }

}
