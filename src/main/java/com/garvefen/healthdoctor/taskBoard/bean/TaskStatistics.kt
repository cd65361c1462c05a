/*
 * Immutable holder for task counts, a summary text and a time figure.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class TaskStatistics(val completeTotal: Int,
                          val summary: String,
                          val takeUpTime: Int,
                          val total: Int)
