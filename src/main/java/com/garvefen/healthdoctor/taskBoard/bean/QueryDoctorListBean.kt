/*
 * Holds a list of doctor records together with its current, pages, size and total counters and two
 * boolean flags.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class QueryDoctorListBean(
    val current: Int,
    val optimizeCountSql: Boolean,
    val pages: Int,
    val records: List<Record>,
    val searchCount: Boolean,
    val size: Int,
    val total: Int
) {
    /**
     * Each Record gives one doctor's identity, contact, hospital and skill fields, all declared
     * non-null.
     */
    data class Record(
        val adviserTypeId: String,
        val department: String,
        val doctorId: Int,
        val doctorName: String,
        val gender: Int,
        val headPortrait: String,
        val hospitalName: String,
        val isCustomerServiceDoctor: Int,
        val phoneNumber: String,
        val remarks: String,
        val skill: String,
        val title: String
    )
}
