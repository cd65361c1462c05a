/*
 * Immutable holder of a name and a modularId, compared field by field.
 */
package com.garvefen.common.bean

data class WebDiscoverNativeBean(val name: String, val modularId: Int)
