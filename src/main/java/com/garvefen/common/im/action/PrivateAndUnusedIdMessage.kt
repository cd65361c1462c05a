package com.garvefen.common.im.action

import android.app.PendingIntent
import android.content.Intent
import android.text.TextUtils

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NotificationUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.im.bean.HealthCustomerMessage
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.FriendListVM

import io.rong.imlib.model.Message
import io.rong.imlib.model.ReceivedProfile

import kotlin.random.Random

/**
 * Description: 通知消息，按消息体类型分发事件并更新未读计数，APP不在前台时显示通知
 */
class PrivateAndUnusedIdMessage : MessageAction {

    override fun handlerMessage(message: Message, receivedProfile: ReceivedProfile) {

        // With no activity on top, every message becomes a launcher notification and no event is
        // broadcast. The type dispatch below runs only while some activity is on top.
        if (ActivityUtils.getTopActivity() == null) {
            // 创建仅包含启动页面的Intent
            val intent = App.context.packageManager.getLaunchIntentForPackage(App.context.packageName)
            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // and then nothing is shown.
            if (intent != null) {

                backgroundHandler(message, intent)

            }

        }else {

            // The cast throws ClassCastException if the content is not a HealthCustomerMessage.
            val healthMessage = message.content as HealthCustomerMessage
            // msgType is matched exactly. Unlisted types fall into the empty else and are ignored.
            when (healthMessage.msgType) {
                "TYPE_CUSTOMER:BASIC_SERVICE_MSG" -> {
                    LogUtils.d("==============站内信 : 服务进度更新1")
                    LiveEventBus.get<Any>("NewServiceMsg").broadcast("")
                }
                "TYPE_CUSTOMER:SPECIAL_SERVICE_MSG" -> {
                    LogUtils.d("==============站内信 : 服务进度更新2")
                    LiveEventBus.get<Any>("NewServiceMsg").broadcast("")

                }
                "TYPE_CUSTOMER:ASSIST_SERVICE_MSG" -> {
                    LogUtils.d("==============站内信 : 服务进度更新3")
                    LiveEventBus.get<Any>("NewServiceMsg").broadcast("")
                }
                "TYPE_DOCTOR:NEW_APPOINT" -> {
                    LogUtils.d("==============站内信 : 有订单的时候刷新")
                    LiveEventBus.get<Any>("DoctorNewAppoint").broadcast("")
                }
                "TYPE_MEET:STATE" -> {

                    // Outside MeetHistoryActivity, a meet-state message both shows a notification
                    // and increments the room video counter. On that page nothing happens.
                    if ("MeetHistoryActivity" != ActivityUtils.getTopActivity().javaClass.simpleName){
                        val intent = App.context.packageManager.getLaunchIntentForPackage(App.context.packageName)
                        if (intent != null){
                            backgroundHandler(message, intent)
                        }

                        val nowId = AppVm.getUser().value?.nowId ?: 0L
                        // Counters are keyed per user by nowId, which falls back to 0 when there
                        // is no user. For example, user 42 gives "42_room_video_num", and a stored
                        // 3 becomes 4.
                        val count = sp("chat_sp_group").getInt("${nowId}_room_video_num", 0) + 1
                        sp("chat_sp_group").putInt("${nowId}_room_video_num", count)
                        LiveEventBus.get<Any>("RoomVideoMsg").broadcast("")
                    }

                }
                "TYPE_DOCTOR:CST_CHANGE_IM_REMIND" -> {
                    LogUtils.d("==============站内信 : 客服强提醒变动")
                    LiveEventBus.get<Any>("cstChangeImRemind").broadcast("")
                }

                "TYPE_DOCTOR:FDT_CHANGE_IM_REMIND" -> {
                    LogUtils.d("==============站内信 : 医生强提醒变动")
                    LiveEventBus.get<Any>("fdtChangeImRemind").broadcast("")
                }

                "TYPE_ALL:SYSTEM_MESSAGE" ->{
                    LogUtils.d("==============站内信 : 官方消息")

                    // Outside OfficialMessageActivity, the unread count is incremented and
                    // data.customer_id is set to nowId. On that page, a notification opening that
                    // activity is shown instead. SystemMessage fires in both cases.
                    if ("OfficialMessageActivity" != ActivityUtils.getTopActivity().javaClass.simpleName) {
                        val nowId = AppVm.getUser().value?.nowId ?: 0L
                        val count = sp("chat_sp_group").getInt("${nowId}_official_message_num", 0) + 1
                        sp("chat_sp_group").putInt("${nowId}_official_message_num", count)
                        healthMessage.data.customer_id = "$nowId"
                    } else {
                        // The class is loaded by name at runtime, and Class.forName throws
                        // ClassNotFoundException if the app does not contain it.
                        val componetName = Class.forName("com.garvefen.healthdoctor.sysMsg.act.OfficialMessageActivity")
                        val intent = Intent(ActivityUtils.getTopActivity(), componetName)
                        backgroundHandler(message, intent)
                    }
                    LiveEventBus.get<Any>("SystemMessage").broadcast(false)
                }

                "TYPE_CUSTOMER:CARD_DATE" ->{
                    LogUtils.d("==============站内信 : 会员卡到期")
                    AppVm.customerStatusNow(AppVm.getUser().value?.customer_id ?: 0L)
                }
                "TYPE_CUSTOMER:HEALTH_CHECK_PLAN" ->{
                    LogUtils.d("==============站内信 : 健检计划")
                }
                "TYPE_DOCTOR:CUSTOMER_LIST_CHANGE" ->{
                    LogUtils.d("==============站内信 : 收到会员的变更消息")
                    LiveEventBus.get<Any>("DoctorCustomerListChange").broadcast("")
                }
                
                
                "TYPE_CUSTOMER:FDT_CHANGE" ->{
                    LogUtils.d("==============站内信 : 医生团队改变")
                    AppVm.updateUser()
                }
                
                
                "TYPE_INTENTION_WAIT_PROCESSING_REMINDER" -> {
                    // Both intention reminder types increment the same key, so their counts add up
                    // together. On WorkNoticeActivity only the broadcast happens.
                    if ("WorkNoticeActivity" != ActivityUtils.getTopActivity().javaClass.simpleName) {
                        val nowId = AppVm.getUser().value?.nowId ?: 0L
                        val count = sp("chat_sp_group").getInt("${nowId}_intention_message_num", 0) + 1
                        sp("chat_sp_group").putInt("${nowId}_intention_message_num", count)
                    }
                    LiveEventBus.get<Any>("IntentionSystemMessage").broadcast("")
                }
                "TYPE_INTENTION_PROCESSING_REMINDER" -> {
                    if ("WorkNoticeActivity" != ActivityUtils.getTopActivity().javaClass.simpleName) {
                        val nowId = AppVm.getUser().value?.nowId ?: 0L
                        val count = sp("chat_sp_group").getInt("${nowId}_intention_message_num", 0) + 1
                        sp("chat_sp_group").putInt("${nowId}_intention_message_num", count)
                    }
                    LiveEventBus.get<Any>("IntentionSystemMessage").broadcast("")
                }
                "TYPE_CUSTOMER:HEALTH_BASIC_ASSESSMENT" ->{
                    LogUtils.d("==============站内信 : 基础评估")
                }
                "TYPE_CUSTOMER:CONTRACT_FRIEND_CHANGE" -> {

                    LogUtils.d("==============站内信 : 消息免打扰变动")
                    val type = healthMessage.data.type.toString()
                    // Only type "friend_status" reloads the member list and broadcasts the friend
                    // id. Any other type just logs.
                    if (TextUtils.equals("friend_status", type)) {
                        val customerId = healthMessage.data.friend_id.toString()

                        FriendListVM.getAllMembers()

                        LiveEventBus.get<Any>("BlockMsg").broadcast(customerId)
                    }
                }
                else ->{
                }
            }


        }

    }

    /**
     * Shared by both paths. The intent passed in decides what a tap opens, and the notification
     * title comes from the message.
     */
    fun backgroundHandler(message: Message, intent: Intent){
        NotificationUtils.notify(Random.nextInt()) {
            val healthMessage = message.content as HealthCustomerMessage

            // The title falls back to a fixed text when value is null. Request code 0 with
            // FLAG_UPDATE_CURRENT means a later intent's extras replace earlier ones that match.
            if (AppVm.isDoctor()){it.setSmallIcon(R.mipmap.ic_app_logo)} else {it.setSmallIcon(R.mipmap.ic_app_logo)}.setContentTitle(healthMessage.value ?: "您有一条新消息")
                .setContentText("")
                .setContentIntent(PendingIntent.getActivity(App.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)

        }
    }

}
