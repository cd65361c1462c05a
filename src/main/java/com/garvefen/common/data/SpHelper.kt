/*
 * Stores and reads the login token and the IM token in the "user_group" shared preferences. Both
 * reads return null if nothing has been saved.
 */
package com.garvefen.common.data

import com.garvefen.common.androidktx.core.putString
import com.garvefen.common.androidktx.core.sp

object SpHelper {
    private val sp get() = sp("user_group")

    fun saveToken(token: String) {
        sp.putString("token", token)
    }

    fun saveImToken(token: String){
        sp.putString("imtoken", token)
    }

    fun getToken(): String? = sp.getString("token", null)

    val imToken: String?
        get() = sp.getString("imtoken", null)
}
