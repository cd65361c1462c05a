/*
 * Shows invite records as two pages, one per upload state, in a ViewPager linked to a tab segment.
 * initData fills the title and fragment lists in parallel, then bindDataAndSetAdapter attaches the
 * adapter and indicator once and rebuilds the tabs on each call.
 */
package com.garvefen.healthdoctor.intention.act

import android.graphics.Color
import android.graphics.Typeface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.widget.CxydQMUITabIndicator
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.fragment.InviteStateFragment
import com.garvefen.healthdoctor.widget.CustomFragmentPagerAdapter
import kotlinx.android.synthetic.main.activity_invite_his.*

/**
 *邀请记录
 */
class InviteHistoryActivity : TitleBarActivity() {
    private val listTemplateFragmentData = mutableListOf<InviteStateFragment>()
    private val listTitle: MutableList<String> = mutableListOf()

    override fun getBodyLayout(): Int = R.layout.activity_invite_his

    override fun initView() {
        super.initView()
        titleBar().setTitle("邀请记录")
    }

    override fun initData() {

        // Titles and fragments are added in the same order, so index 0 pairs "未上传" with state 0
        // and index 1 pairs "已上传" with state 1.
        listTitle.add("未上传")
        listTitle.add("已上传")
        listTemplateFragmentData.add(InviteStateFragment.newInstance(0))
        listTemplateFragmentData.add(InviteStateFragment.newInstance(1))

        val manager = supportFragmentManager
        bindDataAndSetAdapter(manager, listTemplateFragmentData, listTitle)
    }

    fun getListTitle(): List<String> {
        return listTitle
    }

    private fun bindDataAndSetAdapter(
        fm: FragmentManager,
        fragments: List<Fragment>,
        pageTitles: List<String>,
        normalColor: Int = Color.parseColor("#9092A5"),
        selectColor: Int = Color.parseColor("#242323"),
        normalTextSize: Int = QMUIDisplayHelper.sp2px(this, 16),
        selectedTextSize: Int = QMUIDisplayHelper.sp2px(this, 16)
    ) {

        // The adapter and indicator are set only when no adapter exists yet, and later calls only
        // rebuild the tabs.
        if (mViewPager.adapter == null) {
            mViewPager.adapter = CustomFragmentPagerAdapter(fm, fragments, pageTitles)

            val margin = QMUIDisplayHelper.dp2px(this, 40)
            //指示器宽度自定义
            val display = CxydQMUITabIndicator(
                QMUIDisplayHelper.dp2px(this, 2), false, false, margin,
                R.attr.tab_indicator_fix_doctor_color
            )
            TabSegment.setIndicator(display)
        }

        val builder = TabSegment.tabBuilder()
        // Clearing the old tabs first stops a repeat call from doubling them.
        TabSegment.reset()

        // One builder is reused, and each setter runs again for every title, so all tabs share one
        // style and differ only in text. Both sizes default to 16sp, so the selected tab is marked
        // only by bold type and a darker color.
        for (title in pageTitles) {
            val tab = builder.setText(title)
                .setDynamicChangeIconColor(false) //不自动为 icon 染色
                .setIconPosition(1)
                .skinChangeNormalWithTintColor(false) //设置皮肤时不为 icon 染色
                .skinChangeSelectedWithTintColor(false) //设置皮肤时不为 icon 染色
                .setTextSize(normalTextSize, selectedTextSize)
                .setTypeface(Typeface.DEFAULT, Typeface.DEFAULT_BOLD)
                .setColor(normalColor, selectColor)
                .build(this)

            TabSegment.addTab(tab)
        }
        // 固定模式
        TabSegment.setMode(1)
        // The false argument keeps the tabs built above instead of taking titles from the adapter.
        TabSegment.setupWithViewPager(mViewPager, false)
    }
}
