/*
 * Runs a paged list. refresh and loadMore set page and call the subclass's load; each page, or
 * null on failure, goes through processData. processData merges the page into listData and sets
 * hasMore. bindRecyclerView wires the refresh layout to those calls and ends its indicators on
 * each final state.
 */
package com.garvefen.common.vm

import android.annotation.SuppressLint
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.bean.ListWrapper

/**
 * 分页列表：load()取第page页，结果交给processData；bindRecyclerView把列表、下拉刷新和加载更多连起来
 */
abstract class PageListVM<T> : ViewModel() {

    var page = 1
    var hasMore = true
    var listData = StateLiveData<ArrayList<T>>().apply {
        value = ArrayList()
    }

    /**
     * 加载第page页
     */
    abstract fun load()

    fun refresh() {
        page = 1
        load()
    }

    fun loadMore() {
        if (hasMore) {
            // While hasMore is false, loadMore does nothing, so page never passes the last page.
            page++
            load()
        }
    }

    /**
     * 处理一页数据：null为失败；第1页先清空；records全部追加到listData
     */
    fun processData(wrapper: ListWrapper<T>?) {
        if (wrapper == null) {
            // This undoes loadMore's increment so the next loadMore asks for the same page again;
            // for example, a failing page 3 leaves page at 2.
            if (page > 1) page--
            listData.postError()
            return
        }
        val list = listData.value ?: ArrayList()
        if (page == 1) list.clear()
        // records is null when the page has none
        wrapper.records?.let { list.addAll(it) }
        // For example, with pages = 5, loading page 5 sets hasMore to false; pages = 0 gives false
        // already at page 1.
        hasMore = page < wrapper.pages
        if (list.isEmpty()) {
            // The empty list is still posted before Empty, so the observer refreshes the adapter
            // to show no rows.
            listData.postValue(list)
            listData.postEmpty()
        } else {
            listData.postValueAndSuccess(list)
        }
    }

    /**
     * 列表数据变化时刷新rv的adapter（adapter用listData.value绑定），下拉刷新、上拉加载更多，
     * 没有数据时显示emptyView；绑定后加载第1页
     */
    @SuppressLint("NotifyDataSetChanged")
    fun bindRecyclerView(
        owner: LifecycleOwner,
        rv: RecyclerView,
        refreshLayout: SmartRefreshLayout,
        emptyView: View? = null
    ) {
        refreshLayout.setOnRefreshListener { refresh() }
        refreshLayout.setOnLoadMoreListener { loadMore() }
        listData.observe(owner) {
            rv.adapter?.notifyDataSetChanged()
        }
        listData.state.observe(owner) {
            when (it) {
                StateLiveData.State.Success, StateLiveData.State.Empty, StateLiveData.State.Error -> {
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                    // Once hasMore is false, the layout stops offering load-more until a state
                    // arrives with hasMore true again.
                    refreshLayout.setNoMoreData(!hasMore)
                    emptyView?.visibility =
                        if (it == StateLiveData.State.Empty) View.VISIBLE else View.GONE
                }
                else -> {}
            }
        }
        refresh()
    }
}
