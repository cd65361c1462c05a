/*
 * Declares the Retrofit endpoints for meeting history, joining, room details, extra room data,
 * closing, removing members and host transfer. Each method returns LiveData of RequestResult, so
 * the Retrofit instance that creates this interface needs a LiveData call adapter. @Path values
 * are URL-encoded and substituted into the route: roomId "42" on joinRoomMeet gives
 * api/video/room/join/42.
 */
package com.garvefen.roommeet.call.service

import androidx.lifecycle.LiveData
import com.garvefen.common.network.model.RequestResult
import com.garvefen.roommeet.call.bean.MeetHistory
import com.garvefen.roommeet.call.bean.RoomHostToken
import com.garvefen.roommeet.call.bean.RoomMeetSource
import com.garvefen.roommeet.call.bean.VideoRoom
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface RoomMeetService {
    /**
     * 获取会议列表记录
     */
    @POST("api/video/room/brief/pageList")
    fun getMeetHistory(@Body body: RequestBody): LiveData<RequestResult<MeetHistory>>

    /**
     * 关闭或者退出房间
     */
    @GET("api/video/room/close/{roomId}")
    fun closeRoomMeet(@Path("roomId") roomId: String): LiveData<RequestResult<Any>>

    /**
     * 进入或者创建房间
     */
    @GET("api/video/room/join/{roomId}")
    fun joinRoomMeet(@Path("roomId") roomId: String): LiveData<RequestResult<VideoRoom>>

    /**
     * 获取房间详情
     */
    @GET("api/video/room/detail/{roomId}")
    fun joinRoomMeetDetail(@Path("roomId") roomId: String): LiveData<RequestResult<VideoRoom>>


    /**
     * 进入或者创建房间的后续数据
     */
    @GET("api/video/room/data/{roomId}")
    fun roomMeetOtherSource(@Path("roomId") roomId: String): LiveData<RequestResult<RoomMeetSource>>

    /**
     * 主持人踢出成员
     */
    @GET("api/video/room/close/{roomId}/{outUserId}")
    fun kickOutUser(@Path("roomId") roomId: String, @Path("outUserId") outUserId: String): LiveData<RequestResult<Any>>

    /**
     * 申请房主转移token
     */
    @GET("api/video/room/over/token/{roomId}")
    fun requestHostToken(@Path("roomId") roomId: String): LiveData<RequestResult<RoomHostToken>>

    /**
     * 房主转移
     */
    @POST("api/video/room/overToken/{roomId}/{overToken}")
    fun transferHost(@Path("roomId") roomId: String, @Path("overToken") overToken: String, @Body body: RequestBody): LiveData<RequestResult<Any>>
}
