/*
 * Forwards each system message to every module in ImConfigCenter.mExtensionModuleList, in list
 * order; an empty list does nothing.
 */
package com.garvefen.common.im.action

import com.garvefen.common.im.config.ImConfigCenter
import io.rong.imlib.model.Message
import io.rong.imlib.model.ReceivedProfile

class SystemMessage : MessageAction {

    override fun handlerMessage(message: Message, receivedProfile: ReceivedProfile) {

        ImConfigCenter.mExtensionModuleList.forEach {
            it.onReceivedMessage(message)
        }

    }

}
