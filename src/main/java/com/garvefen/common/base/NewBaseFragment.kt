/*
 * Provides a QMUI fragment base that inflates the subclass's layout, then runs the subclass's view
 * setup and then its data loading. Two helpers compute a top offset as the status bar height with
 * a 30-unit minimum. initBack also applies that offset as a top margin, makes a TitleBar's left
 * image pop the back stack, and pushes a second view further down.
 */
package com.garvefen.common.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.necer.utils.CalendarUtil
import com.qmuiteam.qmui.arch.QMUIFragment
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.util.AppUtils

/**
 * fragment基类
 */
abstract class NewBaseFragment : QMUIFragment() {

    abstract fun getLayoutViewId(): Int

    abstract fun initView(rootView: View)

    abstract fun initData()

    override fun onCreateView(): View {
        return LayoutInflater.from(requireContext()).inflate(getLayoutViewId(), null)
    }

    override fun onViewCreated(rootView: View) {
        super.onViewCreated(rootView)
        // initView runs first so that initData can use views that are already bound.
        initView(rootView)
        initData()
    }

    /**
     * 把view的上边距设为状态栏高度(至少30dp)，topView再额外下移44dp，返回所用的高度
     */
    fun initBack(view: View, topView: View?): Int {

        var lp = view!!.getLayoutParams() as ViewGroup.MarginLayoutParams
        var statusBarH = 0; //状态栏高度
        try {
            statusBarH = AppUtils.getStatusBarHeight(getActivity());//状态栏高度
        } catch (e: Exception) {
            e.printStackTrace();
        }
        var contentsPaddingTop = CalendarUtil.dp2px(getActivity(), 30).toInt();

        // A lookup failure leaves 0, which also takes the minimum; for example, 24px against 30dp
        // = 90px at density 3 gives 90.
        if (statusBarH == 0 || statusBarH < contentsPaddingTop)
            statusBarH = contentsPaddingTop;

        lp!!.setMargins(
            lp.leftMargin, statusBarH,
            lp.rightMargin, lp.bottomMargin
        );
        view.layoutParams = lp;
        if (view is TitleBar) {
            view.leftImageView().click2 { popBackStack() }
        }

        //位置平移
        if (topView != null) {
            var lpRel = topView.getLayoutParams() as ViewGroup.MarginLayoutParams
            // The second view moves down by the offset plus a 44dp bar height; for example, margin
            // 0 + 90 + 132px at density 3 gives 222.
            lpRel!!.setMargins(
                lpRel.leftMargin, lpRel.topMargin + statusBarH + SizeUtils.dp2px(
                    44f
                ),
                lpRel.rightMargin, lpRel.bottomMargin
            );
            topView.layoutParams = lpRel;
        }
        return statusBarH;
    }

    /**
     * 得到的是状态栏高度和30pt的最大值
     */
    fun getMarginTopSize(): Int {
        var statusBarH = 0; //状态栏高度
        try {
            statusBarH = AppUtils.getStatusBarHeight(getActivity());//状态栏高度
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The minimum here is measured in pt, not the dp used by initBack, so the two helpers can
        // return different values on the same device.
        var contentsPaddingTop = AdaptScreenUtils.pt2Px(30f)
        if (statusBarH == 0 || statusBarH < contentsPaddingTop)
            statusBarH = contentsPaddingTop

        return statusBarH
    }
}
