/*
 * Groups a list of Material entries under an optional date string.
 */
package com.garvefen.common.bean

import java.util.ArrayList

data class CategoryFile(
        var date: String? = null,
        val files: ArrayList<Material> = ArrayList()
)
