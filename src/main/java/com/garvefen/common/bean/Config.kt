/*
 * Holds a phone string and two policy strings, null by default, plus an AllergyConfig list that
 * starts empty.
 */
package com.garvefen.common.bean

import java.util.ArrayList

data class Config(
        var service_tel: String? = null,//客服电话
        var customer_policy: String? = null,//用户隐私政策
        var doctor_policy: String? = null,//医生隐私政策
        var allergyConfig: List<AllergyConfig> = ArrayList()
)
