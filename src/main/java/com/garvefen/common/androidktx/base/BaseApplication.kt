/*
 * Application base that publishes itself as mContext in onCreate. initApplication replaces
 * mContext and initializes AndroidKtxConfig, which onCreate alone does not do, so sp() needs
 * initApplication to have run.
 */
package com.garvefen.common.androidktx.base

import android.app.Application
import android.content.Context
import com.garvefen.common.androidktx.AndroidKtxConfig

/**
 * Application基类，mContext为全局的Application
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        mContext = this
    }

    /**
     * 初始化工具库，每个进程都要调用
     */
    open fun initApplication(context: Context) {
        mContext = context
        AndroidKtxConfig.init(context)
    }

    companion object {
        lateinit var mContext: Context
    }
}
