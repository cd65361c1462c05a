/*
 * Contact-support screen: tapping the service number dials service_tel from the app-wide config
 * through a permission-aware call helper.
 */
package com.garvefen.healthdoctor.act

import com.blankj.utilcode.util.ToastUtils
import com.garvefen.common.Util
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import kotlinx.android.synthetic.main.activity_help.*

class HelperActivity : TitleBarActivity() {

    override fun getBodyLayout() = R.layout.activity_help

    override fun initView() {
        super.initView()
        titleBar().setup(title = "联系客服")
        tvServiceTel.click {
            val config = AppVm.config.value
            // The config may not be loaded yet, so a toast reports the failure and no call is
            // made.
            if (config == null) {
                ToastUtils.showShort("电话获取失败")
                return@click
            }
            // service_tel is asserted non-null, so a config without it throws here.
            Util.callWithPermission(this, config.service_tel!!)
        }
    }

    override fun initData() {
    }
}
