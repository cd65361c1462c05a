/*
 * Pairs a code label with an integer value, defaulting to an empty string and zero.
 */
package com.garvefen.common.bean

data class ConfigCodeList(
        var code_label: String? = "",
        var code_value: Int? = 0)
