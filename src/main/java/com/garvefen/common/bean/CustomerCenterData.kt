/*
 * Data holder pairing a nullable User and CardData with time strings and boolean flags.
 */
package com.garvefen.common.bean

/**
 * Every property is a defaulted var, so it can be built without arguments and filled later.
 */
data class CustomerCenterData(
        var self: User? = null,
        var card: CardData? = null,
        var lastLoginTime: String = "",
        var showAssociate: Boolean = false,
        var associate: Boolean = false,
        var guest: Boolean = false,
        var card_remind: Boolean = false,
        var associateTime: String = ""
)
