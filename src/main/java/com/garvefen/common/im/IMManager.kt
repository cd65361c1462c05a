package com.garvefen.common.im

import android.content.Context
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.App
import com.garvefen.common.im.bean.HealthCustomerMessage
import com.garvefen.common.im.bean.RoomRemindContent
import com.garvefen.common.im.config.ImConfigCenter
import com.garvefen.common.im.error.SendErrorManager
import com.garvefen.common.vm.AppVm
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus

/**
 * Starts the IM client. App.initIM calls init after beforeInitIM has put the receivers in ImConfigCenter.
 * The connection itself is made by fetchToken once a user is logged in.
 */
class IMManager private constructor() {

    fun init(context: Context) {
        RongIMClient.init(context, APP_KEY)
        RongIMClient.registerMessageType(HealthCustomerMessage::class.java)
        RongIMClient.registerMessageType(RoomRemindContent::class.java)
        ChannelManager.getInstance(context).createNotificationChannel(AppVm.isDoctor())
        ImConfigCenter.mExtensionModuleList.forEach { it.onInit(context, APP_KEY) }
        // Each message goes to the receiver registered for its conversation type; SystemMessage passes
        // system messages on to the extension modules.
        RongIMClient.addOnReceiveMessageListener { message, receivedProfile ->
            ImConfigCenter.mReceiverTypeConfig.map[message.conversationType]
                ?.handlerMessage(message, receivedProfile)
        }
        RongIMClient.setConnectionStatusListener { status ->
            // ChatVM reads 0 as connected and reports sends made in any other state.
            AppVm.connectData.postValue(status.value)
            // the failure reports the backend refused are sent again
            if (status == ConnectionStatus.CONNECTED) SendErrorManager.getInstance(context).upLoadErrorMessage(null)
            if (status != ConnectionStatus.CONNECTED && status != ConnectionStatus.CONNECTING) {
                ImConfigCenter.mExtensionModuleList.forEach { it.onDisconnect() }
            }
            if (status == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
                // Logged in on another device: back to login, where any code but 0 and 99 says so.
                LiveEventBus.get<Boolean>("GoBackLogin").post(true)
                App.appProxy?.enterLogin(98)
            }
        }
    }

    companion object {
        /** The IM account's app key; the in-process relay that stands in for the IM cloud takes any. */
        const val APP_KEY = "local-relay"

        @Volatile
        private var instance: IMManager? = null

        fun getInstance(): IMManager {
            return instance ?: synchronized(this) {
                instance ?: IMManager().also { instance = it }
            }
        }
    }
}
