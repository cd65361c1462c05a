/*
 * Turns room events and network results into popups and toasts for a meeting screen, and passes
 * the user's choices on to the two view models. setEventInit subscribes to LiveEventBus keys and
 * to hostTokenLiveData for the owner's lifecycle; the show and update methods are called directly
 * to open or refresh the member, file and device dialogs. The class keeps the current dialog
 * instances in fields so that later calls can check whether one is showing and then rebuild,
 * refresh or skip it. Host handover takes two steps: a confirmation fills hostList, and a later
 * token result reads it.
 */
package com.garvefen.roommeet.call.control

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.garvefen.common.network.Status
import com.garvefen.roommeet.call.bean.HostCommand
import com.garvefen.roommeet.call.bean.Member
import com.garvefen.roommeet.call.bean.MicCommand
import com.garvefen.roommeet.call.bean.RoomMeetSource
import com.garvefen.roommeet.call.bean.RoomMeetStream
import com.garvefen.roommeet.call.bean.VideoCommand
import com.garvefen.roommeet.call.dialog.CloseRoomDialog
import com.garvefen.roommeet.call.dialog.ConfirmDialog
import com.garvefen.roommeet.call.dialog.DeviceActionDialog
import com.garvefen.roommeet.call.dialog.FileManagerDialog
import com.garvefen.roommeet.call.dialog.MemberManagerDialog
import com.garvefen.roommeet.call.dialog.NoticeDialog
import com.garvefen.roommeet.call.dialog.RoomExitDialog
import com.garvefen.roommeet.call.viewmodel.MeetNetViewModel
import com.garvefen.roommeet.call.viewmodel.RoomMeetViewModel

import im.zego.zegoexpress.entity.ZegoUser

class DialogManagerCenter(
    var mContext: Context,
    var roomMeetViewModel: RoomMeetViewModel,
    var meetNetViewModel: MeetNetViewModel
) {
    /**
     * Each dialog field holds the most recently created instance, which may already be dismissed,
     * so callers check isShow() before acting on it.
     */
    var memberDialog: MemberManagerDialog? = null
    var fileManagerDialog: FileManagerDialog? = null
    var deviceActionDialog: DeviceActionDialog? = null
    /**
     * Written by the host_dialog_show observer and read by the hostTokenLiveData observer.
     * switchHost therefore receives whichever member was chosen last before the token arrived.
     */
    private val hostList = ArrayList<ZegoUser>()
    /**
     * Kept so that a second request from the host while this prompt is still on screen does not
     * stack another copy of it.
     */
    var receiverMicDialog: ConfirmDialog? = null
    var receiverVideoDialog: ConfirmDialog? = null
    /**
     * Created on the first tip and then reused, so every tip shares one gravity and colour setup.
     */
    var toastUtils: ToastUtils? = null

    /**
     * Call this once the owner exists. Every observer here is bound to owner, so events stop being
     * delivered when its lifecycle ends.
     */
    fun setEventInit(owner: LifecycleOwner) {
        LiveEventBus.get("device_dialog_show", RoomMeetStream::class.java).observe(owner, Observer {
            showDeviceActionDialog(it)
        })
        // The payload is either a Boolean for a whole-room action that needs confirmation first,
        // or a RoomMeetStream for one member's stream, which is acted on at once. Any other type
        // fails the cast below.
        LiveEventBus.get<Any>("video_dialog_show").observe(owner, Observer {
            if (it is Boolean) {
                if (it) {
                    val confirmDialog =
                        ConfirmDialog(mContext, "全员视频开启确认", "确定开启所有成员的摄像头吗？", "取消", "确认")
                    confirmDialog.setListener({
                        // An empty user list is passed here, while the single-stream branch below
                        // passes one user. The empty list is how the whole-room case is told
                        // apart.
                        roomMeetViewModel.commandControl.requestOpenVideo(
                            ArrayList(),
                            it
                        )
                    })
                    XPopup.Builder(mContext).asCustom(confirmDialog).show()
                } else {
                    val confirmDialog =
                        ConfirmDialog(mContext, "全员视频关闭确认", "开启后会中所有成员摄像头均关闭", "取消", "确认")
                    confirmDialog.setListener({
                        roomMeetViewModel.commandControl.requestOpenVideo(
                            ArrayList(),
                            it
                        )
                    })
                    XPopup.Builder(mContext).asCustom(confirmDialog).show()
                }
            } else {
                // The command goes out without a prompt. The member must be non-null or the !!
                // throws, and the flag comes from cam != 0, so cam 0 sends false and cam 1 sends
                // true.
                it as RoomMeetStream
                roomMeetViewModel.commandControl.requestOpenVideo(
                    java.util.ArrayList<ZegoUser>().also { user ->
                        user.add(
                            ZegoUser(
                                it.member!!.userId.toString(),
                                it.member!!.userName
                            )
                        )
                    },
                    it.zegoDevice.cam != 0
                )
            }
        })
        // Follows the same Boolean-or-stream split as video_dialog_show, but calls requestOpenMic
        // and reads zegoDevice.mic.
        LiveEventBus.get<Any>("mic_dialog_show").observe(owner, Observer {
            if (it is Boolean) {
                if (it == true) {
                    val confirmDialog =
                        ConfirmDialog(mContext, "全员解除静音确认", "确定开启所有成员的麦克风吗？", "取消", "确认")
                    confirmDialog.setListener({
                        roomMeetViewModel.commandControl.requestOpenMic(
                            ArrayList(),
                            it
                        )
                    })
                    XPopup.Builder(mContext).asCustom(confirmDialog).show()
                } else {
                    val confirmDialog =
                        ConfirmDialog(mContext, "全员静音确认", "开启后会中所有成员全体静音", "取消", "确认")
                    confirmDialog.setListener({
                        roomMeetViewModel.commandControl.requestOpenMic(
                            ArrayList(),
                            it
                        )
                    })
                    XPopup.Builder(mContext).asCustom(confirmDialog).show()
                }
            } else {
                it as RoomMeetStream
                roomMeetViewModel.commandControl.requestOpenMic(
                    java.util.ArrayList<ZegoUser>().also { user ->
                        user.add(
                            ZegoUser(
                                it.member!!.userId.toString(),
                                it.member!!.userName
                            )
                        )
                    },
                    it.zegoDevice.mic != 0
                )
            }
        })
        LiveEventBus.get<Any>("host_dialog_show").observe(owner, Observer {
            it as RoomMeetStream
            // The list is cleared first so that it holds exactly the one member named in this
            // confirmation when the token result comes back.
            hostList.clear()
            hostList.add(ZegoUser(it.member!!.userId.toString(), it.member!!.userName))
            val confirmDialog =
                ConfirmDialog(
                    mContext, "设置主持人", "确定将" + it.member!!.userName + "设置成主持人?", "取消", "确定"
                )
            confirmDialog.setListener({
                // Only the token is requested here. The actual switchHost call happens in the
                // hostTokenLiveData observer further down, once the request succeeds.
                meetNetViewModel.requestHostToken(roomMeetViewModel.roomID)
            })
            XPopup.Builder(mContext).asCustom(confirmDialog).show()
        })

        // State 0: the host asks to unmute; any other state: the host turns the microphone off
        LiveEventBus.get("mic_receive", MicCommand::class.java).observe(owner, Observer {
            if (it.state == 0) {
                // An unmute request is ignored when the local microphone is already unmuted, so
                // nothing is shown that would have no effect.
                if (!roomMeetViewModel.muteMicrophone) return@Observer
                // If this prompt is already on screen, the repeated request is dropped rather than
                // opening a second dialog.
                if (receiverMicDialog != null && receiverMicDialog?.isShow() == true) return@Observer
                receiverMicDialog = ConfirmDialog(
                    mContext, "取消静音请求", "主持人" + it!!.zegoUser?.userName + "请求您取消静音", "保持静音", "取消静音"
                )
                // The first lambda handles the confirm button and the second handles the
                // keep-muted button. Both the keep-muted path and a denied permission send refuse
                // with code 1, which this class uses for the microphone.
                receiverMicDialog!!.setListener({
                    PermissionUtils.permission(
                        PermissionConstants.MICROPHONE,
                        PermissionConstants.STORAGE
                    ).callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            roomMeetViewModel.switchAudio()
                        }

                        override fun onDenied() {
                            roomMeetViewModel.commandControl.refuse(it.zegoUser!!, 1)
                            showTipDialog("权限拒绝，无法使用麦克风功能")
                        }
                    }).request()
                }, {
                    roomMeetViewModel.commandControl.refuse(it.zegoUser!!, 1)
                })
                XPopup.Builder(mContext).asCustom(receiverMicDialog).show()
            } else {
                // This branch only continues when the microphone is unmuted. As a result,
                // switchAudio is only reached from the unmuted state when the host turns the
                // microphone off.
                if (roomMeetViewModel.muteMicrophone) return@Observer
                PermissionUtils.permission(
                    PermissionConstants.MICROPHONE,
                    PermissionConstants.STORAGE
                ).callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        roomMeetViewModel.switchAudio()
                        showTipDialog("您的麦克风已被主持人${it.zegoUser?.userName}关闭")
                    }

                    override fun onDenied() {
                        showTipDialog("权限拒绝，无法使用麦克风功能")
                    }
                }).request()
            }
        })
        // State 0: the host asks to turn the camera on; any other state: the host turns it off
        LiveEventBus.get("video_receive", VideoCommand::class.java).observe(owner, Observer {
            if (it.state == 0) {
                // A request to turn the camera on is ignored when the camera is already enabled.
                if (roomMeetViewModel.cameraEnable) return@Observer

                if (receiverVideoDialog != null && receiverVideoDialog?.isShow() == true) return@Observer
                receiverVideoDialog = ConfirmDialog(
                    mContext, "请求开启视频", "主持人" + it!!.zegoUser?.userName + "请求您开启视频", "保持关闭", "开启视频"
                )
                receiverVideoDialog?.setListener({
                    PermissionUtils.permission(PermissionConstants.CAMERA, PermissionConstants.STORAGE)
                        .callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                // Even after permission is granted, switchVideo is skipped while
                                // screen sharing is active. In that case the camera stays as it is
                                // and no refuse is sent.
                                if (!roomMeetViewModel.isShareScreen) {
                                    roomMeetViewModel.switchVideo()
                                }
                            }

                            override fun onDenied() {
                                // Code 2 marks a camera refusal, in the same way that code 1 marks
                                // a microphone refusal above.
                                roomMeetViewModel.commandControl.refuse(it.zegoUser!!, 2)
                                showTipDialog("权限拒绝，无法使用拍摄功能")
                            }
                        }).request()
                }, {
                    roomMeetViewModel.commandControl.refuse(it.zegoUser!!, 2)
                })
                XPopup.Builder(mContext).asCustom(receiverVideoDialog).show()
            } else {
                // This branch only continues when the camera is enabled, so switchVideo runs only
                // from the enabled state when the host turns the camera off.
                if (!roomMeetViewModel.cameraEnable) return@Observer
                PermissionUtils.permission(PermissionConstants.CAMERA, PermissionConstants.STORAGE)
                    .callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            roomMeetViewModel.switchVideo()
                            showTipDialog("您的摄像头已被主持人${it.zegoUser?.userName}关闭")
                        }

                        override fun onDenied() {
                            showTipDialog("权限拒绝，无法使用拍摄功能")
                        }
                    }).request()
            }
        })
        LiveEventBus.get("host_receive", HostCommand::class.java).observe(owner, Observer {
            val dialog =
                NoticeDialog(mContext, "您已成为主持人", it.zegoUser?.userName + "已将主持人权限移交给您")
            XPopup.Builder(mContext).asCustom(dialog).show()
        })
        // This is the second half of the handover started by host_dialog_show. On SUCCESS, data
        // must be non-null and its overToken is sent together with hostList. On ERROR, a null
        // message shows nothing, because showTipDialog ignores null.
        meetNetViewModel.hostTokenLiveData.observe(owner, Observer { result ->
            when (result.status) {
                Status.SUCCESS -> {
                    roomMeetViewModel.commandControl.switchHost(
                        hostList,
                        result.data!!.overToken
                    )
                }
                Status.ERROR -> {
                    showTipDialog(result.message)
                }
                Status.LOADING -> {
                    LogUtils.d("------加载中-------")
                }
            }
        })
    }

    /**
     * A host chooses between leaving and closing the whole meeting, while anyone else can only
     * confirm leaving.
     */
    fun close(owner: Member) {
        if (owner.isHost) {
            val closeRoomDialog = CloseRoomDialog(mContext, object : CloseRoomDialog.OnClickListener {
                // mContext is cast to Activity here, so it must be an Activity, or this cast
                // throws after the view model has already been closed.
                override fun onExitRoom() {
                    roomMeetViewModel.close()
                    (mContext as Activity).finish()
                }

                override fun onCloseRoom() {
                    // Only the close request is sent. This dialog neither finishes the activity
                    // nor closes the view model.
                    meetNetViewModel.closeMeet(roomMeetViewModel.roomID)
                }

                override fun onCancelClick() {}
            })
            XPopup.Builder(mContext).asCustom(closeRoomDialog).show()
        } else {
            val dialog = RoomExitDialog(mContext, object : RoomExitDialog.OnClickListener {
                override fun onConfirmClick() {
                    roomMeetViewModel.close()
                    (mContext as Activity).finish()
                }

                override fun onCancelClick() {}
            })
            XPopup.Builder(mContext).asCustom(dialog).show()
        }
    }

    /**
     * After a rotation, only the dialogs that are currently showing are rebuilt with the new
     * value. Dialogs that are hidden stay hidden.
     */
    fun configChange(roomMeetSource: RoomMeetSource?, rotation: Int) {
        if (fileManagerDialog?.isShow() == true) {
            showFileDialog(roomMeetSource, rotation)
        }
        if (memberDialog?.isShow() == true) {
            showMemberDialog(rotation)
        }
    }

    /**
     * If the dialog is showing, the new instance is created inside dismissWith, so it appears only
     * after the old one has finished dismissing and the two never overlap.
     */
    fun showMemberDialog(rotation: Int) {
        if (memberDialog?.isShow() == true) {
            memberDialog?.dismissWith {
                memberDialog = MemberManagerDialog(mContext, rotation, roomMeetViewModel, meetNetViewModel)
                XPopup.Builder(mContext).isDestroyOnDismiss(true).isViewMode(true)
                    .asCustom(memberDialog).show()
            }
        } else {
            memberDialog = MemberManagerDialog(mContext, rotation, roomMeetViewModel, meetNetViewModel)
            XPopup.Builder(mContext).isDestroyOnDismiss(true).isViewMode(true)
                .asCustom(memberDialog).show()
        }
    }

    fun showFileDialog(roomMeetSource: RoomMeetSource?, rotation: Int) {
        // This stays null unless a dialog is actually shown in the not-showing branch, and that
        // null case triggers a fetch of the source.
        var dialog: BasePopupView? = null
        if (fileManagerDialog?.isShow() == true) {
            fileManagerDialog?.dismissWith {
                // When the source is null, the showing dialog is dismissed and nothing replaces
                // it. No fetch happens in this branch.
                if (roomMeetSource != null) {
                    fileManagerDialog = FileManagerDialog(mContext, rotation, roomMeetSource)
                    XPopup.Builder(mContext).isDestroyOnDismiss(true).isViewMode(true)
                        .asCustom(fileManagerDialog).show()
                }
            }
        } else {
            if (roomMeetSource != null) {
                fileManagerDialog = FileManagerDialog(mContext, rotation, roomMeetSource)
                dialog = XPopup.Builder(mContext).isDestroyOnDismiss(true)
                    .isViewMode(true).asCustom(fileManagerDialog).show()
            }
            // If nothing was shown because roomMeetSource was null, the source is requested for
            // the current room instead.
            if (dialog == null) {
                meetNetViewModel.roomMeetOtherSource(roomMeetViewModel.roomID)
            }
        }
    }

    /**
     * The dialog is only refreshed if it is showing and belongs to the same stream. For example,
     * an update for stream B leaves a dialog opened for stream A unchanged.
     */
    fun restDeviceDialog(roomMeetStream: RoomMeetStream) {
        deviceActionDialog?.let {
            if (it.isShow()) {
                if (it.roomMeetStream.streamID == roomMeetStream.streamID) {
                    it.resetView(roomMeetStream)
                }
            }
        }
    }

    private fun showDeviceActionDialog(it: RoomMeetStream) {
        // A new instance replaces the field every time, so restDeviceDialog always works on the
        // dialog opened last.
        deviceActionDialog = DeviceActionDialog(mContext, roomMeetViewModel, meetNetViewModel, it)
        XPopup.Builder(mContext).asCustom(deviceActionDialog).show()
    }

    /**
     * The top and bottom views are refreshed in place only while the dialog is showing. Otherwise
     * the call does nothing.
     */
    fun updateMemberDialog() {
        memberDialog?.let { dialog ->
            if (dialog.isShow()) {
                dialog.setTopViewVal()
                dialog.setBottomViewVal()
            }
        }
    }

    /**
     * A null value shows nothing. Any other value is shown centred, offset 20 on the y axis, with
     * a dark background and white text.
     */
    fun showTipDialog(value: String?) {
        value?.let {
            if (toastUtils == null)
                toastUtils = ToastUtils.make()
                    .setGravity(Gravity.CENTER, 0, 20)
                    .setBgColor(Color.parseColor("#232323")).setTextColor(Color.WHITE)
            toastUtils!!.show(it)
        }
    }
}
