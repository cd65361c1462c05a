package com.garvefen.common.im.action

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NotificationUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.vm.AppVm
import io.rong.imlib.model.Message
import io.rong.imlib.model.ReceivedProfile
import kotlin.random.Random

class PrivateMessage : MessageAction {

    override fun handlerMessage(message: Message, receivedProfile: ReceivedProfile) {

        loge("==============站内信 : 单聊消息")

        // The broadcast comes before any branch, so listeners receive every message whether or not
        // a notification is shown.
        LiveEventBus.get<Any>("EventMsgComing").broadcast(message)

        // The app is treated as not in the foreground when it is backgrounded or has no top activity.
        if (!AppUtils.isAppForeground() || ActivityUtils.getTopActivity() == null) {
            // App not in foreground: the notification opens the conversation list
            loge("==============站内信 : 单聊消息 - 显示通知 - 打开APP")
            // A random id makes each message a separate notification rather than replacing the
            // last one. The same id is reused as the PendingIntent request code.
            val notifyId = Random.nextInt()
            NotificationUtils.notify(
                notifyId
            ) {
                val chatMsg = ChatMsg.fromMessage(message)
                // The extra string is parsed as JSON into ExtraInfo only when present; a null
                // extra leaves the title null.
                val extraInfo = chatMsg.extra?.let {
                    GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                        .fromJson<ExtraInfo>(it, object : TypeToken<ExtraInfo>() {}.type)
                }
                loge("==============站内信 : 单聊消息 - 项目: ${App.context.packageName}")
                val intent = Intent("android.intent.action.VIEW", Uri.parse("rong://" + App.context.packageName + "/conversationlist?isFromPush=true"))

                AppVm.isDoctor()

                // Each request code is the notification's id, so a new intent keeps the extras of
                // earlier pending ones.
                it.setSmallIcon(R.mipmap.ic_app_logo)
                    .setContentTitle(extraInfo?.user?.displayName)
                    .setContentText(chatMsg.getDisplayContent())
                    .setContentIntent(PendingIntent.getActivity(App.context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
            }
        } else if (ActivityUtils.getTopActivity() != null && "ChatActivity" != ActivityUtils.getTopActivity().javaClass.simpleName) {
            // App in foreground but not on the chat screen: the notification opens the chat
            loge("==============站内信 : 单聊消息 - 显示通知 - 打开聊天页")
            val notifyId = Random.nextInt()
            NotificationUtils.notify(
                notifyId
            ) {
                // The message is converted and parsed inside the builder lambda, so this work runs
                // only when the notification is built.
                val chatMsg = ChatMsg.fromMessage(message)
                val extraInfo = chatMsg.extra?.let {
                    GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                        .fromJson<ExtraInfo>(it, object : TypeToken<ExtraInfo>() {}.type)
                }

                // The sender's target_id and display name travel as extras, with is_private set to
                // true, so ChatActivity can open that private conversation.
                val intent = Intent(App.context, ChatActivity::class.java)
                intent.putExtra("member_id",chatMsg.target_id)
                intent.putExtra("customer_name",extraInfo?.user?.displayName)
                intent.putExtra("is_private",true)

                AppVm.isDoctor()

                // Auto-cancel removes the notification once the user taps it.
                it.setSmallIcon(R.mipmap.ic_app_logo)
                    .setContentTitle(extraInfo?.user?.displayName)
                    .setContentText(chatMsg.getDisplayContent())
                    .setContentIntent(
                        PendingIntent.getActivity(App.context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    )
                    .setAutoCancel(true)
            }
        }

    }
}
