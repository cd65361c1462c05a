/*
 * Groups three nullable Long fields, each defaulting to null so any may be omitted.
 */
package com.garvefen.common.bean

data class Remind (
    var doctor_id: Long? = null,
    var doctorId: Long? = null,
    var im_remind: Long? = null,
)
