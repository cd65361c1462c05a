/*
 * Reacts to incoming IM messages that carry RoomRemindContent, either with a system notification
 * or inside the running UI. When no activity is on top, the operate code picks the notification
 * title, and tapping the notification relaunches the app. Otherwise operate 5 opens a blocking
 * reminder dialog that can switch into RoomMeetActivity, and operate 101 posts the room id on the
 * HostUpdate event bus. Nothing is kept between messages: each step reads the current top activity
 * at the moment it needs it.
 */
package com.garvefen.roommeet.call

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.NotificationUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.garvefen.common.App
import com.garvefen.common.IExtensionModule
import com.garvefen.common.im.bean.RoomRemindContent
import com.garvefen.common.vm.AppVm
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.activity.RoomMeetActivity
import com.garvefen.roommeet.call.dialog.RemindRoomMeetDialog
import io.rong.imlib.model.Message
import kotlin.random.Random

class RoomMeetExtension : IExtensionModule {

    override fun onDisconnect() {

    }

    override fun onInit(context: Context, appKey: String) {

    }

    /**
     * Only RoomRemindContent payloads are handled; every other message type passes through with no
     * effect.
     */
    override fun onReceivedMessage(message: Message) {
        val content = message.content
        if (content is RoomRemindContent) {
            // A null top activity is treated as no visible page, so the reminder becomes a
            // notification with a random id, which lets successive reminders usually stack instead
            // of replacing one another.
            if (ActivityUtils.getTopActivity() == null) {
                //没有前台页面时发送通知
                NotificationUtils.notify((Random.Default.nextInt())) { builder ->
                    val st = if (content.msgType == "TYPE_MEETING:MEETING") {
                        // Codes 1 to 5 mean created, changed, cancelled, starting in ten minutes,
                        // and started now; any other code or msgType gets no title text.
                        when (content.operate) {
                            1 -> {
                                "您有一个新建会议"
                            }
                            2 -> {
                                "您有一个会议被更改"
                            }
                            3 -> {
                                "您有一个会议被取消"
                            }
                            4 -> {
                                "您有一个会议10分钟之后开始"
                            }
                            5 -> {
                                "您有一个会议已到点开始"
                            }
                            else -> {
                                ""
                            }
                        }
                    } else {
                        ""
                    }
                    // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share
                    // one PendingIntent, which is updated in place.
                    val intent: Intent? = App.context.packageManager
                        .getLaunchIntentForPackage(App.context.packageName)
                    AppVm.isDoctor()
                    builder.setSmallIcon(R.mipmap.ic_app_logo)
                        .setContentTitle(st)
                        .setContentText("")
                        .setContentIntent(
                            PendingIntent.getActivity(
                                App.context,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )
                        .setAutoCancel(true)
                }
            } else {
                // In the foreground only operates 5 and 101 of meeting messages act; codes 1 to 4
                // show nothing here.
                val currentActivity = ActivityUtils.getTopActivity()
                if (content.msgType == "TYPE_MEETING:MEETING") {
                    when (content.operate) {
                        // 会议到点
                        5 -> {
                            var mContext = ActivityUtils.getTopActivity()
                            // Back and outside touches cannot close the dialog, so the user must
                            // answer it; only a true result from its callback starts the meeting
                            // page.
                            XPopup.Builder(mContext).dismissOnBackPressed(false)
                                .dismissOnTouchOutside(false)
                                .asCustom(
                                    RemindRoomMeetDialog(
                                        mContext,
                                        content.roomTime,
                                        content.roomName
                                    ) {
                                        if (it) {
                                            // If a meeting page is already on top, it is finished
                                            // first and the top activity is fetched again, so the
                                            // new page starts from a live context rather than the
                                            // closing one.
                                            if ("RoomMeetActivity" == mContext.javaClass.simpleName) {
                                                //已在会议页面时先关闭当前会议页面
                                                ActivityUtils.finishActivity(RoomMeetActivity::class.java)
                                                mContext = ActivityUtils.getTopActivity()
                                            }
                                            val intent =
                                                Intent(mContext, RoomMeetActivity::class.java)
                                            intent.putExtra("roomID", content.roomId)
                                            mContext.startActivity(intent)
                                        }
                                    }
                                ).show()
                        }
                        101 -> {
                            // The update is posted only while the introduce page is on top;
                            // otherwise a 101 is dropped.
                            if ("RoomIntroduceActivity" == currentActivity.javaClass.simpleName) {
                                LiveEventBus.get<Any>("HostUpdate").post(content.roomId)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDetachedFromExtension() {}

}
