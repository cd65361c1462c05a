/*
 * Pairs a tab's display name with an integer type as an immutable value.
 */
package com.garvefen.common.bean

data class TabBar(val name:String,val type:Int)
