/*
 * Pages a fixed list of fragments in a ViewPager, resuming only the current page, and tracks which
 * page is primary so the current one can be reached as a BaseBottomScrollFragment.
 */
package com.garvefen.healthdoctor.widget

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.qmuiteam.qmui.nestedScroll.IQMUIContinuousNestedScrollCommon

class CustomFragmentPagerAdapter(fm: FragmentManager, private var fragments: List<Fragment>, private var pageTitles: List<String>? = null) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Stays -1, and mCurrentItemView stays null, until setPrimaryItem first runs.
     */
    var mCurrentPosition = -1
    var mCurrentItemView: BaseBottomScrollFragment? = null
    private var mOnScrollNotifier: IQMUIContinuousNestedScrollCommon.OnScrollNotifier? = null

    fun setmOnScrollNotifier(mOnScrollNotifier: IQMUIContinuousNestedScrollCommon.OnScrollNotifier?) {
        this.mOnScrollNotifier = mOnScrollNotifier
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        // The cast throws ClassCastException if any page in fragments is not a
        // BaseBottomScrollFragment.
        mCurrentItemView = `object` as BaseBottomScrollFragment
        mCurrentPosition = position
        // Reinjects on every primary change, so the page swiped to receives the notifier too.
        if (mOnScrollNotifier != null) {
            mCurrentItemView?.injectScrollNotifier(mOnScrollNotifier!!)
        }
    }
}
