/*
 * Enumerates the three task board item kinds: tasks, matters and work orders.
 */
package com.garvefen.healthdoctor.taskBoard

enum class TaskBoardType {
    TASK, MATTER, WORKORDER
}
