/*
 * Builds a meeting centre screen: a title bar, a three-page pager of meeting history lists, and a
 * top tab strip bound to that pager by position. initView creates the pages and the tab labels,
 * and records the selected page. onResume and onPause track whether the fragment is visible.
 * initData listens for "RoomVideoMsg" events and sets or clears a red dot on the first tab. It
 * does this from the selected page, visibility and a per-user count stored in shared preferences,
 * and then refreshes the desktop badge.
 */
package com.garvefen.healthdoctor.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.necer.utils.CalendarUtil
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.garvefen.common.androidktx.core.bindFragmentBeHavior
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.widget.TabBar
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.util.AppUtils
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.CxydQMUITabIndicator
import com.garvefen.healthdoctor.R
import com.garvefen.roommeet.call.fragment.MeetHistoryFrament

@Suppress("DEPRECATION")
class RoomMeetCenterFragment : NewBaseFragment() {
    /**
     * True only between onResume and onPause. The event observer reads it to tell whether the
     * first page is actually in front of the user.
     */
    var fragmentOnShow = false
    /**
     * Changed only by onPageSelected. It starts at 0, which matches the pager's initial page.
     */
    private var selectPagePosition = 0
    override fun getLayoutViewId(): Int {
        return R.layout.fragment_room_meet_center
    }

    override fun initView(rootView: View) {
        requireView().findViewById<TitleBar>(R.id.title_bar).apply {
            initTitle(this)
        }

        // Page i shows history type i (0, 1, 2). The tabs are matched to pages by position, so
        // this order must match the order of the labels added to list below.
        val types = mutableListOf(
            MeetHistoryFrament.newInstance(0),
            MeetHistoryFrament.newInstance(1),
            MeetHistoryFrament.newInstance(2)
        )

        // list is a fragment field that outlives the view, so clearing it stops a recreated view
        // from appending a second set of labels.
        list.clear()
        list.add(TabBar.Tab("待开始"))
        list.add(TabBar.Tab("进行中"))
        list.add(TabBar.Tab("已结束"))


        // A limit of 3 covers both neighbours any page in a three-page pager can have, so no
        // history page is torn down while swiping.
        requireView().findViewById<ViewPager>(R.id.roomVp).offscreenPageLimit = types.size
        requireView().findViewById<ViewPager>(R.id.roomVp).bindFragmentBeHavior(
            childFragmentManager,
            types
        )

        requireView().findViewById<ViewPager>(R.id.roomVp).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                p0: Int,
                p1: Float,
                p2: Int
            ) {

            }

            override fun onPageSelected(positon: Int) {
                selectPagePosition = positon
            }

            override fun onPageScrollStateChanged(p0: Int) {

            }

        })


        // One builder is reused for every tab; each pass sets new text and build() produces a
        // separate tab.
        val builder = requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment).tabBuilder()
        // Drops any tabs from an earlier view before the loop adds one tab per label.
        requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment).reset()
        list.forEach {
            requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment).addTab(
                builder.setText(it.text)
                    .setDynamicChangeIconColor(false)
                    .skinChangeNormalWithTintColor(false)
                    .skinChangeSelectedWithTintColor(false)
                    .setTextSize(
                        QMUIDisplayHelper.sp2px(
                            requireContext(),
                            14
                        ),
                        QMUIDisplayHelper.sp2px(requireContext(), 14)
                    )
                    .setColor(
                        Color.parseColor("#D5D5D5"),
                        Color.parseColor("#FFFFFF")
                    ).build(requireContext())
            )
        }

        requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment)
            .setIndicator(
                CxydQMUITabIndicator(
                    QMUIDisplayHelper.dp2px(context, 2),
                    false,
                    true,
                    QMUIDisplayHelper.dp2px(
                        context,
                        16
                    )
                )
            )
        // Fixed mode spreads the three tabs evenly across the strip instead of scrolling.
        requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment).mode =
            QMUITabSegment.MODE_FIXED
        // false keeps the tabs built above instead of taking titles from the pager adapter.
        requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment).setupWithViewPager(
            requireView().findViewById<ViewPager>(R.id.roomVp),
            false
        )
    }

    override fun onResume() {
        super.onResume()
        fragmentOnShow = true
    }

    override fun onPause() {
        super.onPause()
        fragmentOnShow = false
    }

    /**
     * Holds one label per pager page, in page order; it is read only inside initView.
     */
    val list = mutableListOf<TabBar.Tab>()

    /**
     * 标题栏顶部外边距取状态栏高度，至少 30dp
     */
    private fun initTitle(view: TitleBar) {
        view.leftImageView().visibility = View.GONE // a tab page: nothing to go back to
        val marginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        // A failed lookup gives 0, which the check below turns into the 30dp minimum.
        val statusHeight =
            try {
                AppUtils.getStatusBarHeight(activity)
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
        val minStatusBarHeight = CalendarUtil.dp2px(activity, 30)

        // At density 3 the minimum is 90px: a 72px status bar gives 90, and a 120px one gives 120.
        marginLayoutParams.topMargin =
            if (statusHeight != 0 && statusHeight >= minStatusBarHeight) statusHeight else minStatusBarHeight.toInt()
        view.layoutParams = marginLayoutParams
    }

    override fun initData() {
        // Bound to the view lifecycle, so the observer stops when the view is destroyed. The event
        // payload is ignored, and the dot only changes when an event arrives, not on page swipes.
        LiveEventBus.get<Any>("RoomVideoMsg").observe(viewLifecycleOwner, Observer {
            // While the first page is showing, its dot is cleared whatever count is stored.
            if (selectPagePosition == 0 && fragmentOnShow) {
                requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment).getTab(0)
                    .clearSignCountOrRedPoint()
                requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment).notifyDataChanged()
            } else {
                // The key is built from the current user id, or 0 when there is no user; for
                // example, id 42 reads "42_room_video_num". Any count above 0 shows the dot.
                if (sp("chat_sp_group").getInt(
                        "${AppVm.user.value?.nowId ?: 0L}_room_video_num",
                        0
                    ) > 0
                ) {
                    requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment).getTab(0)
                        .setRedPoint()
                    requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment)
                        .notifyDataChanged()
                } else {
                    requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment).getTab(0)
                        .clearSignCountOrRedPoint()
                    requireView().findViewById<QMUITabSegment>(R.id.mTopTabSegment)
                        .notifyDataChanged()
                }
            }
            // Runs after every branch, so the desktop badge is refreshed on every event.
            AppVm.setDesktopRed()
        })
    }

    companion object {
        fun newInstance(): RoomMeetCenterFragment {
            // Arguments are an empty Bundle; the fragment reads none of them.
            val args = Bundle()
            val fragment = RoomMeetCenterFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
