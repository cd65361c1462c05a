/*
 * Wraps a nullable DOCTOR_TITLE list of code entries, empty by default.
 */
package com.garvefen.common.bean

import java.util.ArrayList

data class ConfigCode(
        var DOCTOR_TITLE: List<ConfigCodeList>? = ArrayList()
)
