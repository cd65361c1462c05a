/*
 * Holds a type code, a pageparams string and an optional, nullable extraInfo.
 */
package com.garvefen.common.bean

data class WebNativeBean(val type: Int, val pageparams: String, var extraInfo: String? = "")
