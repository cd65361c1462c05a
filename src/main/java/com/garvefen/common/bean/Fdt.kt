package com.garvefen.common.bean

import java.io.Serializable

/**
 * A care team of the team lists (fdt/list for the doctor's own teams, cst/list for service teams): own teams are
 * opened by fdt_id, service teams by cst_id.
 */
data class Fdt(
    var fdt_id: Long? = null,
    var cst_id: Long? = null,
    var team_name: String? = "",
    var head_portrait: String? = ""
) : Serializable
