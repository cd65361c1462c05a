/*
 * Pairs a term id with its name, defaulting to zero and empty.
 */
package com.garvefen.common.bean

data class AssociateTermBean(
    var termId: Int = 0,
    var termName: String? = ""
)
