/*
 * Holds one customer's identity and contact fields; all nullable, text defaulting empty, gender
 * null.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class DemandCustomer(
    var customerCode:String? = "",
    var customerName:String? = "",
    var telNumber:String? = "",
    var gender:Int? = null,
    var headPortrait:String? = "",
    var membershipName:String? = "",
)
