/*
 * Builds a nested-scroll bottom section: its header holds a tab strip and its content is a
 * ViewPager of fragments. The QMUI base layout obtains the two views through onCreateHeaderView
 * and onCreateContentView, and it uses the two height overrides for layout and the sticky point.
 * bindDataAndSetAdapter needs both views to exist first, because it dereferences them with !!. It
 * attaches the adapter and indicator once, then rebuilds the tabs on every call.
 */
package com.garvefen.healthdoctor.taskBoard.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.blankj.utilcode.util.BarUtils
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomDelegateLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.widget.CxydQMUITabIndicator
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.widget.CustomFragmentPagerAdapter
import com.garvefen.healthdoctor.widget.NestedViewPager

/**
 * 任务看板底部：吸顶的Tab头部 + ViewPager内容，TabSegment与ViewPager联动
 */
class TaskBottomView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : QMUIContinuousNestedBottomDelegateLayout(context, attrs, defStyleAttr) {

    /**
     * Both fields stay null until the base class asks for the content and header views.
     */
    private var mViewPager: NestedViewPager? = null
    private var articleTabSegment: QMUITabSegment? = null

    override fun onCreateHeaderView(): View {
        //头部的布局
        val headerView = LayoutInflater.from(context).inflate(R.layout.task_header_view, null, false)
        articleTabSegment = headerView.findViewById(R.id.articleTabSegment)
        return headerView
    }

    override fun onCreateContentView(): View {
        //ViewPager及列表
        mViewPager = NestedViewPager(context)
        // FragmentPagerAdapter places fragment views into a container found by id, so this pager,
        // built in code, needs a generated id.
        mViewPager!!.id = generateViewId()
        // Keeps up to five pages on each side of the current one alive, so switching tabs does not
        // recreate their fragments.
        mViewPager!!.offscreenPageLimit = 5

        return mViewPager!!
    }

    override fun getHeaderHeightLayoutParam(): Int {
        return QMUIDisplayHelper.dp2px(context, 88)
    }

    override fun getHeaderStickyHeight(): Int {
        // Adds the status bar height to 128dp. For example, at density 3 that is the status bar
        // pixels plus 384px.
        return  BarUtils.getStatusBarHeight() + QMUIDisplayHelper.dp2px(context, 128)
    }

    /**
     * The default sizes are 16sp for both states, so by default a selected tab differs only by its
     * bold typeface and darker color.
     */
    fun bindDataAndSetAdapter(
        fm: FragmentManager, fragments: List<Fragment>, pageTitles: List<String>,
        normalColor: Int = Color.parseColor("#9092A5"),
        selectColor: Int = Color.parseColor("#242323"),
        normalTextSize: Int = QMUIDisplayHelper.sp2px(context, 16),
        selectedTextSize: Int = QMUIDisplayHelper.sp2px(context, 16)
    ) {
        // The adapter and indicator are set only on the first call. Later calls keep the original
        // fragments and refresh only the tab titles and styling.
        if (mViewPager!!.adapter == null) {
            mViewPager!!.adapter = CustomFragmentPagerAdapter(fm, fragments, pageTitles)

            val indicator = CxydQMUITabIndicator(
                QMUIDisplayHelper.dp2px(context, 2),
                false,
                false,
                QMUIDisplayHelper.dp2px(context, 40),
                R.attr.tab_indicator_fix_doctor_color)

            articleTabSegment!!.setIndicator(indicator)
        }

        // One builder is reused for every tab, and setText replaces the title before each build.
        // The reset call clears old tabs so repeated calls do not duplicate them.
        val builder = articleTabSegment!!.tabBuilder()
        articleTabSegment!!.reset()
        pageTitles.forEach { title ->
            articleTabSegment!!.addTab(
                builder.setText(title)
                    .setDynamicChangeIconColor(false)
                    .setIconPosition(1)
                    .skinChangeNormalWithTintColor(false)
                    .skinChangeSelectedWithTintColor(false)
                    .setTextSize(normalTextSize, selectedTextSize)
                    .setTypeface(Typeface.DEFAULT, Typeface.DEFAULT_BOLD)
                    .setColor(normalColor, selectColor)
                    .build(context)
            )
        }

        articleTabSegment!!.setMode(0)
        // Passing false keeps the tabs built above instead of taking titles from the adapter.
        articleTabSegment!!.setupWithViewPager(mViewPager, false)

        // Both rows are looked up in this layout's view tree, so one of its children must contain
        // them.
        findViewById<LinearLayout>(R.id.llQuickAdd).visible()
        findViewById<LinearLayout>(R.id.llQuickSelect).visible()
    }
}
