/*
 * Creates the app's notification channels on Android O and later through one shared instance.
 * createNotificationChannel makes two channels. The first is a high-importance new-message channel
 * whose id depends on the doctor flag. The second is a default-importance operations channel.
 * Every ROM branch now creates the same pair, and the channel field holds whichever channel was
 * created last.
 */
package com.garvefen.common.im

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.content.Context
import android.os.Build

import com.garvefen.common.rom.RomUtils

class ChannelManager(mContext: Context) {

    /**
     * Fetched once from the context given at construction; through getInstance, that is always the
     * application context.
     */
    private val notificationManager: NotificationManager =
        mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * After createNotificationChannel runs on O or later, this holds the "pre84" channel, because
     * that one is created second.
     */
    var channel: NotificationChannel? = null

    /**
     * Does nothing below API 26; otherwise doctor=true uses id "105347" and false uses "111065"
     * for the new-message channel.
     */
    fun createNotificationChannel(doctor: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (RomUtils.checkIsMiuiRom()) {
                //创建MIPUSH通知渠道
                create(if (doctor) "105347" else "111065", "新消息通知", IMPORTANCE_HIGH)
                create("pre84", "运营消息", IMPORTANCE_DEFAULT)

            } else if (RomUtils.checkIsHuaweiRom()) {
                //创建HMS通知渠道
                create(if (doctor) "105347" else "111065", "新消息通知", IMPORTANCE_HIGH)
                create("pre84", "运营消息", IMPORTANCE_DEFAULT)

            } else if (RomUtils.checkIsOppoRom()) {
                //创建OPPO通知渠道
                create(if (doctor) "105347" else "111065", "新消息通知", IMPORTANCE_HIGH)
                create("pre84", "运营消息", IMPORTANCE_DEFAULT)

            } else {
                //创建其他ROM通知渠道
                create(if (doctor) "105347" else "111065", "新消息通知", IMPORTANCE_HIGH)
                create("pre84", "运营消息", IMPORTANCE_DEFAULT)

            }
        }
    }

    /**
     * Only reached from inside the SDK_INT >= O check above, which is what makes the TargetApi
     * annotation hold.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun create(id: String, name: String, importance: Int) {
        channel = NotificationChannel(id, name, importance)
        notificationManager.createNotificationChannel(channel!!)
    }

    companion object {
        @Volatile
        private var INSTANCE: ChannelManager? = null
        fun getInstance(context: Context): ChannelManager {
            // Double-checked locking: @Volatile makes the new instance visible to other threads,
            // and the second null check inside the lock stops two threads from each building one.
            // The context from the first call wins, and later contexts are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ChannelManager(context.applicationContext)
                    .also { INSTANCE = it }
            }
        }
    }


}
