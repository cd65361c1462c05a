/*
 * Sends and receives in-room control commands over the ZegoExpressEngine custom-command channel
 * for room roomID. Outgoing methods serialize a command object to JSON, wrap it in a ZegoMessage
 * with a type tag ("mic", "cam", "host", "reload" or "refuse") and send that JSON as the command
 * text, so the payload is JSON nested as a string inside JSON. dealCustomCommand reverses this on
 * the receiving side: it picks the command class by the same tag, then posts the result to a
 * LiveEventBus channel or shows a toast. The tags must therefore match on sender and receiver.
 */
package com.garvefen.roommeet.call.viewmodel

import android.graphics.Color
import android.view.Gravity
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.roommeet.call.bean.HostCommand
import com.garvefen.roommeet.call.bean.MicCommand
import com.garvefen.roommeet.call.bean.RefuseCommand
import com.garvefen.roommeet.call.bean.ReloadCommand
import com.garvefen.roommeet.call.bean.VideoCommand
import com.garvefen.roommeet.call.bean.ZegoMessage
import im.zego.zegoexpress.ZegoExpressEngine
import im.zego.zegoexpress.entity.ZegoUser

/**
 * 入会之后，对讨论组的人进行控制操作
 */
class CommandControl(var engine: ZegoExpressEngine, var roomID: String) {
    //主持人请求远端麦克风开关
    fun requestOpenMic(list: ArrayList<ZegoUser>, open: Boolean) {
        // open maps to 0 and close to 1, so requestOpenMic(users, false) sends a MicCommand built
        // with 1.
        val str = GsonUtils.toJson(MicCommand(if (open) 0 else 1))
        val message = ZegoMessage("mic", str)
        LogUtils.d("数据的字符串信息为:" + GsonUtils.toJson(message))
        // An empty target list is passed as null, the same value reloadMemberInfo uses to reach
        // all users in the room; the callback ignores the error code, so a failed send goes
        // unreported.
        engine?.sendCustomCommand(roomID, GsonUtils.toJson(message), if(list.size<=0) null else list) { errorCod -> }
    }

    //主持人请求远端摄像头开关
    fun requestOpenVideo(list: ArrayList<ZegoUser>, open: Boolean) {
        val str = GsonUtils.toJson(VideoCommand(if (open) 0 else 1))
        val message = ZegoMessage("cam", str)
        engine?.sendCustomCommand(roomID, GsonUtils.toJson(message), if(list.size<=0) null else list) { errorCod -> }
    }

    //房主权限转移
    fun switchHost(list: ArrayList<ZegoUser>, token: String) {
        // The token travels inside the HostCommand, and the receiving side gets it back through
        // the host_receive channel.
        val str = GsonUtils.toJson(HostCommand(0, token))
        val message = ZegoMessage("host", str)
        engine?.sendCustomCommand(roomID, GsonUtils.toJson(message), if(list.size<=0) null else list) { errorCod -> }
    }

    //通知房间内所有用户刷新数据
    fun reloadMemberInfo() {
        val str = GsonUtils.toJson(ReloadCommand(0))
        val message = ZegoMessage("reload", str)
        engine?.sendCustomCommand(roomID, GsonUtils.toJson(message), null) { errorCod -> }
    }

    /**
     * 处理远端用户（含主机）发送过来的自定义命令
     *
     * @param fromUser 发送命令的用户成员
     * @param command  接收到的命令
     */
    fun dealCustomCommand(fromUser: ZegoUser, command: String) {
        LogUtils.d("接收数据:" + GsonUtils.toJson(command))
        // Parsed with Gson directly, so a command that is not valid JSON throws here and no branch
        // runs.
        val message = Gson().fromJson<ZegoMessage>(
            command,
            object : TypeToken<ZegoMessage?>() {
            }.type
        )

        // Any other type falls through to the empty else branch and is dropped without notice.
        when (message.msgType) {
            "host" -> {
                val hostCommand = Gson().fromJson<HostCommand>(
                    message.extra,
                    object : TypeToken<HostCommand?>() {
                    }.type
                )
                hostCommand.let {
                    // The sender is not part of the JSON, so it is attached after parsing to let
                    // host_receive listeners tell who sent the command.
                    it.zegoUser = fromUser
                    LiveEventBus.get<Any>("host_receive").post(it)
                }

            }
            "mic" -> {
                val micCommand = Gson().fromJson<MicCommand>(
                    message.extra,
                    object : TypeToken<MicCommand>() {
                    }.type
                )
                micCommand.let {
                    it.zegoUser = fromUser
                    LiveEventBus.get<Any>("mic_receive").post(it)
                }
            }
            "cam" -> {
                val videoCommand = Gson().fromJson<VideoCommand>(
                    message.extra,
                    object : TypeToken<VideoCommand>() {
                    }.type
                )
                videoCommand.let {
                    it.zegoUser = fromUser
                    LiveEventBus.get<Any>("video_receive").post(it)
                }
            }
            "reload" -> {
                val reloadCommand = Gson().fromJson<ReloadCommand>(
                    message.extra,
                    object : TypeToken<ReloadCommand?>() {
                    }.type
                )
                // Unlike the host, mic and cam branches, this one posts the reload command to
                // sync_server without attaching the sender.
                LiveEventBus.get<Any>("sync_server").post(reloadCommand)
            }
            "refuse" -> {
                val refuseCommand = Gson().fromJson<RefuseCommand>(
                    message.extra,
                    object : TypeToken<RefuseCommand?>() {
                    }.type
                )
                refuseCommand.let {
                    // state 1 means the microphone request was refused and 2 the camera request;
                    // any other state shows nothing.
                    if (it.state == 1) {
                        ToastUtils.make().setGravity(Gravity.CENTER, 0, 20)
                            .setBgColor(Color.parseColor("#232323")).setTextColor(Color.WHITE)
                            .setDurationIsLong(true).show( fromUser.userName+ "拒绝了您的开启麦克风请求")
                    } else if (it.state == 2) {
                        ToastUtils.make().setGravity(Gravity.CENTER, 0, 20)
                            .setBgColor(Color.parseColor("#232323")).setTextColor(Color.WHITE)
                            .setDurationIsLong(true).show(fromUser.userName+ "拒绝了您的开启摄像头请求")
                    }
                }

            }
            else -> {

            }
        }

    }

    /**
     * 拒绝打开麦克风或者打开摄像头命令
     *
     * @param zegoUser 接收命令的用户成员
     * @param state    1：麦克风 2：摄像头
     */
    fun refuse(zegoUser: ZegoUser, state: Int) {
        // The single recipient is wrapped in a list, so this refusal goes only to that user and
        // not to the whole room.
        val users = ArrayList<ZegoUser>()
        users.add(zegoUser)
        val str = GsonUtils.toJson(RefuseCommand(state))
        val message = ZegoMessage("refuse", str)
        engine?.sendCustomCommand(roomID, GsonUtils.toJson(message), if(users.size<=0) null else users) { errorCod -> }
    }

}
