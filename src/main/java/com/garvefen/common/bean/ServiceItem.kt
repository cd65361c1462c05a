/*
 * Holds one service's id, name, status, content and several icon strings.
 */
package com.garvefen.common.bean

data class ServiceItem(
    var serviceId: Int? = 0,
    var serviceName: String = "",
    var serviceStatusStr: String = "",
    var serviceContent: String? = "",
    var serviceStatus: Int = 0,
    var customerIcon: String = "",
    var customerIconOne: String = "",
    var customerIconTwo: String = "",
    var customerIconThree: String = "",
    var doctorIcon: String? = ""
) {

}
