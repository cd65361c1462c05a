/*
 * Room data-access interface for stored health customer messages that inserts one row, reads the
 * whole table or deletes a given row, all as suspend calls.
 */
package com.garvefen.common.im.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import com.garvefen.common.im.bean.HealthCustomerMessageDataBean

@Dao
interface HealthCustomMessageDao {
    @Insert
    suspend fun insertSingleData(healthCustomerMessage: HealthCustomerMessageDataBean)

    @Query("select * from healthCustomerMessage")
    suspend fun getAll(): MutableList<HealthCustomerMessageDataBean>?

    @Delete
    suspend fun delete(healthCustomerMessage: HealthCustomerMessageDataBean)
}
