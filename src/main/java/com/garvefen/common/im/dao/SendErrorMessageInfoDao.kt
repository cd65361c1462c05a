/*
 * Room data-access interface for rows of the sendErrorMessageInfo table. It inserts single rows,
 * reads all rows or filters them by id or by user, and deletes single rows; every call suspends.
 */
package com.garvefen.common.im.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import com.garvefen.common.im.bean.SendErrorMessageInfo

@Dao
interface SendErrorMessageInfoDao {
    @Insert
    suspend fun insertSingleData(errorMessage: SendErrorMessageInfo)

    @Query("select * from sendErrorMessageInfo")
    suspend fun getErrorMessage(): List<SendErrorMessageInfo>?

    @Query("select * from sendErrorMessageInfo where id = :id")
    suspend fun getErrorMessageByKeyId(id: Int): List<SendErrorMessageInfo>

    /**
     * The parameter name user_id binds to :user_id in the query, so renaming one means renaming
     * the other.
     */
    @Query("select * from sendErrorMessageInfo where userId = :user_id")
    suspend fun getErrorMessageByUserId(user_id: String): List<SendErrorMessageInfo>

    @Delete
    suspend fun delete(errorMessage: SendErrorMessageInfo)
}
