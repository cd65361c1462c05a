/*
 * Gson conversions. toJson builds a new default Gson on each call. toBean2 uses a lenient Gson
 * with the given date pattern and a reified TypeToken, so generic targets such as List<Foo> keep
 * their element type.
 */
package com.garvefen.common.androidktx.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

fun Any.toJson(): String = Gson().toJson(this)

/**
 * json转对象，泛型参数保留（如List<Foo>），日期按dateFormat解析
 */
inline fun <reified T> String.toBean2(dateFormat: String = "yyyy-MM-dd HH:mm:ss"): T =
    GsonBuilder().setLenient().setDateFormat(dateFormat).create()
        .fromJson(this, object : TypeToken<T>() {}.type)
