/*
 * Holds one page of doctor records: paging counts at the top level and a list of mutable, nullable
 * doctor entries.
 */
package com.garvefen.healthdoctor.intention.bean

data class MultiQueryDoctorBean(
    val current: Int,
    val pages: Int,
    val records: List<Record>,
    val size: Int,
    val total: Int
) {
    /**
     * Only adviserTypeId is required and non-null; every other field has an empty default and can
     * be reassigned or set to null.
     */
    data class Record(
        val adviserTypeId: String,
        var department: String? = "", //科室名称
        var doctorId: Long? = 0, //医生id
        var doctorName: String? = "", //医生姓名
        var doctorType: Int? = 0, //用户类型
        var gender: Int? = 0, //性别
        var headPortrait: String? = "", //头像
        var hospitalName: String? = "", //医院名称
        var phoneNumber: String? = "", //联系方式
        var tags: List<String>? = ArrayList(), //标签
        var title: String? = "",
        var skill: String? = "", //医生擅长
        var remarks: String? = "" //备注
    )
}
