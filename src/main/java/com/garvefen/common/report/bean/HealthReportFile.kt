/*
 * Pairs a report file name with its URL; both default empty.
 */
package com.garvefen.common.report.bean

/**
 * 体检报告
 */
data
class HealthReportFile(
        var reportFileName: String? = "", // 总报告/单独的
        var reportFileNameUrl: String? = "" // 总报告/单独的
)
