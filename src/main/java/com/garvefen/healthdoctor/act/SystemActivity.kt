/*
 * Settings screen offering logout and showing the app name and version. The logo is the same for
 * every role. Only the name prefix in the version label and the visibility of the doctor badge
 * depend on AppVm.isDoctor(). The version text comes from this package's own PackageInfo.
 */
package com.garvefen.healthdoctor.act

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.garvefen.common.App
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R

class SystemActivity : TitleBarActivity() {
    override fun initData() {
    }

    override fun initView() {
        super.initView()
        titleBar().setup(title = "系统设置")
        // Logout clears the session through AppVm first, and only then is the login screen
        // requested.
        findViewById<ShapeTextView>(R.id.btnLogout).click {
            // The login screen is opened after logout. If appProxy is null, nothing is
            // navigated.
            AppVm.logout().apply {
                App.appProxy?.enterLogin(0)
            }

        }
        // A doctor sees the "橙杏守护" prefix with the badge shown. Any other user sees "橙杏健康" with
        // the badge hidden.
        val isDoctor = AppVm.isDoctor()
        val iconId = R.mipmap.ic_system_logo
        if (isDoctor) {
            findViewById<ImageView>(R.id.ivLogo).load(iconId)
            findViewById<TextView>(R.id.tvVersion).text =
                "橙杏守护 V" + StringgetAppVersionName(this)
            findViewById<ImageView>(R.id.ic_type_doctor).visible()
        } else {
            findViewById<ImageView>(R.id.ivLogo).load(iconId)
            findViewById<TextView>(R.id.tvVersion).text =
                "橙杏健康 V" + StringgetAppVersionName(this)
            findViewById<ImageView>(R.id.ic_type_doctor).invisible()
        }
    }

    /**
     * Reads versionName for this app's own package from PackageManager. It returns an empty string
     * in two cases: when the name is empty, and when the lookup throws NameNotFoundException,
     * because versionName keeps its initial "". For example, a build whose versionName is "2.1"
     * makes the label read "橙杏守护 V2.1".
     */
    fun StringgetAppVersionName(context: Context): String {
        var versionName = ""
        try {
// ---get the package info---
            val pm: PackageManager = context.getPackageManager()
            val pi = pm.getPackageInfo(context.getPackageName(), 0)
            versionName = pi.versionName
            if (TextUtils.isEmpty(versionName) || versionName.length <= 0) {
                return ""
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    override fun getBodyLayout(): Int = R.layout.activity_system
}
