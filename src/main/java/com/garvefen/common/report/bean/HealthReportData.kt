package com.garvefen.common.report.bean

import java.util.ArrayList

/**
 * 体检报告
 */
data class HealthReportData(
    var serviceDefaultContent: String? =null,
        var list: ArrayList<HealthReport>?=null,
    var sammary: String? =null, // 总报告
    var summaryList: ArrayList<String>?=null
)
