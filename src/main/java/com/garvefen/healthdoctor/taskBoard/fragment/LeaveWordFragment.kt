/*
 * Shows the message records of one matter in a list, loaded page by page through
 * TaskBoardViewModel and its leaveWordListLiveData. initView builds the list, the send button and
 * the pull gesture, and initData gets the view model, requests page 1 and observes the results. A
 * pull-down does not reload. Instead, refresh asks for the next page, and each successful page is
 * reversed and appended to listData. The flags page, hasMore, loadingData, loadMore and isRefresh
 * are set before each request and cleared in the observer. A "reloadTaskDetail" event resets to
 * page 1 and replaces the list.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.adapter.LeaveWordAdapter
import com.garvefen.healthdoctor.taskBoard.bean.LeaveWordBean
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import kotlinx.android.synthetic.main.fragment_leave_word.*

class LeaveWordFragment : BaseTitleBarFragment() {
    companion object {
        /**
         * Page size sent with every request. A page of at least this many records is taken to mean
         * that more pages may exist.
         */
        const val pageSize = 20
    }

    var matterId: Int = 0
    var page = 1
    var hasMore = false
    var isRefresh = false
    var loadingData = false
    var loadMore = false
    lateinit var mViewModel: TaskBoardViewModel
    lateinit var mAdapter: LeaveWordAdapter
    val listData = mutableListOf<LeaveWordBean.Record>()
    override fun getBodyView(): Int {
        return R.layout.fragment_leave_word
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        titleBar().setTitle("留言板")
        // Without arguments, or without that key, the id is 0.
        matterId = arguments?.getInt("matterId") ?: 0
        mAdapter = LeaveWordAdapter(data = listData)
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val data = adapter.data[position] as LeaveWordBean.Record
            // The record's extend JSON is parsed as a Material list and then written back out, so
            // TaskAnnexFragment receives JSON in the form Gson produces for List<Material>.
            var result =
                GsonUtils.fromJson<List<Material>>(
                    data.extend,
                    object : TypeToken<List<Material>>() {}.type
                )
            var list = GsonUtils.toJson(result)

            startFragment(
                TaskAnnexFragment.newInstance(
                    extraInfo = list,
                    matterType = 0
                )
            )
        }
        rvWords.layoutManager = LinearLayoutManager(requireContext())
        rvWords.adapter = mAdapter
        tvSend.click2 {
            startFragment(
                AddExtraInfoFragment.newInstance(
                    matterId,
                    0,
                    4
                )
            )
        }
        // Load-more is off, so the pull-down gesture is the only way to fetch further pages.
        leaveWordSmartRefresh.setEnableLoadMore(false)
        leaveWordSmartRefresh.setEnableOverScrollDrag(true)
        leaveWordSmartRefresh.setOnRefreshListener { refresh() }
    }

    private fun refresh() {
        // Skipped while a request is in flight or after a short page. The spinner is still stopped
        // so the gesture does not hang.
        if (loadingData || !hasMore) {
            leaveWordSmartRefresh.finishRefresh()
            return
        }
        // loadMore marks that page was raised here, so an ERROR result can step it back. For
        // example, if page 2 fails, page returns to 1.
        loadMore = true
        page++
        mViewModel.getLeaveWordList(matterId, page, pageSize)
    }

    override fun initData() {
        mViewModel = getVM(this, TaskBoardViewModel::class.java)
        isRefresh = true
        mViewModel.getLeaveWordList(matterId, page, pageSize)
        mViewModel.leaveWordListLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.ERROR -> {
                    loadingData = false
                    if (loadMore) {
                        page--
                    }
                    loadMore = false
                    leaveWordSmartRefresh.finishRefresh()
                }
                Status.LOADING -> {
                    loadingData = true
                }
                Status.SUCCESS -> {
                    val data = it.data
                    data?.run {
                        // isRefresh is set only by the first load and the reload event, so only
                        // those replace the list. Later pages are appended.
                        if (isRefresh) {
                            listData.clear()
                            isRefresh = false
                        }
                        // With pageSize 20, a page of 20 keeps hasMore true. A page of 7 is
                        // appended and sets hasMore false, so later pulls only finish the spinner.
                        if (data.records.size >= pageSize) {
                            listData.addAll(data.records.reversed())
                            mAdapter.setList(listData)
                            hasMore = true
                        } else {
                            if (data.records.isNotEmpty()) {
                                listData.addAll(data.records.reversed())
                                mAdapter.setList(listData)
                            }
                            hasMore = false
                        }
                    }
                    loadingData = false
                    loadMore = false
                    leaveWordSmartRefresh.finishRefresh()
                }
            }
        }
        LiveEventBus.get<Any>("reloadTaskDetail").observe(viewLifecycleOwner) {
            isRefresh = true
            page = 1
            mViewModel.getLeaveWordList(matterId, page, pageSize)
        }
    }
}
