/*
 * Holds a title plus two Int values, resId and type, each reassignable.
 */
package com.garvefen.roommeet.call.bean

data class BottomAction(var title:String,var resId:Int,var type:Int)
