package com.garvefen.common.report.bean

import java.util.ArrayList

/**
 * 体检报告
 */
data class HealthReport(
        var bizDate: String? =null, // bizDate
        var sammary: String? =null, // 总报告
        var list: ArrayList<HealthReportType>?=null,
        var summaryList: ArrayList<String>?=null
)
