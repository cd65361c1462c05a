/*
 * Moves the database from version 1 to 2 by adding the failed-send table.
 */
package com.garvefen.common.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.blankj.utilcode.util.LogUtils

object MIGRATION_1_2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        LogUtils.e("执行数据库的升级操作---")
        // IF NOT EXISTS lets this step run again without failing. The columns must match the
        // SendErrorMessageInfo entity, or Room's schema check after migration throws.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `sendErrorMessageInfo` " +
                    "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`type` INTEGER NOT NULL, " +
                    "`errorType` INTEGER NOT NULL, " +
                    "`userId` TEXT NOT NULL, " +
                    "`targetId` TEXT NOT NULL)"
        )
    }
}
