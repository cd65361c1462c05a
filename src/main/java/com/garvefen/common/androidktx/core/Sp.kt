/*
 * SharedPreferences helpers. sp() opens the private file named in AndroidKtxConfig, so init must
 * have run. Each put function writes one key with apply, and putObject and getObject store objects
 * as Gson json under a key.
 */
package com.garvefen.common.androidktx.core

import android.content.Context
import android.content.SharedPreferences
import com.garvefen.common.androidktx.AndroidKtxConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 名为name的SharedPreferences
 */
fun sp(name: String = AndroidKtxConfig.sharedPrefName): SharedPreferences =
    AndroidKtxConfig.context.getSharedPreferences(name, Context.MODE_PRIVATE)

fun Context.sp(name: String = AndroidKtxConfig.sharedPrefName): SharedPreferences =
    getSharedPreferences(name, Context.MODE_PRIVATE)

fun SharedPreferences.putString(key: String, value: String?) {
    // apply updates memory at once and writes to disk in the background; the other put helpers
    // behave the same way.
    edit().putString(key, value).apply()
}

fun SharedPreferences.putInt(key: String, value: Int) {
    edit().putInt(key, value).apply()
}

fun SharedPreferences.putLong(key: String, value: Long) {
    edit().putLong(key, value).apply()
}

fun SharedPreferences.putBoolean(key: String, value: Boolean) {
    edit().putBoolean(key, value).apply()
}

/**
 * 对象转成json保存
 */
fun SharedPreferences.putObject(key: String, value: Any?) {
    // A null value removes the key, since putString with null acts as a remove; getObject then
    // returns null.
    putString(key, value?.toJson())
}

/**
 * 读出putObject保存的对象，没有时为null
 */
inline fun <reified T> SharedPreferences.getObject(key: String): T? {
    val json = getString(key, null) ?: return null
    // The reified TypeToken keeps generic element types; json that does not fit T makes Gson
    // throw.
    return Gson().fromJson(json, object : TypeToken<T>() {}.type)
}
