/*
 * Groups the cam, mic and share integer values in one data class.
 */
package com.garvefen.roommeet.call.bean

/**
 * share defaults to null, so callers may omit it, but cam and mic must be given.
 */
data class ZegoDevice(
    var cam:Int,
    var mic:Int,
    var share:Int?=null
)
