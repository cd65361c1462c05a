package com.garvefen.common.rom

import android.os.Build

/**
 * Tells the phone maker's ROM from Build.MANUFACTURER, for ChannelManager's push channels.
 */
object RomUtils {

    fun checkIsMiuiRom(): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    fun checkIsHuaweiRom(): Boolean = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)

    fun checkIsOppoRom(): Boolean = Build.MANUFACTURER.equals("OPPO", ignoreCase = true)
}
