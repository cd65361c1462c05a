/*
 * Immutable details of one appointment order, with the doctor nested as a DoctorBriefDTO; every
 * field is non-null, so each must be supplied when an instance is built.
 */
package com.garvefen.roommeet.call.bean

data class AppointOrderDetailDTO(
    val appointDate: Long,
    val appointOrderId: Int,
    val appointState: Int,
    val appointStateMsg: String,
    val appointStateName: String,
    val appointStateTitle: String,
    val commodityId: Int,
    val commodityName: String,
    val customerId: Int,
    val doctorBriefDTO: DoctorBriefDTO,
    val materials: String,
    val summary: String,
    val thumbnail: String
)
