/*
 * Describes one tab's configuration with immutable, non-null fields, all required at construction.
 */
package com.garvefen.common.bean

data class TabConfigInfo(val focused:Int,val icon:String,val id:Int,val type:Int,val name:String,val selectedIcon:String,val showOrder:Int)
