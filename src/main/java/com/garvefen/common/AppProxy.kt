/*
 * Callbacks into the hosting app for dialogs, login, main-screen entry and member lists.
 */
package com.garvefen.common

import android.content.Context
import com.garvefen.common.im.bean.ImMemberInfo

interface AppProxy {
    fun showNeedRenewDialog()
    fun enterLogin(is_show_logout: Int)
    fun enterMain(context: Context, bundle: Array<Pair<String, Any>>? = null)

    /**
     * Defaults to null, so implementers may skip it.
     */
    fun getMemberList(isService: Boolean): ArrayList<ImMemberInfo>? {
        return null
    }
}
