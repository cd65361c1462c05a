/*
 * Shows a bottom popup with two ViewPager pages, the meeting files and the first member's info,
 * both built from roomMeetSource. Its size and docking edge follow the rotation passed in:
 * ROTATION_0 and ROTATION_180 dock it at the bottom, and other rotations dock it at the right. The
 * tab styling and the pager stay in sync through one page-change listener, which is removed in
 * onDestroy.
 */
package com.garvefen.roommeet.call.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.Surface
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ScreenUtils
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.androidktx.core.bindFragment
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.bean.RoomMeetSource
import com.garvefen.roommeet.call.fragment.FileBrowseFragment
import com.garvefen.roommeet.call.fragment.VipUserInfoFragment

/**
 * 会议资料：资料文件 || 会员信息
 */
class FileManagerDialog(
    context: Context,
    private var rotation: Int,
    var roomMeetSource: RoomMeetSource
) : BottomPopupView(context) {

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_room_file_manager
    }

    override fun onCreate() {
        super.onCreate()
        (bottomPopupContainer.layoutParams as FrameLayout.LayoutParams).also {
            it.gravity = getLayoutGravity()
        }.apply {
            bottomPopupContainer.layoutParams = this
        }

        val fragmentList = mutableListOf<Fragment>()
        fragmentList.add(FileBrowseFragment.newInstance(roomMeetSource.hostData, roomMeetSource.openData))
        // A null or empty openUserInfo passes null to the fragment.
        fragmentList.add(VipUserInfoFragment.newInstance(roomMeetSource.openUserInfo?.firstOrNull()))
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // A limit of 2 covers both pages, so neither page is destroyed when switching.
        viewPager.offscreenPageLimit = 2
        // The context must be a FragmentActivity for this cast to succeed.
        viewPager.bindFragment((context as FragmentActivity).supportFragmentManager, fragmentList)
        viewPager.addOnPageChangeListener(listener)
        // Styles tab 0 as selected at the start, because onPageSelected does not fire for the
        // initial page.
        setTabView(0)

        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tabOne).setOnClickListener {
            viewPager.currentItem = 0
        }
        findViewById<TextView>(R.id.tabTwo).setOnClickListener {
            viewPager.currentItem = 1
        }
    }

    private val listener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            setTabView(position)
        }
    }

    /**
     * Tab样式：选中的Tab蓝底白字
     */
    private fun setTabView(position: Int) {
        listOf(findViewById<TextView>(R.id.tabOne), findViewById<TextView>(R.id.tabTwo))
            .forEachIndexed { index, tab ->
                tab.setTextColor(if (index == position) Color.WHITE else Color.parseColor("#3B3E45"))
                tab.setBackgroundColor(if (index == position) Color.parseColor("#4971FF") else Color.TRANSPARENT)
            }
    }

    override fun getInternalFragmentNames(): MutableList<String> {
        return mutableListOf(FileBrowseFragment::class.java.simpleName, VipUserInfoFragment::class.java.simpleName)
    }

    override fun getPopupWidth(): Int {
        // The shorter screen side, for example 1080 on a 1080x2340 screen in either orientation.
        return ScreenUtils.getScreenWidth().coerceAtMost(ScreenUtils.getScreenHeight())
    }

    /**
     * 竖屏为屏幕高的80%，横屏为整个屏幕高
     */
    override fun getPopupHeight(): Int {
        // Example: an app height of 2000 px at ROTATION_0 gives 1600.
        return when (rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> (ScreenUtils.getAppScreenHeight() * 0.8).toInt()
            else -> ScreenUtils.getAppScreenHeight()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<ViewPager>(R.id.viewPager).removeOnPageChangeListener(listener)
    }

    private fun getLayoutGravity(): Int {
        return when (rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> Gravity.BOTTOM
            else -> Gravity.RIGHT
        }
    }
}
