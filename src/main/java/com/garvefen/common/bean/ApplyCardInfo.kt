package com.garvefen.common.bean

/**
 * 申请就诊卡返回的信息
 */
data class ApplyCardInfo(
    val cardName: String,
    val cardValidDays: String,
    val cardDesc: String, //卡描述信息
    val onLineConsult: Int, //是否有在线问诊权益
    val bseAssessment: Int // 有无体测分析权益
)
