/*
 * Activity base whose onCreate sets the layout before initView, so views can be found there, and
 * runs initData last; subclasses supply all three.
 */
package com.garvefen.common.androidktx.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity基类：设置getLayoutId()的布局，再依次调用initView、initData
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView()
        initData()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()
}
