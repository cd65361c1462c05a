/*
 * Runs one video meeting room on the Zego Express engine. It creates the engine, logs into the
 * room, publishes the local camera and mic stream, and keeps joinStreams, the ordered list of
 * streams on screen, in step with room callbacks. roomID and setIntentValue must be set before
 * create, which runs createEngine, setEventHandler, loginRoom and startPublish in that order, and
 * close tears it all down at most once. The first entry of joinStreams is drawn on previewCanvas,
 * as local preview or as a played remote stream, and each entry's tag is its index minus one.
 * Device states (cam, mic, share) travel between peers as JSON stream extra info and reach the UI
 * through the LiveData fields.
 */
package com.garvefen.roommeet.call.viewmodel

import android.app.Application
import android.content.Intent
import android.view.Surface

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garvefen.common.vm.AppVm
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.bean.BottomAction
import com.garvefen.roommeet.call.bean.Member
import com.garvefen.roommeet.call.bean.RoomMeetStream
import com.garvefen.roommeet.call.bean.RoomOutBean
import com.garvefen.roommeet.call.bean.VideoRoom
import com.garvefen.roommeet.call.bean.ZegoDevice

import im.zego.zegoexpress.ZegoExpressEngine
import im.zego.zegoexpress.callback.IZegoApiCalledEventHandler
import im.zego.zegoexpress.callback.IZegoEventHandler
import im.zego.zegoexpress.constants.ZegoOrientation
import im.zego.zegoexpress.constants.ZegoPlayerState
import im.zego.zegoexpress.constants.ZegoPublishChannel
import im.zego.zegoexpress.constants.ZegoPublisherState
import im.zego.zegoexpress.constants.ZegoRemoteDeviceState
import im.zego.zegoexpress.constants.ZegoRoomStateChangedReason
import im.zego.zegoexpress.constants.ZegoScenario
import im.zego.zegoexpress.constants.ZegoStreamQualityLevel
import im.zego.zegoexpress.constants.ZegoTrafficControlMinVideoBitrateMode
import im.zego.zegoexpress.constants.ZegoTrafficControlProperty
import im.zego.zegoexpress.constants.ZegoUpdateType
import im.zego.zegoexpress.constants.ZegoVideoCodecID
import im.zego.zegoexpress.constants.ZegoVideoSourceType
import im.zego.zegoexpress.constants.ZegoVideoStreamType
import im.zego.zegoexpress.constants.ZegoViewMode
import im.zego.zegoexpress.entity.ZegoCanvas
import im.zego.zegoexpress.entity.ZegoEngineProfile
import im.zego.zegoexpress.entity.ZegoPlayStreamQuality
import im.zego.zegoexpress.entity.ZegoPublisherConfig
import im.zego.zegoexpress.entity.ZegoRoomConfig
import im.zego.zegoexpress.entity.ZegoSoundLevelConfig
import im.zego.zegoexpress.entity.ZegoSoundLevelInfo
import im.zego.zegoexpress.entity.ZegoStream
import im.zego.zegoexpress.entity.ZegoUser
import im.zego.zegoexpress.entity.ZegoVideoConfig

import org.json.JSONObject

class RoomMeetViewModel(application: Application) : AndroidViewModel(application) {

    var service: Intent? = null
    /**
     * Room login token copied from VideoRoom in setIntentValue and handed to ZegoRoomConfig in
     * loginRoom.
     */
    var token: String = ""
    /**
     * Local stream ID in the form roomID_userId. deleteUserFromRoom rebuilds the same format from
     * user IDs to match leaving users to their streams.
     */
    var publishStreamID: String = ""
    var engine: ZegoExpressEngine? = null
    /**
     * One video config reused for every resolution change; configChange writes sizes into it and
     * pushes the whole object to the engine.
     */
    var config = ZegoVideoConfig()
    /**
     * True means muted, and the app starts muted. micStateLiveData carries this flag unchanged, so
     * true there means the mic is off.
     */
    var muteMicrophone = true
    /**
     * Starts true; switchOutAudio flips it and routes audio to or away from the speaker.
     */
    var speakerEnable = true
    private var frontCamera = true//默认前置摄像头
    /**
     * Built in createEngine with the engine and roomID; custom IM commands from other users are
     * passed to it.
     */
    lateinit var commandControl: CommandControl
    /**
     * Set by startScreenCapture and closeScreenCapture, and also reset by the API-called callback;
     * switchVideo and close read it to decide whether to touch preview or capture.
     */
    var isShareScreen = false
    private var hasClose = false
    /**
     * A value of 2 sends new streams through setInnerJoinStream; any other value lets the doctor
     * check pick the routine.
     */
    var roomType = 0
    /**
     * Describes the local user's stream; loginRoom fills it with all device states disabled.
     */
    lateinit var localZegoStream: ZegoStream
    lateinit var meetNetViewModel: MeetNetViewModel
    /**
     * One shared object that setSignleStreamLive overwrites and re-posts, so every value of
     * roomMeetStreamLiveData is this same reference.
     */
    val roomMeetStream = RoomMeetStream("", 0, null, ZegoDevice(0, 0))
    /**
     * The big view: whichever stream is first in joinStreams is drawn here, by startPreview for
     * the local stream or by startPlayingStream for a remote one.
     */
    lateinit var previewCanvas: ZegoCanvas
    //设备屏幕旋转方向
    var displayRotation = -1
    /**
     * When true, member-side streams are appended even for top members, so the big canvas keeps
     * its current stream.
     */
    var joinRecyclerViewTouch = false
    /**
     * Counts consecutive empty speaking-text callbacks for the clearing delay in
     * onRemoteSoundLevelInfoUpdate.
     */
    var soundCallBackCount = 0
    /**
     * Camera starts off; startPublish applies it and switchVideo toggles it.
     */
    var cameraEnable = false

    /**
     * The member whose userId equals the room owner's; it supplies the login user and the stream
     * ID, and resetListMember refreshes it.
     */
    var localHost:Member ?= null

    /**
     * loginRoom dereferences localHost and uses token, so setIntentValue must have run first. The
     * engine has to exist before the handler and the login. loginRoom adds the local entry to
     * joinStreams before startPublish starts preview and publishing.
     */
    fun create(previewCanvas: ZegoCanvas, dispalyrotation: Int, meetNetViewModel: MeetNetViewModel) {
        this.meetNetViewModel = meetNetViewModel
        this.previewCanvas = previewCanvas
        this.previewCanvas.viewMode = ZegoViewMode.ASPECT_FIT
        displayRotation = dispalyrotation
        createEngine(dispalyrotation)
        setEventHandler()
        loginRoom()
        startPublish()
    }

    /**
     * publishStreamID is built from roomID as it stands at call time, so roomID must be assigned
     * before this. If several members match the owner, the last one wins; if none matches and
     * localHost is still null, the !! throws.
     */
    fun setIntentValue(joinRoomMeetBean: VideoRoom){
        token = joinRoomMeetBean.roomToken!!
        joinRoomMeetBean.members!!.forEach {
            if(it.userId == joinRoomMeetBean.owner.userId){
                localHost = it
            }
        }
        publishStreamID = roomID + "_" + localHost!!.userId
        roomType = joinRoomMeetBean.roomType
        LogUtils.d("推流的数据id为:"+publishStreamID)
    }

    /**
     * Camera defaults are 540x960 portrait. initCaptureWithEncode raises them to 1080x1920 for
     * screen share, and configChange swaps width and height for landscape rotations.
     */
    var captureWidth = 540
    var captureHeight = 960
    var encodeWidth = 540
    var encodeHeight = 960

    /**
     * Index 0 is the big canvas, and each entry's tag is its index minus one, so entries at 0, 1,
     * 2 carry tags -1, 0, 1. joinStreamLiveData is only ever given this same list object.
     */
    val joinStreams: MutableList<RoomMeetStream> = ArrayList()
    val joinStreamLiveData = MutableLiveData<List<RoomMeetStream>>()
    val roomMeetStreamLiveData = MutableLiveData<RoomMeetStream>()
    val shareScreenLiveData = MutableLiveData<Boolean>()
    val loginStatusLiveData = MutableLiveData<String>()
    val soundMemberLiveData = MutableLiveData<String>()
    val videoStateLiveData = MutableLiveData<Boolean>()
    val micStateLiveData = MutableLiveData<Boolean>()

    var roomID: String = ""
    /**
     * The third values, 0 to 7, are distinct across these two lists and moreItem.
     */
    val hideActions: List<BottomAction> = mutableListOf(
        BottomAction("翻转", R.drawable.room_icon_camera, 5),
        BottomAction("横竖屏", R.drawable.room_icon_orient, 6),
        BottomAction("成员管理", R.drawable.icon_room_member, 7)
    )
    val bottomViewActions: MutableList<BottomAction> = mutableListOf(
        BottomAction("取消静音", R.drawable.room_icon_mic_close, 0),
        BottomAction("开启视频", R.drawable.room_icon_camera_close, 1),
        BottomAction("会议资料", R.drawable.room_icon_infor, 2),
        BottomAction("屏幕共享", R.drawable.room_icon_open_capture, 3)
    )
    // 更多
    var moreItem: BottomAction = BottomAction("更多", R.drawable.room_icon_more, 4)


    /**
     * Camera sizes are set first so that configChange pushes them. The codec is set before
     * configChange because setVideoConfig sends the whole config. H264_DUAL_STREAM publishes
     * layered video, which the BIG requests in the play calls select from. CommandControl captures
     * roomID here, so roomID must already be set.
     */
    private fun createEngine(dispalyRotation: Int) {
        initCaptureWithEncode(false)
        val profile = ZegoEngineProfile()
        // The app ID is a placeholder until the real one is filled in; till then 0 (the stand-in engine takes any).
        profile.appID = "YOUR_ZEGO_APP_ID".toLongOrNull() ?: 0L
        profile.scenario = ZegoScenario.DEFAULT // set the scenario
        profile.application = getApplication<Application>()
        engine = ZegoExpressEngine.createEngine(profile, null)

        config.codecID = ZegoVideoCodecID.H264_DUAL_STREAM
        configChange(dispalyRotation)
        engine?.setVideoSource(ZegoVideoSourceType.ZEGO_VIDEO_SOURCE_CAMERA, ZegoPublishChannel.MAIN)

        engine?.enableTrafficControl(true, ZegoTrafficControlProperty.ADAPTIVE_FPS.value())
        // getEngine() returns the engine created just above; this sets the bitrate floor for the
        // adaptive traffic control enabled on the previous line.
        ZegoExpressEngine.getEngine().setMinVideoBitrateForTrafficControl(200, ZegoTrafficControlMinVideoBitrateMode.ULTRA_LOW_FPS)

        commandControl = CommandControl(engine!!, roomID)
    }

    private fun setEventHandler() {
        engine?.setEventHandler(object : IZegoEventHandler() {
            // Each added stream's extra info is parsed into ZegoDevice and its member is looked
            // up. An exception on one stream skips only that stream. The list is emitted once,
            // after the loop. Doctors put top members first regardless of joinRecyclerViewTouch.
            override fun onRoomStreamUpdate(roomID: String?, updateType: ZegoUpdateType, streamList: ArrayList<ZegoStream>, extendedData: JSONObject?) {
                super.onRoomStreamUpdate(roomID, updateType, streamList, extendedData)
                if (updateType == ZegoUpdateType.ADD) { //新用户进入房间
                    streamList.forEachIndexed { index, zegoStream ->
                        try {
                            val zegoDevice = GsonUtils.fromJson(zegoStream.extraInfo, ZegoDevice::class.java)
                            val member = meetNetViewModel.getMemberInfo(zegoStream.streamID, roomID!!)
                            if (roomType==2){
                                setInnerJoinStream(member,zegoStream,zegoDevice)
                            }else if (AppVm.isDoctor()) {
                                setDoctorClientJoinStream(member, zegoStream, zegoDevice)
                            } else {
                                setMemberClientJoinStream(member, zegoStream, zegoDevice)

                            }
                        } catch (e: Exception) {
                        }
                    }
                    joinStreamLiveData.value = joinStreams
                } else if (updateType == ZegoUpdateType.DELETE) { //用户离开房间
                    deleteUserFromRoom(streamList, null)
                }
            }

            // isUserStatusNotify in loginRoom enables these events. Leaving users are removed
            // through their rebuilt roomID_userID stream ID, so removal works by user as well as
            // by stream.
            override fun onRoomUserUpdate(roomID: String?, updateType: ZegoUpdateType, userList: ArrayList<ZegoUser>) {
                super.onRoomUserUpdate(roomID, updateType, userList)
                if (updateType === ZegoUpdateType.ADD) {
                    userList.forEach {
                        it.userID + "进入了房间"
                    }
                } else if (updateType === ZegoUpdateType.DELETE) {
                    userList.forEach {
                        it.userID + "退出了房间"
                    }
                    deleteUserFromRoom(null, userList)
                }
            }

            override fun onRoomStateChanged(roomID: String, reason: ZegoRoomStateChangedReason, errorCode: Int, jsonObject: JSONObject) {
                super.onRoomStateChanged(roomID, reason, errorCode, jsonObject)
                when (reason) {
                    // 被踢出房间或者其它异常情况
                    ZegoRoomStateChangedReason.KICK_OUT -> {
                        // custom_kickout_message is read as a JSON string and parsed leniently
                        // into RoomOutBean. If it is missing or malformed, bean stays null and the
                        // error code picks one of two fixed texts; any other code leaves the text
                        // empty. The result goes to loginStatusLiveData, the channel that login
                        // failures also use.
                        var bean: RoomOutBean? = null
                        try {
                            val kickoutMessage = jsonObject.getString("custom_kickout_message")
                            val mGson = GsonBuilder().setLenient()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                .create()
                            val type = object : TypeToken<RoomOutBean>() {}.type
                            bean = mGson.fromJson<RoomOutBean>(kickoutMessage, type)
                        } catch (e: Exception) {
                        }
                        var text = ""
                        if (bean != null) {
                            text = bean.msg
                        } else {
                            when (errorCode) {
                                1002050 -> text = "您的账号已于其他设备登录"
                                1002055 -> text = "会议已结束"
                            }
                        }
                        loginStatusLiveData.value = text
                    }
                    else -> {
                    }
                }
            }

            override fun onPublisherStateUpdate(streamID: String, state: ZegoPublisherState, errorCode: Int, extendedData: JSONObject) {
                super.onPublisherStateUpdate(streamID, state, errorCode, extendedData)
                when (state) {
                    ZegoPublisherState.NO_PUBLISH -> {}
                    ZegoPublisherState.PUBLISHING -> {}
                    ZegoPublisherState.PUBLISH_REQUESTING -> {}
                }
            }

            override fun onPlayerStateUpdate(streamID: String, state: ZegoPlayerState, errorCode: Int, extendedData: JSONObject) {
                super.onPlayerStateUpdate(streamID, state, errorCode, extendedData)
                when (state) {
                    ZegoPlayerState.NO_PLAY -> {}
                    ZegoPlayerState.PLAYING -> {}
                    ZegoPlayerState.PLAY_REQUESTING -> {}
                }
            }

            override fun onNetworkQuality(userID: String, localQuality: ZegoStreamQualityLevel, remoteQuality: ZegoStreamQualityLevel) {
                super.onNetworkQuality(userID, localQuality, remoteQuality)
            }


            override fun onRemoteCameraStateUpdate(streamID: String, state: ZegoRemoteDeviceState) {
                super.onRemoteCameraStateUpdate(streamID, state)
            }

            // Runs once per monitor interval, which startPublish sets to 1000 ms. A stream counts
            // as speaking when vad is 1 and its level exceeds 10. Names are joined with 、 and the
            // trailing separator is dropped, so speakers A and B give A、B等正在讲话. speakCount also
            // counts speakers without a name, so the 等 form can follow a single name. roomID here
            // is the ViewModel field.
            override fun onRemoteSoundLevelInfoUpdate(soundLevelInfos: HashMap<String, ZegoSoundLevelInfo>) {
                super.onRemoteSoundLevelInfoUpdate(soundLevelInfos)
                val sb = StringBuffer("")
                var speakCount = 0
                soundLevelInfos.forEach {
                    val streamID = it.key
                    val zegoSoundLevelInfo = it.value
                    if (zegoSoundLevelInfo.vad == 1 && zegoSoundLevelInfo.soundLevel > 10) {
                        LogUtils.d("-正常讲话----" + zegoSoundLevelInfo.soundLevel + "----------")
                        speakCount++
                        val member = meetNetViewModel.getMemberInfo(streamID, roomID)
                        val userName = member?.userName
                        if (!userName.isNullOrEmpty()) {
                            sb.append(userName + "、")
                        }
                    }
                }
                if (sb.isNotEmpty()) {
                    sb.deleteCharAt(sb.length - 1)
                    if (speakCount > 1) {
                        sb.append("等正在讲话")
                    } else {
                        sb.append("正在讲话")
                    }
                }
                //过滤动效处理
                if (soundMemberLiveData.value.isNullOrEmpty()){
                    soundMemberLiveData.value = sb.toString()
                }else if(sb.isEmpty()){
                    if (soundCallBackCount >= 2) {
                        soundCallBackCount = 0
                        soundMemberLiveData.value = sb.toString()
                    }else{
                        soundCallBackCount++
                    }
                }else{
                    soundCallBackCount=0
                    soundMemberLiveData.value = sb.toString()
                }
            }


            override fun onRemoteMicStateUpdate(streamID: String, state: ZegoRemoteDeviceState) {
                super.onRemoteMicStateUpdate(streamID, state)
            }

            override fun onPlayerQualityUpdate(streamID: String?, quality: ZegoPlayStreamQuality?) {
                super.onPlayerQualityUpdate(streamID, quality)
            }


            override fun onCapturedSoundLevelInfoUpdate(soundLevelInfo: ZegoSoundLevelInfo) {
                super.onCapturedSoundLevelInfoUpdate(soundLevelInfo)
            }


            // Only streams already in joinStreams are touched, and only when cam, mic or share
            // differs, so repeated identical extra info emits nothing. The entry's device is
            // replaced in place and posted with tag i - 1.
            override fun onRoomStreamExtraInfoUpdate(roomID: String?, streamList: ArrayList<ZegoStream>) {
                super.onRoomStreamExtraInfoUpdate(roomID, streamList)
                //初始化数据 和 后期更新数据设备状态
                streamList.forEachIndexed { _, zegoStream ->
                    try {
                        val zegoDevice = GsonUtils.fromJson(zegoStream.extraInfo, ZegoDevice::class.java)
                        joinStreams.forEachIndexed { i, roomMeetStream ->
                            if (zegoStream.streamID == roomMeetStream.streamID) {
                                if (roomMeetStream.zegoDevice.cam != zegoDevice.cam || roomMeetStream.zegoDevice.mic != zegoDevice.mic || roomMeetStream.zegoDevice.share != zegoDevice.share) { //更新设备数据
                                    roomMeetStream.zegoDevice = zegoDevice
                                    setSignleStreamLive(zegoStream.streamID, i - 1, meetNetViewModel.getMemberInfo(zegoStream.streamID, roomID!!), zegoDevice)
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            // Commands from other users in the room are delegated to commandControl.
            override fun onIMRecvCustomCommand(roomID: String, fromUser: ZegoUser, command: String) {
                super.onIMRecvCustomCommand(roomID, fromUser, command)
                commandControl.dealCustomCommand(fromUser, command)
            }

        })

        // Static callback for engine API calls. Only a startScreenCapture result with error code
        // 1020000 is acted on: it clears the share flag and tells the UI. close clears this
        // callback with null.
        ZegoExpressEngine.setApiCalledCallback(object : IZegoApiCalledEventHandler() {
            override fun onApiCalledResult(errorCode: Int, funcName: String, info: String) {
                super.onApiCalledResult(errorCode, funcName, info)
                if (funcName == "startScreenCapture" && errorCode == 1020000) { //取消分享数据
                    isShareScreen = false
                    shareScreenLiveData.value = isShareScreen

                }

            }
        })
    }

    //用户退出了房间
    private fun deleteUserFromRoom(streamList: ArrayList<ZegoStream>?, zegoUserList: ArrayList<ZegoUser>?) { //用户离开房间
        // The old first ID is saved so that a change of the big-canvas stream can be detected
        // after removal. Entries match by stream ID or by roomID_userID, and each removed stream
        // is stopped. If index 0 changed, the new first entry is shown on previewCanvas, as local
        // preview when it is the own stream or else played as BIG. Nothing is emitted when no
        // entry matched.
        val oldFirstStreamID = joinStreams[0].streamID
        val iterator = joinStreams.iterator()
        val removeList = ArrayList<String>()
        while (iterator.hasNext()) {
            val next = iterator.next()
            streamList?.forEach {
                if (next.streamID == it.streamID) {
                    removeList.add(it.streamID)
                    iterator.remove()
                }
            }
            zegoUserList?.forEach {
                val streamID = roomID+"_"+it.userID
                if (next.streamID == streamID){
                    removeList.add(streamID)
                    iterator.remove()
                }
            }

        }
        if (removeList.size > 0) {
            removeList.forEach {
                engine?.stopPlayingStream(it)
            }
            if (oldFirstStreamID != joinStreams[0].streamID) {//如果去除之后移除第一个元素 则需要重新开始play
                if (joinStreams[0].streamID == publishStreamID) {
                    this.engine?.startPreview(previewCanvas)
                } else {
                    engine?.setPlayStreamVideoType(joinStreams[0].streamID, ZegoVideoStreamType.BIG)
                    engine?.startPlayingStream(joinStreams[0].streamID, previewCanvas)
                }
            }
            joinStreamLiveData.value = joinStreams
        }
    }

    /**
     * A top member is inserted at index 0 and all tags are renumbered. A new top stream in front
     * of [local, X] gives tags -1, 0, 1, and the newcomer takes over previewCanvas.
     */
    private fun setMemberClientJoinStream(
        member: Member?,
        zegoStream: ZegoStream,
        zegoDevice: ZegoDevice
    ) { //成员端 流 添加管理
        if (joinRecyclerViewTouch) {
            joinStreams.add(RoomMeetStream(zegoStream.streamID, joinStreams.size - 1, member, zegoDevice))
        } else {
            //设置最新到达的流放到第一个
            if (member?.top==true){
                joinStreams.add(0, RoomMeetStream(zegoStream.streamID, -1, member, zegoDevice))
                joinStreams.forEachIndexed { index, roomMeetStream -> roomMeetStream.tag = index - 1 }

                if (joinStreams[0].streamID == publishStreamID) {
                    this.engine?.startPreview(previewCanvas)
                } else {
                    engine?.setPlayStreamVideoType(joinStreams[0].streamID, ZegoVideoStreamType.BIG)
                    engine?.startPlayingStream(joinStreams[0].streamID, previewCanvas)
                }
            }else{
                // The tag is the list size before the add, minus one.
                joinStreams.add(RoomMeetStream(zegoStream.streamID, joinStreams.size - 1, member, zegoDevice))
            }

        }
    }


    /**
     * Same ordering as the member routine, except that joinRecyclerViewTouch is not checked, so
     * top members always go first here.
     */
    private fun setDoctorClientJoinStream(member: Member?, zegoStream: ZegoStream, zegoDevice: ZegoDevice) { //医生端流添加管理
        if (member?.top==true) {
            //设置最新到达的流放到第一个
            joinStreams.add(0, RoomMeetStream(streamID = zegoStream.streamID, tag = -1, member, zegoDevice))
            joinStreams.forEachIndexed { index, roomMeetStream -> roomMeetStream.tag = index - 1 }
            if (joinStreams[0].streamID == publishStreamID) {
                this.engine?.startPreview(previewCanvas)
            } else {
                engine?.setPlayStreamVideoType(joinStreams[0].streamID, ZegoVideoStreamType.BIG)
                engine?.startPlayingStream(joinStreams[0].streamID, previewCanvas)
            }
        } else {
            //普通医生端添加用户法则不变
            joinStreams.add(RoomMeetStream(streamID = zegoStream.streamID, tag = joinStreams.size - 1, member, zegoDevice))
        }
    }

    /**
     * Inner rooms (roomType 2) follow the member rules, including the joinRecyclerViewTouch check.
     */
    private fun setInnerJoinStream(member: Member?, zegoStream: ZegoStream, zegoDevice: ZegoDevice) {
        setMemberClientJoinStream(member, zegoStream, zegoDevice)
    }

    /**
     * Applies the starting flags (camera off and mic muted by default) before preview and
     * publishing, so the engine starts in the states loginRoom announced. Voice-activity
     * monitoring every 1000 ms feeds onRemoteSoundLevelInfoUpdate. Both device-state LiveData get
     * their first values here.
     */
    private fun startPublish() {
        engine?.enableCamera(cameraEnable)
        engine?.muteMicrophone(muteMicrophone)
        engine?.startPreview(previewCanvas)
        val config = ZegoPublisherConfig()
        config.roomID = roomID
        engine?.startPublishingStream(publishStreamID, config , ZegoPublishChannel.MAIN)
        //开启声浪回调
        val zegoSoundLevelConfig = ZegoSoundLevelConfig()
        zegoSoundLevelConfig.enableVAD = true
        zegoSoundLevelConfig.millisecond = 1000
        engine?.startSoundLevelMonitor(zegoSoundLevelConfig)
        LogUtils.e("检测到的音频输出是否是静音" + engine?.isSpeakerMuted())
        videoStateLiveData.value = cameraEnable
        micStateLiveData.value = muteMicrophone

    }

    /**
     * The login user ID is localHost's userId as text, the same ID that forms publishStreamID. A
     * non-zero login result posts a failure text. The local entry is appended with tag -1,
     * expecting index 0. Its disabled states are sent as stream extra info, which peers parse into
     * ZegoDevice.
     */
    private fun loginRoom() {
        val user = ZegoUser(localHost!!.userId.toString(), localHost!!.userName)
        val config = ZegoRoomConfig()
        config.token = token
        config.isUserStatusNotify = true
        engine?.loginRoom(roomID, user, config) { errorCode, _ ->
            if (errorCode != 0) { //登录失败
                loginStatusLiveData.value = "登录失败"
            }
        }
        localZegoStream = ZegoStream()
        localZegoStream.user = user
        localZegoStream.extraInfo = GsonUtils.toJson(ZegoDevice(ZegoRemoteDeviceState.DISABLE.value(), ZegoRemoteDeviceState.DISABLE.value(), ZegoRemoteDeviceState.DISABLE.value()))
        localZegoStream.streamID = publishStreamID
        val member = meetNetViewModel.getMemberInfo(localZegoStream.streamID, roomID)
        joinStreams.add(RoomMeetStream(localZegoStream.streamID, -1, member, ZegoDevice(ZegoRemoteDeviceState.DISABLE.value(), ZegoRemoteDeviceState.DISABLE.value())))
        joinStreamLiveData.value = joinStreams
        engine?.setStreamExtraInfo(localZegoStream.extraInfo) { errorCode -> LogUtils.d("错误码为:$errorCode") }
    }

    /**
     * Switches the main channel to screen capture, raises the sizes to 1080x1920 (swapped in
     * landscape) and reapplies the rotation before capture starts. The local entry's share state
     * becomes OPEN, is sent as extra info and is posted. isShareScreen is set, but
     * shareScreenLiveData is not emitted here.
     */
    fun startScreenCapture() {
        this.engine?.setVideoSource(ZegoVideoSourceType.ZEGO_VIDEO_SOURCE_SCREEN_CAPTURE, ZegoPublishChannel.MAIN)
        initCaptureWithEncode(true)
        configChange(displayRotation)
        this.engine?.startScreenCapture()
        joinStreams.forEachIndexed { index, stream ->
            if (stream.streamID == publishStreamID) {
                this.engine?.enableCamera(true)
                //屏幕分享后设备状态发生变化
                stream.zegoDevice.share = ZegoRemoteDeviceState.OPEN.value()
                LogUtils.d("流额外信息为:" + GsonUtils.toJson(stream))
                engine?.setStreamExtraInfo(GsonUtils.toJson(stream.zegoDevice)) { errorCode -> LogUtils.d("错误码为:$errorCode") }
                setSignleStreamLive(stream.streamID, index - 1, stream.member, stream.zegoDevice)
            }
        }
        isShareScreen = true


    }

    /**
     * Reverses startScreenCapture. Capture stops before the source returns to the camera, and the
     * sizes go back to 540x960. The camera returns to the user's cameraEnable choice instead of
     * the forced on used while sharing.
     */
    fun closeScreenCapture() {
        this.engine?.stopScreenCapture()
        this.engine?.setVideoSource(ZegoVideoSourceType.ZEGO_VIDEO_SOURCE_CAMERA, ZegoPublishChannel.MAIN)
        initCaptureWithEncode(false)
        configChange(displayRotation)
        joinStreams.forEachIndexed { index, stream ->
            if (stream.streamID == publishStreamID) {
                //屏幕分享后设备状态发生变化
                stream.zegoDevice.share = ZegoRemoteDeviceState.DISABLE.value()
                engine?.enableCamera(cameraEnable)
                engine?.setStreamExtraInfo(GsonUtils.toJson(stream.zegoDevice)) { errorCode -> LogUtils.d("错误码为:$errorCode") }

                setSignleStreamLive(stream.streamID, index - 1, stream.member, stream.zegoDevice)
            }
        }

        isShareScreen = false
    }

    /**
     * At ROTATION_90, camera sizes 540x960 give capture and encode sizes of 960x540 and
     * ORIENTATION_90; ROTATION_0 and ROTATION_180 keep 540x960. A value that is none of the four,
     * such as the initial -1, sets ORIENTATION_0 and leaves the resolution in config as it was.
     */
    fun configChange(displayRotation: Int) {
        this.displayRotation = displayRotation
        var orientation = ZegoOrientation.ORIENTATION_0
        when (displayRotation) {
            Surface.ROTATION_0 -> {
                orientation = ZegoOrientation.ORIENTATION_0
                config.setCaptureResolution(captureWidth, captureHeight)
                config.setEncodeResolution(encodeWidth, encodeHeight)

            }
            Surface.ROTATION_90 -> {
                orientation = ZegoOrientation.ORIENTATION_90
                //屏幕两边横向左右长宽度填充
                config.setCaptureResolution(captureHeight, captureWidth)
                config.setEncodeResolution(encodeHeight, encodeWidth)
            }
            Surface.ROTATION_180 -> {
                orientation = ZegoOrientation.ORIENTATION_180
                config.setCaptureResolution(captureWidth, captureHeight)
                config.setEncodeResolution(encodeWidth, encodeHeight)
            }
            Surface.ROTATION_270 -> {
                orientation = ZegoOrientation.ORIENTATION_270
                //屏幕两边横向左右长宽度填充
                config.setCaptureResolution(captureHeight, captureWidth)
                config.setEncodeResolution(encodeHeight, encodeWidth)
            }
        }
        engine?.setAppOrientation(orientation)
        engine?.setVideoConfig(config)
    }

    //切换摄像头
    fun switchCamera() {
        // Facing is tracked only in this flag, which starts as front.
        frontCamera = !frontCamera
        engine?.useFrontCamera(frontCamera)
    }

    //音频主要状态扬声器、麦克风
    fun switchAudio() {//开启或关闭麦克风
        // Flips the mute flag, writes the matching mic state into the local entry, sends the whole
        // device as extra info and posts a fresh ZegoDevice copy. micStateLiveData receives the
        // mute flag, so true means muted.
        muteMicrophone = !muteMicrophone
        engine?.muteMicrophone(muteMicrophone)
        val micState = if (muteMicrophone) {
            ZegoRemoteDeviceState.DISABLE.value()
        } else {
            ZegoRemoteDeviceState.OPEN.value()
        }
        joinStreams.forEachIndexed { index, zegoStream ->
            if (zegoStream.streamID == publishStreamID) {
                joinStreams[index].zegoDevice.mic = micState
                engine?.setStreamExtraInfo(GsonUtils.toJson(joinStreams[index].zegoDevice)) { errorCode -> LogUtils.d("错误码为:$errorCode") }
                setSignleStreamLive(zegoStream.streamID, index - 1,meetNetViewModel.getMemberInfo(zegoStream.streamID, roomID!!), ZegoDevice(zegoStream.zegoDevice.cam, micState, zegoStream.zegoDevice.share))
            }
        }
        micStateLiveData.value = muteMicrophone
    }

    //切换第1位的 画布实例
    fun switchCanvas(item: RoomMeetStream): RoomMeetStream {
        val oldFirst = joinStreams[0]
        if (item.streamID.equals(publishStreamID)) { //开启预览
            this.engine?.startPreview(previewCanvas)
        } else {
            engine?.setPlayStreamVideoType(item.streamID, ZegoVideoStreamType.BIG)
            engine?.startPlayingStream(item.streamID, previewCanvas)
        }
        joinStreams.forEachIndexed { index, zegoStream ->
            if (item.streamID == zegoStream.streamID) { //当前切换的流
                joinStreams[index] = oldFirst
            }
        }
        joinStreams[0] = item
        setSignleStreamLive(joinStreams[0].streamID, -1, joinStreams[0].member, joinStreams[0].zegoDevice)
        return oldFirst
    }


    /**
     * tag follows the index-minus-one rule, where -1 marks the big canvas.
     */
    private fun setSignleStreamLive(streamId: String, tag: Int, member: Member?, zegoDevice: ZegoDevice
    ) { //这里直接赋值给roomMeetStream(内存地址不变)这样也同样具有粘性事件的效果
        roomMeetStream.streamID = streamId
        roomMeetStream.tag = tag
        roomMeetStream.member = member
        roomMeetStream.zegoDevice = zegoDevice
        roomMeetStreamLiveData.value = roomMeetStream
    }

    //关闭引擎
    fun close() {
        // hasClose makes repeat calls return at once, so teardown runs at most once.
        if (hasClose) return
        hasClose = true
        LogUtils.d("---------关闭引擎-------")

        // Publishing and preview stop and the room is left before the engine is destroyed. The
        // static API callback is cleared so that it no longer updates this ViewModel's state.
        engine?.stopPublishingStream()
        engine?.stopPreview()
        engine?.logoutRoom(roomID)
        if (isShareScreen) {
            engine?.stopScreenCapture()
        }
        ZegoExpressEngine.setApiCalledCallback(null)
        engine?.stopSoundLevelMonitor()
        ZegoExpressEngine.destroyEngine {
            LogUtils.d("----destroyEngine-----关闭引擎-------")
        }
    }

    //视频开启关闭
    fun switchVideo() {
        // Preview restarts only when the local stream holds the big canvas and no screen share is
        // running. Turning the camera off stops preview unless sharing. The cam state is stored
        // and sent like the mic state in switchAudio. videoStateLiveData carries cameraEnable, so
        // true means on.
        cameraEnable = !cameraEnable
        engine?.enableCamera(cameraEnable)
        if (cameraEnable) { //开户预览
            if (joinStreams[0].streamID == publishStreamID && !isShareScreen) {
                engine?.startPreview(previewCanvas)
            }
        } else {

            if (!isShareScreen) {

                engine?.stopPreview()
            }
        }
        val camState = if (cameraEnable) {
            ZegoRemoteDeviceState.OPEN.value()
        } else {
            ZegoRemoteDeviceState.DISABLE.value()
        }
        joinStreams.forEachIndexed { index, zegoStream ->
            if (zegoStream.streamID == publishStreamID) {
                joinStreams[index].zegoDevice.cam = camState
                engine?.setStreamExtraInfo(GsonUtils.toJson(joinStreams[index].zegoDevice)) { errorCode -> LogUtils.d("错误码为:$errorCode") }
                setSignleStreamLive(zegoStream.streamID, index - 1, meetNetViewModel.getMemberInfo(zegoStream.streamID, roomID!!), ZegoDevice(camState, zegoStream.zegoDevice.mic, zegoStream.zegoDevice.share))
            }
        }
        videoStateLiveData.value = cameraEnable
    }

    //扬声器开启关闭
    fun switchOutAudio() {
        // Logs the current route before toggling; engine!! throws if this is called before
        // createEngine.
        LogUtils.e("当前的audioType:" + engine?.audioRouteType)
        speakerEnable = !speakerEnable
        LogUtils.e("扬声器可用状态" + speakerEnable)
        engine!!.setAudioRouteToSpeaker(speakerEnable)
    }

    //初始化视频分辨率 图像采样、编码
    private fun initCaptureWithEncode(isShareScreen: Boolean) {
        // Encode size always equals capture size. The new values reach the engine only when
        // configChange runs afterwards.
        if (isShareScreen) {
            captureWidth = 1080
            captureHeight = 1920
        } else {
            captureWidth = 540
            captureHeight = 960
        }
        encodeWidth = captureWidth
        encodeHeight = captureHeight

    }

    /**
     * Reloads the member map, then reads each entry's member again. An entry is replaced and
     * posted only when the userId matches and userType or isHost changed; a null or different
     * member leaves the entry as it is. localHost is replaced whenever the looked-up member has
     * its userId.
     */
    fun resetListMember() { //重置从本地拿到的用户数据
        meetNetViewModel.restMeetListToMap(roomID!!)
        joinStreams.forEachIndexed { index, roomMeetStream ->
            val member = meetNetViewModel.getMemberInfo(roomMeetStream.streamID, roomID!!)
            LogUtils.d("获取新的用户信息为" + GsonUtils.toJson(member))
            if (roomMeetStream.member?.userId == member?.userId && (roomMeetStream.member?.userType != member?.userType || roomMeetStream.member?.isHost != member?.isHost)) {
                roomMeetStream.member = member
                setSignleStreamLive(roomMeetStream.streamID, index - 1, roomMeetStream.member, roomMeetStream.zegoDevice)
            }
            if (member?.userId==localHost?.userId){
                localHost = member
            }
        }
    }

}
