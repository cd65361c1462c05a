package com.garvefen.common.im.action

import io.rong.imlib.model.Message
import io.rong.imlib.model.ReceivedProfile

interface MessageAction {

    /**
     * Each implementation decides, from the message and the current app state, whether to
     * broadcast, notify, or both.
     */
    fun handlerMessage(message: Message, receivedProfile: ReceivedProfile)
}
