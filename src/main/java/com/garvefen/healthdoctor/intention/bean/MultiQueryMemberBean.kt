/*
 * Holds one page of member query results: paging counters plus a list of records, each optionally
 * carrying location, membership details and a selection flag.
 */
package com.garvefen.healthdoctor.intention.bean

data class MultiQueryMemberBean(
    val current: Int,
    val pages: Int,
    val records: List<Record>,
    val size: Int,
    val total: Int
) {
    /**
     * Only contact phone, location, membership and selected are var, so they can change after
     * construction; when the constructor omits them they are an empty string, null, null and 0.
     */
    data class Record(
        //联系人手机号
        var contactsPhoneNumber: String? = "",
        val customerCode: String,
        val customerId: Int,
        val customerName: String,
        val customerRealName: String,
        val gender: Int,
        val headPortrait: String,
        //位置id和名称
        var locationId: Int? = null,
        var locationName: String? = null,
        //会员信息
        var membership: Membership? = null,
        val telNumber: String,
        //是否已经选中
        var selected: Int = 0
    ) {
        data class Membership(
            val loveAccountNum: Int,
            val membershipName: String,
            val residueLoveAccountNum: Int,
            val loveAccountPower: Int,
            val residueValidDay: Long,
            val state: Int
        )
    }
}
