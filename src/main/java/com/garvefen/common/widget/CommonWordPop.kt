/*
 * A bottom popup that pages between two CommonWordFragment instances, the second created with the
 * is_custom flag set, and closes itself when an ActionSendCommonWord event is posted on
 * LiveEventBus. onCreate builds the pager, keeps the two tab labels' colours in step with the
 * selected page, and starts observing that event against the host's lifecycle. onDismiss stops
 * observing and removes the fragments. Both methods cast the context, so the host must be a
 * FragmentActivity.
 */
package com.garvefen.common.widget

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindFragment
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.frag.CommonWordFragment
import kotlinx.android.synthetic.main.popup_common_word.view.*

class CommonWordPop(context: Context): BottomPopupView(context) {

    // Kept in a field so onDismiss can remove this same observer instance.
    private val sendObserver = Observer<Any> {
        //如果发送信息，直接关闭快速聊天
        dismiss()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_common_word
    }

    override fun onCreate() {
        super.onCreate()
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        val fragments = arrayOf(CommonWordFragment(),
                CommonWordFragment().apply {
                    this.arguments = Bundle().apply {
                        this.putBoolean("is_custom", true)
                    }
                })
        vp_common_language.bindFragment(fragmentManager, fragments.toList())
                .addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int
                    ) {}

                    override fun onPageScrollStateChanged(state: Int) {}

                    // Page 0 is the default list and any other page is the custom one; the tab for
                    // the shown page gets the dark colour.
                    override fun onPageSelected(position: Int) {
                        if (position == 0) {
                            tabDefault.setTextColor(Color.parseColor("#111111"))
                            tabCustom.setTextColor(Color.parseColor("#999999"))
                        } else {
                            tabDefault.setTextColor(Color.parseColor("#999999"))
                            tabCustom.setTextColor(Color.parseColor("#111111"))
                        }
                    }
                })
        tabDefault.click {
            vp_common_language.currentItem = 0
        }
        tabCustom.click {
            vp_common_language.currentItem = 1
        }
        LiveEventBus.get("ActionSendCommonWord").observe(context as LifecycleOwner, sendObserver)
    }

    override fun onDismiss() {
        super.onDismiss()
        LiveEventBus.get("ActionSendCommonWord").removeObserver(sendObserver)
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        // Removes every fragment in the activity's manager whose simple class name is
        // CommonWordFragment, not only this popup's. Allowing state loss means a dismiss after the
        // activity has saved its state does not throw.
        fragmentManager.fragments?.let {
            for (fragment in it) {
                if (fragment.javaClass.simpleName == "CommonWordFragment") {
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                }
            }
        }
    }
}
