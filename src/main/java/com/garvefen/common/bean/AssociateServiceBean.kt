/*
 * Three mutable, defaulted properties, so an instance can be created without arguments.
 */
package com.garvefen.common.bean

data class AssociateServiceBean(
        var serviceId: Int = 0,
        var serviceName: String? = "",
        var serviceTimes: Int = 0
)
