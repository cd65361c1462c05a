package com.garvefen.healthdoctor.sysMsg.act

import android.graphics.Color
import android.graphics.Typeface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.network.Status
import com.garvefen.common.widget.CxydQMUITabIndicator
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.sysMsg.fragment.NoticeFragment
import com.garvefen.healthdoctor.sysMsg.vm.MessageViewModel
import com.garvefen.healthdoctor.widget.CustomFragmentPagerAdapter

class WorkNoticeActivity : TitleBarActivity() {
    lateinit var mViewModel: MessageViewModel
    val listFragment = mutableListOf<Fragment>()
    override fun initView() {
        super.initView()
        titleBar().setTitle("工作提醒")
        listFragment.add(NoticeFragment.newInstance(2))
        listFragment.add(NoticeFragment.newInstance(0))
    }

    override fun initData() {
        mViewModel = getVM(MessageViewModel::class.java)
        mViewModel.messageStatisticLiveData.observe(this, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    val data = it.data
                    data?.apply {
                        val pageTitles = mutableListOf(
                            "未读消息(${if (this.unReadTotal > 99) "99+" else this.unReadTotal})",
                            "全部消息(${if (this.allTotal > 99) "99+" else this.allTotal})"
                        )
                        bindDataAndSetAdapter(
                            supportFragmentManager, listFragment, pageTitles)
                    }
                }
                else -> {}
            }
        })
        LiveEventBus.get<Any>("IntentionSystemMessage").observe(this, Observer {
            mViewModel.getMessageStatistic()
        })
    }

    override fun onResume() {
        super.onResume()
        mViewModel.getMessageStatistic()
    }

    override fun getBodyLayout(): Int {
        return R.layout.activity_work_notice
    }

    private fun bindDataAndSetAdapter(fm: FragmentManager, fragments: List<Fragment>, pageTitles: List<String>,
                                      normalColor: Int= Color.parseColor("#9092A5"),
                                      selectColor: Int = Color.parseColor("#242323"),
                                      normalTextSize: Int = QMUIDisplayHelper.sp2px(this,16),
                                      selectedTextSize: Int = QMUIDisplayHelper.sp2px(this,16)) {

        //adapter
        if (findViewById<ViewPager>(R.id.mViewPager).adapter == null) {
            findViewById<ViewPager>(R.id.mViewPager).adapter =
                CustomFragmentPagerAdapter(fm, fragments, pageTitles)
            //Tab显示器
            val tabIndicator = CxydQMUITabIndicator(
                QMUIDisplayHelper.dp2px(this, 2),//tab底部条height
                false,
                false,
                QMUIDisplayHelper.dp2px(this, 40),
                R.attr.tab_indicator_fix_doctor_color
            )
            findViewById<QMUITabSegment>(R.id.TabSegment).setIndicator(tabIndicator)
        }
        //Tab
        val builder = findViewById<QMUITabSegment>(R.id.TabSegment).tabBuilder()
        findViewById<QMUITabSegment>(R.id.TabSegment).reset()

        for (title in pageTitles) {
            findViewById<QMUITabSegment>(R.id.TabSegment).addTab(
                builder.setText(title)
                    .setDynamicChangeIconColor(false)//Icon是否根据选中状态改变
                    .setIconPosition(1)
                    .skinChangeNormalWithTintColor(false)//是否根据皮肤更换Tab正常状态下的颜色
                    .skinChangeSelectedWithTintColor(false)//是否根据皮肤更换Tab选中状态下的颜色
                    .setTextSize(normalTextSize, selectedTextSize)
                    .setTypeface(Typeface.DEFAULT, Typeface.DEFAULT_BOLD)
                    .setColor(normalColor, selectColor)//正常与选中状态的文字颜色
                    .build(this)
            )
        }
        //刷新
        findViewById<QMUITabSegment>(R.id.TabSegment).setMode(QMUITabSegment.MODE_FIXED)
        findViewById<QMUITabSegment>(R.id.TabSegment).setupWithViewPager(findViewById(R.id.mViewPager), false)
    }
}
