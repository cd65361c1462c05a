/*
 * Fragment base that inflates getLayoutId() and runs initView then initData once the view exists.
 */
package com.garvefen.common.androidktx.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Fragment基类：加载getLayoutId()的布局，视图创建后依次调用initView、initData
 */
abstract class BaseFragment : Fragment() {

    /**
     * Inflates without attaching; the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has returned the view, so initView can find views through it.
        initView()
        initData()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()
}
