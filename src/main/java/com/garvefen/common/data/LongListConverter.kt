package com.garvefen.common.data

import androidx.room.TypeConverter

/**
 * Room column converter for List<Long>, stored as comma separated text.
 */
class LongListConverter {

    @TypeConverter
    fun fromList(list: List<Long>?): String? = list?.joinToString(",")

    @TypeConverter
    fun toList(value: String?): List<Long>? =
        value?.split(",")?.filter { it.isNotEmpty() }?.map { it.toLong() }
}
