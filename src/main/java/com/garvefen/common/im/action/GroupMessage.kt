package com.garvefen.common.im.action

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.text.TextUtils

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

/**
 * Description: 群聊消息，通过liveEventBus转发消息，APP不在前台或当前页面不是聊天页时显示通知
 */
class GroupMessage : MessageAction {

    override fun handlerMessage(message: Message, receivedProfile: ReceivedProfile) {

        loge("==============站内信 : 群聊消息")

        // The broadcast goes out before any foreground check, so subscribers get every group
        // message even when a notification is also shown.
        LiveEventBus.get<Any>("EventMsgComing").broadcast(message)

        // The chat-page notification is shown only when some activity is on top and its simple
        // class name is not ChatActivity. With no top activity, or with the app in the
        // background, the branch below opens the app through a deep link instead. Matching is by
        // simple name, so a ChatActivity in any package also suppresses the notification.
        if (ActivityUtils.getTopActivity() != null && "ChatActivity" != ActivityUtils.getTopActivity().javaClass.simpleName){
            loge("==============站内信 : 群聊消息 - 显示通知 - 打开聊天页")

            // A random id keeps each notification from replacing an earlier one, apart from rare
            // id collisions.
            val notifyId = Random.nextInt()
            NotificationUtils.notify(notifyId) {

                val chatMsg = ChatMsg.fromMessage(message)

                var extraInfo: ExtraInfo? = null
                val strExtra = chatMsg.extra
                if (strExtra != null){
                    // Lenient parsing accepts loosely formed JSON in the extra. Date fields must
                    // follow the given pattern.
                    extraInfo = GsonBuilder()
                        .setLenient()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create()
                        .fromJson(strExtra, object : TypeToken<ExtraInfo>() {}.type)
                }

                val intent = Intent(App.context, ChatActivity::class.java).apply {

                    putExtra("group_id", chatMsg.target_id)
                    putExtra("fdt_id", extraInfo?.fdt_id?.toString())
                    putExtra("group_name", extraInfo?.group_name)


                    // Ids containing "CST" get is_service=true, and for doctors they are matched
                    // against getMemberList(true). Ids containing "PROJECT" pass term_id and the
                    // sender id. All other ids get is_service=false and use getMemberList(false).
                    if (chatMsg.target_id?.contains("CST")!!) {

                        putExtra("is_service",true)

                        if (AppVm.isDoctor()){
                            if (!App.appProxy?.getMemberList(true).isNullOrEmpty()){
                                val memberId = App.appProxy!!.getMemberList(true)?.find {
                                    TextUtils.equals(it.imGroupId, chatMsg.target_id)
                                }
                                // If no member matches, memberId is null and toString() stores the
                                // text "null" as member_id.
                                putExtra("member_id", memberId?.customerId.toString())
                            }

                        }

                    } else if (chatMsg.target_id?.contains("PROJECT")!!){

                        extraInfo?.let { putExtra("term_id", it.term_id) }
                        putExtra("member_id", message.senderUserId)
                    } else {
                        putExtra("is_service",false)
                        if (AppVm.isDoctor()) {
                            if (!App.appProxy?.getMemberList(false).isNullOrEmpty()) {
                                val memberId = App.appProxy!!.getMemberList(false)?.find {
                                    TextUtils.equals(it.imGroupId, chatMsg.target_id)
                                }
                                putExtra("member_id", memberId?.customerId.toString())
                            }
                        }
                    }
                }

                // Each pending intent has the notification's id as its request code, so a newer
                // notification does not replace the extras of older ones still shown.
                if (AppVm.isDoctor()){it.setSmallIcon(R.mipmap.ic_app_logo)} else {it.setSmallIcon(R.mipmap.ic_app_logo)}
                    .setContentTitle(extraInfo?.group_name)
                    .setContentText("${extraInfo?.user?.displayName}: ${chatMsg.getDisplayContent()}")
                    .setContentIntent(
                        PendingIntent.getActivity(
                            App.context,
                            notifyId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                    .setAutoCancel(true)
            }

        }else if (!AppUtils.isAppForeground() || ActivityUtils.getTopActivity() == null){
            loge("==============站内信 : 群聊消息 - 显示通知 - 打开APP")

            val notifyId = Random.nextInt()
            NotificationUtils.notify(notifyId) {

                val chatMsg = ChatMsg.fromMessage(message)

                var extraInfo: ExtraInfo? = null
                val strExtra = chatMsg.extra
                if (strExtra != null){
                    extraInfo = GsonBuilder()
                        .setLenient()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create()
                        .fromJson(strExtra, object : TypeToken<ExtraInfo>() {}.type)
                }



                loge("==============站内信 : 群聊消息 - 项目: ${App.context.packageName}")

                // The package name is the host and the target id is a query parameter. The intent
                // has no explicit component, so it resolves to whichever activity declares this
                // scheme and host.
                val entryUrl =
                    "rong://${App.context.packageName}/conversationlist?isFromPush=true&targetId=${chatMsg.target_id}"
                val uri = Uri.parse(entryUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)


                if (AppVm.isDoctor()){it.setSmallIcon(R.mipmap.ic_app_logo)} else {it.setSmallIcon(R.mipmap.ic_app_logo)}.setContentTitle(extraInfo?.group_name)
                    .setContentText("${extraInfo?.user?.displayName}: ${chatMsg.getDisplayContent()}")
                    .setContentIntent(
                        PendingIntent.getActivity(
                            App.context,
                            notifyId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                    .setAutoCancel(true)
            }

        }
    }

}
