/*
 * Holds a service package id, head portrait and spName, all defaulting to null.
 */
package com.garvefen.common.bean

data class CardInfo(
    var servicePackageId: Int? = null,
    var headPortrait: String? = null,
    var spName: String? = null
)
