/*
 * Callbacks for an IM extension module: init with app key, messages, disconnect, detach.
 */
package com.garvefen.common

import android.content.Context
import io.rong.imlib.model.Message

/**
 * 扩展模块实现接口
 */
interface IExtensionModule {
    fun onInit(context: Context, appKey: String)
    fun onReceivedMessage(message: Message)
    fun onDisconnect()
    fun onDetachedFromExtension()
}
