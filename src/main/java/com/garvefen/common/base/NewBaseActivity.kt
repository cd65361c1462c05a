/*
 * Base activity for QMUI fragment screens. It sets a light-mode, transparent status bar, then
 * scales every resource lookup to a 375-unit design width. It also provides keyboard helpers and
 * initBack, which pushes a header, and optionally a second view, down below the status bar.
 */
package com.garvefen.common.base

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.BarUtils
import com.necer.utils.CalendarUtil
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.util.AppUtils

abstract class NewBaseActivity: QMUIFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        BarUtils.setStatusBarLightMode(this, isLightMode())
        // setStatusBarColor returns a view, and that view gets the getStatusBarColor() resource as
        // its background.
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT).setBackgroundResource(getStatusBarColor())
        super.onCreate(savedInstanceState)
    }
    override fun getResources(): Resources {
        return AdaptScreenUtils.adaptWidth(super.getResources(), 375)
    }
    open fun getStatusBarColor(): Int {
        return android.R.color.transparent
    }
    open fun isLightMode(): Boolean {
        return true
    }

    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of whichever view is passed in, so that view must be attached to a
        // window.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        // Focus is requested first so that showSoftInput has a focused view to target.
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, 0)
    }

    fun initBack(view: View, topView: View? = null) {
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        var statuHeight = try {
            AppUtils.getStatusBarHeight(this)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }

        // Example: at a density of 3, this minimum is 90px. A 72px status bar, or a failed lookup
        // that gives 0, therefore becomes a 90px top margin.
        val bFixHeight = CalendarUtil.dp2px(this, 30)

        if (statuHeight == 0 || statuHeight < bFixHeight) {
            statuHeight = bFixHeight.toInt()
        }
        lp.topMargin = statuHeight
        view.layoutParams = lp
        if (view is TitleBar) {
            view.leftImageView().click2 {
                finish()
            }
        }
        if (topView != null) {
            val ll = topView.layoutParams as ViewGroup.MarginLayoutParams
            // The offset is added to topView's existing margin, so calling initBack again stacks
            // it further.
            ll.topMargin = statuHeight + ll.topMargin
            topView.layoutParams = ll
        }
    }


}
