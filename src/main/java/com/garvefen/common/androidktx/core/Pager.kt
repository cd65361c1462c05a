/*
 * Attaches a list of fragments and optional titles to a ViewPager through one private builder; the
 * two public entry points differ only in the FragmentPagerAdapter behavior they pass.
 */
package com.garvefen.common.androidktx.core

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager显示fragments，pageTitles为各页标题
 */
fun ViewPager.bindFragment(
    fm: FragmentManager,
    fragments: List<Fragment>,
    pageTitles: List<String>? = null
): ViewPager = bindFragment(fm, fragments, pageTitles, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT)

/**
 * 同bindFragment，但只有当前页的fragment进入resumed状态（懒加载的fragment在onResume时才加载）
 */
fun ViewPager.bindFragmentBeHavior(
    fm: FragmentManager,
    fragments: List<Fragment>,
    pageTitles: List<String>? = null
): ViewPager = bindFragment(fm, fragments, pageTitles, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

@Suppress("DEPRECATION")
private fun ViewPager.bindFragment(
    fm: FragmentManager,
    fragments: List<Fragment>,
    pageTitles: List<String>?,
    behavior: Int
): ViewPager {
    // BEHAVIOR_SET_USER_VISIBLE_HINT (bindFragment) also resumes the neighbouring loaded pages.
    // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the shown page, which is what
    // PagerLazyFragment relies on.
    adapter = object : FragmentPagerAdapter(fm, behavior) {
        // The adapter reads the caller's list directly: each position needs a fragment, and
        // getCount follows the list's current size.
        override fun getItem(position: Int) = fragments[position]
        override fun getCount() = fragments.size
        // Titles are optional per page: a null or short list gives null for every page past its
        // end.
        override fun getPageTitle(position: Int): CharSequence? = pageTitles?.getOrNull(position)
    }
    return this
}
