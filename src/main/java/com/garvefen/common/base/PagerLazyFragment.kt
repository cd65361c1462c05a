/*
 * Defers a pager fragment's setup until its view exists and its visibility hint is true, and
 * reuses one inflated root for later views. Both onViewCreated and setUserVisibleHint call
 * lazyInit, which runs initView and then initData only once. addChildeView runs on every visible
 * call.
 */
package com.garvefen.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * 懒加载的fragment，可见时才初始化，并缓存根布局
 */
abstract class PagerLazyFragment : Fragment() {

    protected var cacheView: View? = null
    protected var isInit = false

    protected abstract fun getLayoutId(): Int

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning the cached root keeps its built state when the view is created again.
        if (cacheView == null) {
            cacheView = inflater.inflate(getLayoutId(), container, false)
        }
        return cacheView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lazyInit()
    }

    private fun lazyInit() {
        if (cacheView != null && userVisibleHint) {//区分fragment是否可见
            if (!isInit) {//是否已经初始化过
                isInit = true
                initView()
                //获取数据
                initData()
            }
            addChildeView()
        }
    }


    abstract fun initView()
    abstract fun initData()
    abstract fun addChildeView()

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        lazyInit()
    }
}
