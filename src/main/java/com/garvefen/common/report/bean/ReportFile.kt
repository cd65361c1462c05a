/*
 * Holds one report file's name, URL, creation time and suffix.
 */
package com.garvefen.common.report.bean

data class ReportFile(
    var fileName: String? = null,
    var fileUrl: String? = null,
    var createTime: String? = null,
    var fileSuffix: String? = null
)
