/*
 * Gives a fragment the bottom-view scroll operations of QMUI's continuous nested scroll by
 * forwarding each call to its qmuiRecyclerView. Until that view is assigned, the commands do
 * nothing and the numeric getters report 0, while scrollOffsetRange reports null.
 */
package com.garvefen.healthdoctor.widget

import android.os.Bundle
import com.qmuiteam.qmui.nestedScroll.IQMUIContinuousNestedScrollCommon
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomRecyclerView
import com.garvefen.common.base.NewBaseFragment

abstract class BaseBottomScrollFragment : NewBaseFragment() {

    var mOnScrollNotifier: IQMUIContinuousNestedScrollCommon.OnScrollNotifier? = null
    var qmuiRecyclerView: QMUIContinuousNestedBottomRecyclerView? = null

    fun consumeScroll(dyUnconsumed: Int) {
        qmuiRecyclerView?.consumeScroll(dyUnconsumed)
    }

    fun smoothScrollYBy(dy: Int, duration: Int) {
        qmuiRecyclerView?.smoothScrollYBy(dy, duration)
    }

    fun stopScroll() {
        qmuiRecyclerView?.stopScroll()
    }

    val contentHeight: Int
        get() = qmuiRecyclerView?.contentHeight ?: 0

    val currentScroll: Int
        get() = qmuiRecyclerView?.currentScroll ?: 0

    val scrollOffsetRange: Int?
        get() = qmuiRecyclerView?.scrollOffsetRange

    /**
     * The notifier is stored even when qmuiRecyclerView is still null, so it is kept in
     * mOnScrollNotifier but not yet passed to any view.
     */
    fun injectScrollNotifier(notifier: IQMUIContinuousNestedScrollCommon.OnScrollNotifier) {
        mOnScrollNotifier = notifier
        qmuiRecyclerView?.injectScrollNotifier(notifier)
    }

    fun saveScrollInfo(bundle: Bundle) {
        qmuiRecyclerView?.saveScrollInfo(bundle)
    }

    fun restoreScrollInfo(bundle: Bundle) {
        qmuiRecyclerView?.restoreScrollInfo(bundle)
    }
}
