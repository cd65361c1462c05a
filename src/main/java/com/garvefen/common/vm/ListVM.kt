/*
 * Keeps paging state for list screens: refresh resets page to 1 and loadMore advances it only
 * while hasMore holds, each then calling the subclass's load.
 */
package com.garvefen.common.vm

import androidx.lifecycle.ViewModel
import com.garvefen.common.androidktx.livedata.StateLiveData

abstract class ListVM<T> : ViewModel() {

    var page = 1
    var hasMore = true
    var listData = StateLiveData<ArrayList<T>>()

    init {
        listData.value = arrayListOf()
    }

    /**
     * 刷新
     */
    fun refresh() {
        page = 1
        load()
    }

    /**
     * 加载更多
     */
    fun loadMore() {
        if (hasMore) {
            page++
            load()
        }
    }

    /**
     * 加载数据
     */
    abstract fun load()

}
