/*
 * Converts between JSON strings and objects using a lenient Gson that reads and writes dates in
 * the given pattern. toBean2 is reified, so its TypeToken keeps generic arguments such as
 * List<Item>.
 */
package com.garvefen.common.global

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

internal inline fun <reified T> String.toBean2(dateFormat: String = "yyyy-MM-dd HH:mm:ss"): T {
    return GsonBuilder()
            .setLenient()
            .setDateFormat(dateFormat)
            .create()
            .run { fromJson(this@toBean2, object : TypeToken<T>() {}.type) }
}

internal fun Any.toJson2(dateFormat: String = "yyyy-MM-dd HH:mm:ss"): String {
    return GsonBuilder()
            .setLenient()
            .setDateFormat(dateFormat)
            .create()
            .toJson(this)
}
