package com.garvefen.healthdoctor.sysMsg.bean

/**
 * allTotal is not checked against readTotal plus unReadTotal here.
 */
data class MessageStatisticBean(
    val readTotal: Int,
    val unReadTotal: Int,
    val allTotal: Int
)
