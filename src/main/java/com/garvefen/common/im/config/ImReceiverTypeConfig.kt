/*
 * Maps each conversation type to a message action, keeping insertion order through a
 * LinkedHashMap.
 */
package com.garvefen.common.im.config

import com.garvefen.common.im.action.MessageAction

import io.rong.imlib.model.Conversation

import java.util.LinkedHashMap

class ImReceiverTypeConfig {
    var map: MutableMap<Conversation.ConversationType, MessageAction> = LinkedHashMap()
}
