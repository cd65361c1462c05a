/*
 * Serializable holder of an id, sentence text and type, all nullable and null by default.
 */
package com.garvefen.common.bean

import java.io.Serializable

data class CommonWord(
    var id: Int? = null,
    var sentence: String? = null,
    var type: Int? = null
) : Serializable
