/*
 * Immutable doctor summary, nested in AppointOrderDetailDTO; every field is required.
 */
package com.garvefen.roommeet.call.bean

data class DoctorBriefDTO(
    val doctorId: Int,
    val doctorName: String,
    val doctorRemark: String,
    val headPortrait: String,
    val title: String
)
