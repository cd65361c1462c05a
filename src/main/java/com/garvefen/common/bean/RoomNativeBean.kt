/*
 * Wraps one required room id; data class equality compares that id.
 */
package com.garvefen.common.bean

data class RoomNativeBean(val roomId : Long)
