/*
 * Holds one shared receiver-type config and a list to which callers append extension modules.
 */
package com.garvefen.common.im.config

import com.garvefen.common.IExtensionModule

object ImConfigCenter {

    val mReceiverTypeConfig = ImReceiverTypeConfig()
    val mExtensionModuleList = mutableListOf<IExtensionModule>()

    fun addExtensionModule(extensionModule: IExtensionModule) {
        mExtensionModuleList.add(extensionModule)
    }
}
