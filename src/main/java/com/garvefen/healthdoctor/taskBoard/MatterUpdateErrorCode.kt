/*
 * Maps numeric error codes 900000 to 900014 to Chinese messages for display.
 */
package com.garvefen.healthdoctor.taskBoard

/**
 * 事项、事项任务删除等更新接口错误码
 */
class MatterUpdateErrorCode {
    companion object {
        /**
         * The map is mutable and global, so any caller can add or change entries; looking up a
         * code not listed yields null.
         */
        val errorMsg = mutableMapOf(
                Pair(900000, "事项任务已评价"),
                Pair(900001, "事项操作状态异常"),
                Pair(900002, "事项任务操作状态异常"),
                Pair(900003, "事项状态异常"),
                Pair(900004, "事项任务状态异常"),
                Pair(900005, "事项任务节点状态异常"),
                Pair(900006, "工单操作状态异常"),
                Pair(900007, "工单状态异常"),
                Pair(900008, "创建人与负责人不能为同一人"),
                Pair(900009, "原始节点任务ID不能为空"),
                Pair(900010, "存在未通过的任务"),
                Pair(900011, "事项已暂停"),
                Pair(900012, "事项已关闭"),
                Pair(900013, "请先完善需求方信息"),
                Pair(900014, "请先完服务对象信息")
        )
    }
}
