/*
 * Opens the dialer for a phone number once the phone permission group is granted. A denied
 * permission or a missing dialer is reported with a short toast.
 */
package com.garvefen.common

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils

object Util {
    @SuppressLint("CheckResult")
    fun callWithPermission(context: Context, phone: String) {
        // Requests the "PHONE" permission group. Only onGranted goes on to build the dial intent.
        PermissionUtils.permission("PHONE")
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        val intent = Intent(Intent.ACTION_DIAL)
                        intent.data = Uri.parse("tel:$phone")
                        // Needed because the context passed in may not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        ToastUtils.showShort("该设备不支持拨打电话")
                    }
                }

                override fun onDenied() {
                    ToastUtils.showShort("权限获取失败，将无法使用拨打电话功能")
                }
            })
            .request()
    }
}
