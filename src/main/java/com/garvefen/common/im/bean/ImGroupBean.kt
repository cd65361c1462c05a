/*
 * Immutable record of four required strings with data-class value equality.
 */
package com.garvefen.common.im.bean

data class ImGroupBean(
    val groupId: String,
    val groupName: String,
    val headPortrait: String,
    val serviceTime: String
)
