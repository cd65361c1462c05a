/*
 * Describes one push message: text, type fields, service id and name, and an optional NewData.
 */
package com.garvefen.common.bean

/**
 * value, serviceId and serviceName also appear in NewData; data defaults to null.
 */
data class PushData(
    var url: String? = "",
    var title: String? = "",
    var content: String? = "",
    var type: String? = "",
    var value: String? = "",
    var serviceId: String? = "",
    var serviceName: String? = "",
    var msgType: String? = "",
    var data: NewData? = null

)
