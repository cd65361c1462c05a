/*
 * Describes a chat user who is either a customer or a doctor, and derives a name and an id from
 * whichever side is filled in.
 */
package com.garvefen.common.im.bean

import java.io.Serializable

/**
 *@description:用户对象
 */
data class User(
    var customer_name: String? = "",//客户名称
    var doctor_name: String? = "",//医生名称
    var gender: Int? = 0,//性别
    var head_portrait: String? = "",//头像
    var doctor_id: Long? = 0,//医生ID
    var customer_id: Long? = 0,//客户ID
    var groupImId:String? ="",//群组Id
    var fdtId:String? ="",
    var is_customer_service_doctor:String? ="",
) : Serializable {

    val displayName: String?
        get() {
            if (customer_name == null || customer_name!!.length == 0) {
                return doctor_name
            }
            return customer_name
        }
    /**
     * True only for a non-null, non-zero doctor_id with customer_id null or 0: doctor_id 5 and
     * customer_id 0 gives true, while customer_id 7 gives false.
     */
    val isDoctor: Boolean
        get() = if ((doctor_id != null && (doctor_id == null || doctor_id != 0L)) && (customer_id == null || customer_id != null && customer_id == 0L)
        ) {
            true
        } else false
    val realId: Long?
        get() = if (isDoctor) {
            doctor_id
        } else customer_id
}
