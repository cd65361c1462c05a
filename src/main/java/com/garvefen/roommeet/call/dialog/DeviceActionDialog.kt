/*
 * Shows a centered popup for one member: avatar, name and role at the top, then rows for removing
 * the member, host settings, microphone and camera. The settings rows do no device work here.
 * Instead they post the current RoomMeetStream on LiveEventBus under DialogConstant keys. The
 * remove row calls MeetNetViewModel.kickOutUser with the room ID from RoomMeetViewModel. resetView
 * holds all the state-dependent display logic and replaces the stored stream, so it can be called
 * again on an open dialog to refresh the rows.
 */
package com.garvefen.roommeet.call.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.core.CenterPopupView
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.util.DensityUtil
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.bean.RoomMeetStream
import com.garvefen.roommeet.call.viewmodel.MeetNetViewModel
import com.garvefen.roommeet.call.viewmodel.RoomMeetViewModel

/**
 * 成员操作弹框
 */
class DeviceActionDialog(
    context: Context,
    var roomMeetViewModel: RoomMeetViewModel,
    var meetNetViewModel: MeetNetViewModel,
    var roomMeetStream: RoomMeetStream
) : CenterPopupView(context) {

    /**
     * 布局文件
     */
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_device_action
    }

    override fun onCreate() {
        super.onCreate()
        // The header fields are set only here and resetView does not touch them, so a refreshed
        // stream changes only the row states below.
        findViewById<QMUIRadiusImageView2>(R.id.imUser).load(roomMeetStream.member?.headPortrait)
        findViewById<TextView>(R.id.tvUserName).text = roomMeetStream.member?.userName // 用户名称
        findViewById<TextView>(R.id.tvUserRole).text = roomMeetStream.member?.roleName // 用户角色

        resetView(roomMeetStream)

        // 移除用户
        findViewById<ShapeTextView>(R.id.tvRemove).setOnClickListener {
            // Both member and userId must be non-null here or !! throws. The ID is sent as a
            // string, and then the dialog closes.
            meetNetViewModel.kickOutUser(roomMeetViewModel.roomID, roomMeetStream.member?.userId!!.toString())
            dismiss()
        }

        // 关闭弹框
        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        // 视频设置
        findViewById<LinearLayout>(R.id.llVideoSet).setOnClickListener {
            // Unlike the host row, the video and mic rows leave the dialog open after posting.
            LiveEventBus.get<RoomMeetStream>(DialogConstant.VideoDialogShow).post(roomMeetStream)
        }

        // 成员设置
        findViewById<LinearLayout>(R.id.llHostSet).setOnClickListener {
            LiveEventBus.get<RoomMeetStream>(DialogConstant.HostDialogShow).post(roomMeetStream)
            dismiss()
        }

        // 麦克风设置
        findViewById<LinearLayout>(R.id.llMicSet).setOnClickListener {
            LiveEventBus.get<RoomMeetStream>(DialogConstant.MicDialogShow).post(roomMeetStream)
        }
    }

    /**
     * 重新设置View
     */
    fun resetView(roomMeetStream: RoomMeetStream){
        // The listeners read this field when tapped, so after a refresh they post the new stream,
        // not the one given to the constructor.
        this.roomMeetStream = roomMeetStream
        LogUtils.d("获取到的更新数据为:${GsonUtils.toJson(roomMeetStream)}")
        // 成员设置
        if (roomMeetStream.member!!.userType == 3 || roomMeetStream.member!!.userType == 2){
            findViewById<LinearLayout>(R.id.llHostSet).gone()
        }else{
            findViewById<LinearLayout>(R.id.llHostSet).visible()
        }

        // 麦克风设置
        if (roomMeetStream.zegoDevice.mic == 0){
            findViewById<TextView>(R.id.tvMic).text = "关闭麦克风"
            findViewById<ImageView>(R.id.imMic).setImageResource(R.drawable.room_icon_mic_open)
        }else{
            findViewById<TextView>(R.id.tvMic).text = "开启麦克风"
            findViewById<ImageView>(R.id.imMic).setImageResource(R.drawable.room_icon_mic_close)
        }

        // 视频设置
        if (roomMeetStream.zegoDevice.cam == 0){
            findViewById<TextView>(R.id.tvVideo).text = "关闭摄像头"
            findViewById<ImageView>(R.id.imVideo).setImageResource(R.drawable.room_icon_camera_open)
        }else{
            findViewById<TextView>(R.id.tvVideo).text = "开启摄像头"
            findViewById<ImageView>(R.id.imVideo).setImageResource(R.drawable.room_icon_camera_close)
        }
    }





    /**
     * Popup窗口宽度
     */
    override fun getPopupWidth(): Int {
        // The width is the shorter screen side minus 64dp, so it stays the same in either
        // orientation. For example, 1080x2340 px at density 3 gives 1080 - 192 = 888 px.
        return ScreenUtils.getScreenWidth().coerceAtMost(ScreenUtils.getScreenHeight()) - DensityUtil.dip2px(context, 64f)
    }

}
