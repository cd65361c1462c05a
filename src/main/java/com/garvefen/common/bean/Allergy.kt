/*
 * Holds one allergy record; every field is nullable and defaults to null.
 */
package com.garvefen.common.bean

import java.util.Date

data class Allergy(
    var allergy_id: Long? = null,
    var allergy_type: Int? = null,
    var anaphylaxis: String? = null,
    var start_time: Date? = null
)
