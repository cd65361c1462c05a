/*
 * Pairs a creation time with a nullable list of report files.
 */
package com.garvefen.common.report.bean

import java.util.ArrayList

data class ReportInfo(
    var createTime: String? = null,
    var files: ArrayList<ReportFile>? = null
)
