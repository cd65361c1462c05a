/*
 * Holds paging state: refresh resets the page to 1, and loadMore advances it while hasMore is
 * true. Both then call the subclass's load, which must clear hasMore.
 */
package com.garvefen.common.base

import androidx.lifecycle.ViewModel
import com.garvefen.common.androidktx.livedata.StateLiveData
import java.util.ArrayList

abstract class ListVM<T> : ViewModel() {

    var page = 1
    var hasMore = true //加载更多标志位
    var listData = StateLiveData<ArrayList<T>>().apply {
        value = ArrayList()
    }

    abstract fun load()

    fun refresh() {
        page = 1
        load()
    }

    fun loadMore() {
        if (hasMore) {
            page++
            load()
        }
    }

}
