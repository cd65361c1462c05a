/*
 * Holds shared int codes and string keys for the task board: 0, 1 and 2 as save, push and delete
 * codes for matters and for work orders, and string keys whose values equal their own names.
 */
package com.garvefen.healthdoctor.taskBoard

class Constant {
    companion object {

        /**
         * Matter and work order codes reuse the same values 0, 1 and 2, so a code alone does not
         * tell which kind of item it refers to.
         */
        const val MatterSave = 0

        const val MatterPush = 1

        const val MatterDelete = 2

        const val MatterDeleteStr = "MatterDeleteStr"

        const val WorkOrderSave = 0

        const val WorkOrderPush = 1

        const val WorkOrderDelete = 2

        const val IntentionSchedule = "IntentionSchedule"

        const val MatterAction = "MatterAction"

        const val MatterDetail = "MatterDetail"

        const val MatterConfirm = "MatterConfirm"

        const val WorkOrderAction = "WorkOrderAction"

        const val WorkOrderMatterSchedule = "WorkOrderMatterSchedule"

        const val WorkOrderUpdateSingleDetail = "WorkOrderUpdateSingleDetail"


    }



}
