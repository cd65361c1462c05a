/*
 * Shows a bottom popup with a two-page pager of common-word fragments: a plain CommonWordFragment
 * first, then one created with is_custom set to true. Tapping a tab label switches pages, and
 * selecting a page recolors the labels so the current one is dark and the other grey. While open,
 * the popup listens on the ActionSendCommonWord event channel and dismisses itself on any post. On
 * dismiss it drops that listener and removes the CommonWordFragment instances from the activity's
 * fragment manager. The context must be a FragmentActivity, because both creation and dismissal
 * cast it.
 */
package com.garvefen.common.im.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindFragment
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.im.fragment.CommonWordFragment

/**
 * 常用语弹窗
 */
class CommonWordPop(context: Context) : BottomPopupView(context) {
    override fun getImplLayoutId(): Int = R.layout.popup_common_word

    /**
     * Kept as a field so the same instance can be unregistered in onDismiss; any payload closes
     * the popup.
     */
    private val sendObserver = Observer<Any> {
        dismiss()
    }

    override fun onCreate() {
        super.onCreate()
        val manger = (context as FragmentActivity).supportFragmentManager
        val bundle = Bundle()
        bundle.putBoolean("is_custom", true)
        val f = CommonWordFragment().also {
            it.arguments = bundle
        }
        // List order sets the pager index, so index 0 is the default page and index 1 the custom
        // page, matching the tab handlers below.
        val dFragments = listOf(CommonWordFragment(), f)
        val vpLanguage = findViewById<ViewPager>(R.id.vp_common_language)
        vpLanguage.bindFragment(manger, dFragments)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    if (position == 0) {
                        findViewById<TextView>(R.id.tabDefault).setTextColor(Color.parseColor("#111111"))
                        findViewById<TextView>(R.id.tabCustom).setTextColor(Color.parseColor("#999999"))
                    } else {
                        findViewById<TextView>(R.id.tabDefault).setTextColor(Color.parseColor("#999999"))
                        findViewById<TextView>(R.id.tabCustom).setTextColor(Color.parseColor("#111111"))
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

            })

        // 默认
        findViewById<TextView>(R.id.tabDefault).click {
            findViewById<ViewPager>(R.id.vp_common_language).currentItem = 0
        }

        // 自定义
        findViewById<TextView>(R.id.tabCustom).click {
            findViewById<ViewPager>(R.id.vp_common_language).currentItem = 1
        }
        // Tied to the activity's lifecycle rather than the popup's, so onDismiss has to remove it
        // explicitly.
        LiveEventBus.get<Any>("ActionSendCommonWord").observe(context as LifecycleOwner, sendObserver)


    }

    override fun onDismiss() {
        super.onDismiss()
        LiveEventBus.get<Any>("ActionSendCommonWord").removeObserver(sendObserver)
        val manager = (context as FragmentActivity).supportFragmentManager
        val dFragments = manager.fragments
        dFragments.forEach {
            // Matches by simple class name, so every fragment of that class in the activity is
            // removed, whichever code added it.
            if (it::class.java.simpleName.equals("CommonWordFragment")) {
                manager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }
}
