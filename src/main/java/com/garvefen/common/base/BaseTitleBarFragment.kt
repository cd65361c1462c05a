/*
 * Fragment base that inflates the subclass body layout into flBody of a shared title-bar layout.
 * It sizes the fakeTitleBar placeholder to the status bar height (at least 30 dp) and wires the
 * title bar's left image to back navigation.
 */
package com.garvefen.common.base

import android.view.View
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import com.necer.utils.CalendarUtil
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.util.AppUtils

abstract class BaseTitleBarFragment : NewBaseFragment()  {

    override fun initView(rootView: View) {
        when(getBodyView()){
            // A body id of 0 returns before the placeholder sizing and back wiring, so neither
            // happens.
            0 -> return
            else -> requireView().findViewById<FrameLayout>(R.id.flBody)
                .addView(View.inflate(requireContext(), getBodyView(), null))
        }

        val mLayoutParams = requireView().findViewById<View>(R.id.fakeTitleBar).layoutParams
        var topMargin = try {
            AppUtils.getStatusBarHeight(requireContext())
        }catch (e: Exception){
            e.printStackTrace()
            0
        }
        // 刘海屏 默认 状态栏高度
        val minTopMargin= CalendarUtil.dp2px(requireContext(), 30)
        // At density 3, a 24 px status bar is raised to 90 px.
        if(topMargin == 0 || topMargin < minTopMargin){
            topMargin = minTopMargin.toInt()
        }
        //平行组件需要修改高度
        mLayoutParams.height = topMargin
        requireView().findViewById<View>(R.id.fakeTitleBar).layoutParams = mLayoutParams
        //返回点击事件
        requireView().findViewById<TitleBar>(R.id.titleBar).leftImageView().click { onBackPressed() }
    }


    /**
     * Looks up the view on each call and throws if the fragment has no view.
     */
    fun titleBar() = requireView().findViewById<TitleBar>(R.id.titleBar)

    override fun getLayoutViewId(): Int {
        return R.layout.base_title_bar_fragment
    }


    @LayoutRes
    abstract fun getBodyView(): Int
}
