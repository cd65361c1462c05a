/*
 * Gives message content types a shared optional ZegoUser from the Zego Express SDK.
 */
package com.garvefen.roommeet.call.bean

import im.zego.zegoexpress.entity.ZegoUser

/**
 * Being abstract, it cannot be created directly, and subclasses get zegoUser, which defaults to
 * null.
 */
abstract class ZegoMessageContent(
    var zegoUser: ZegoUser?=null
)
