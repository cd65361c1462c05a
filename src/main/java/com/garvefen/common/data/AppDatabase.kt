/*
 * A Room database holding health custom messages and failed-send records, at schema version 2,
 * with a converter for long lists. getInstance builds one shared instance lazily, using
 * double-checked locking over a volatile field. The builder registers the 1→2 migration, drops and
 * recreates the tables when no migration path exists, and allows queries on the main thread.
 */
package com.garvefen.common.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

import com.garvefen.common.im.bean.HealthCustomerMessageDataBean as HealthCustomMessage
import com.garvefen.common.im.bean.SendErrorMessageInfo
import com.garvefen.common.im.dao.HealthCustomMessageDao
import com.garvefen.common.im.dao.SendErrorMessageInfoDao

@Database(entities = [HealthCustomMessage::class, SendErrorMessageInfo::class], version = 2, exportSchema = false)
@TypeConverters(value = [LongListConverter::class])
abstract class AppDatabase : RoomDatabase() {

    abstract fun healthCustomMessageDao(): HealthCustomMessageDao
    abstract fun sendErrorMessageInfoDao(): SendErrorMessageInfoDao

    companion object {
        private const val DATABASE_NAME = "cxydClient.db"

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The context from the first call builds the instance, and contexts passed later are
         * ignored.
         */
        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(
                context,
                AppDatabase::class.java, DATABASE_NAME
            )
                .fallbackToDestructiveMigration() //若没有提供Migration对象，每次当表结构变更 会重建，并清空数据
                .addMigrations(MIGRATION_1_2)
                .allowMainThreadQueries()
                .addCallback(object : Callback() {
                    // Runs after the tables are wiped and recreated. Because it is empty here, the
                    // data loss goes unreported.
                    override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                        //遇到迁移失败
                    }
                }).build()
    }

}
