/*
 * Operation entry keyed by note type; leftIcon and textColor default to -1.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class OperateItemBean(
        val noteType: Int,
        val operateName: String,
        var leftIcon: Int = -1,
        var textColor: Int = -1
)
