/*
 * Base activity that styles the status bar, makes resources scale so that 375 dp spans the screen
 * width, and gives subclasses two helpers. initBack moves a title view below the status bar and
 * can push a content view below that. showErrMsg shows a centered black toast. Subclasses change
 * the bar styling through getStatusBarColor and isLightMode, which onCreate reads.
 */
package com.garvefen.common.base

import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.necer.utils.CalendarUtil
import com.garvefen.common.androidktx.base.BaseActivity
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.util.AppUtils

/**
 * @描述: 默认375dp
 * <p>
 *     {@link BaseActivity}
 */
abstract class AdaptActivity: BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        // Bar styling is applied before super.onCreate, and both values come from hooks, so
        // subclasses can change them without overriding onCreate.
        BarUtils.setStatusBarLightMode(this, isLightMode())
        //绘制全面
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)
            .setBackgroundResource(getStatusBarColor())
        super.onCreate(savedInstanceState)
    }

    open fun getStatusBarColor() = android.R.color.transparent

    open fun isLightMode() = true

    override fun getResources(): Resources {
        // Every resource lookup through this activity goes through adaptWidth, so dp sizes are
        // scaled against a 375 dp design width.
        return AdaptScreenUtils.adaptWidth(super.getResources(), 375)
    }

    /**
     * Both views must have MarginLayoutParams or the cast throws. Example at density 3: a 24 px
     * status bar is raised to the 90 px minimum. A topView with topMargin 10 becomes 90+10+132 (44
     * dp), and 232 is returned. Each call adds to topView's existing margin again.
     */
    open fun initBack(view: View, topView: View? = null): Int{
        //整体偏移 到任意view
        var mLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        var statusBarHeight = try {
            AppUtils.getStatusBarHeight(this)
        }catch (e: Exception){
            e.printStackTrace()
            0
        }
        // 刘海屏 默认 状态栏高度
        val minStatusBarHeight = CalendarUtil.dp2px(this, 30)
        if(statusBarHeight == 0 || statusBarHeight < minStatusBarHeight){
            statusBarHeight = minStatusBarHeight.toInt()
        }
        mLayoutParams.topMargin = statusBarHeight
        view.layoutParams = mLayoutParams
        //返回点击事件
        if(view is TitleBar){
            view.leftImageView().click2 { onBackPressed() }
        }
        //偏移总高度 最当前区域
        if(topView != null){
            mLayoutParams = topView.layoutParams as ViewGroup.MarginLayoutParams
            mLayoutParams.topMargin = statusBarHeight + mLayoutParams.topMargin + SizeUtils.dp2px(44f)
            topView.layoutParams = mLayoutParams
            return mLayoutParams.topMargin
        }
        return statusBarHeight
    }

    /**
     * 自定义错误信息
     */
    fun showErrMsg(msg: String?){
        // A null or empty message shows nothing.
        msg?.takeIf { it.isNotEmpty() }?.run {
            ToastUtils.make()
                .setGravity(Gravity.CENTER, 0, 0)
                .setBgColor(Color.parseColor("#000000"))
                .setTextColor(Color.parseColor("#FFFFFF"))
                .show(this)
        }
    }
}
