/*
 * Fragment base that defers initView and initData to its first onResume, guarded by isInit. It
 * resets the guard when the view is destroyed, so a rebuilt view is initialized again.
 */
package com.garvefen.common.androidktx.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * ViewPager里懒加载的Fragment：第一次onResume时才依次调用initView、initData。
 * 配合bindFragmentBeHavior（只有当前页resume）使用，切到这一页时才加载。
 */
abstract class PagerLazyFragment : Fragment() {

    private var isInit = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onResume() {
        super.onResume()
        // Later resumes, such as returning from another screen, skip initialization because isInit
        // stays true until the view is destroyed.
        if (!isInit) {
            isInit = true
            initView()
            initData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 视图重建后要重新初始化
        isInit = false
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()
}
