/*
 * Groups HealthReportFile entries and image strings by bizType; lists default null.
 */
package com.garvefen.common.report.bean

import java.util.ArrayList

/**
 * 体检报告
 */
data
class HealthReportType(
        var bizType: String? = "",
        var list: ArrayList<HealthReportFile>? = null,
        var imgs: ArrayList<String>? = null,
)
