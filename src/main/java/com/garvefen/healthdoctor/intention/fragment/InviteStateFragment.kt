/*
 * Shows a paged list of share-history records for one type inside a bottom scroll fragment.
 * newInstance stores the type in the arguments. initView reads that type and builds the adapter
 * with load-more enabled. initData attaches the observer and then asks for page 1, so initView
 * must run first because the observer uses mAdapter. Each load-more request moves page forward,
 * and the observer appends the returned records to the shared listData. A short page ends loading,
 * an empty first page shows the empty view, and a failed load-more rolls page back.
 */
package com.garvefen.healthdoctor.intention.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.adapter.InviteAdapter
import com.garvefen.healthdoctor.intention.bean.ShareHistoryBean
import com.garvefen.healthdoctor.intention.vm.IntentionViewModel
import com.garvefen.healthdoctor.widget.BaseBottomScrollFragment

class InviteStateFragment : BaseBottomScrollFragment() {
    var type = 0
    var page = 1
    lateinit var mAdapter: InviteAdapter
    var isLoadMoreData = false
    /**
     * This is the one backing list given to the adapter. Each successful response appends to it,
     * and setList is then called with this same list.
     */
    val listData: MutableList<ShareHistoryBean.Record> = ArrayList()
    override fun getLayoutViewId(): Int {
        return R.layout.fragment_invite_state
    }

    var hasMore = false
    lateinit var mViewModel: IntentionViewModel
    override fun initView(rootView: View) {
        // If the arguments or the key are missing, type falls back to 0.
        type = arguments?.getInt("type", 0) ?: 0
        mAdapter = InviteAdapter(data = listData, type = type).apply {
            // Load-more is triggered while 3 items remain below the visible end, so the next page
            // is requested before the user reaches the bottom.
            loadMoreModule.preLoadNumber = 3
        }
        requireView().findViewById<RecyclerView>(R.id.inviteRv)
            .vertical().adapter = mAdapter

        mAdapter.loadMoreModule?.apply {
            isEnableLoadMore = true //打开上拉加载更多
            isAutoLoadMore = true //打开自动加载更多
            isEnableLoadMoreIfNotFullPage = false //当列表不满的时候 不开启加载更多
            setOnLoadMoreListener {
                loadMore()
            }
        }
    }

    /**
     * The page number is advanced before the request, so the response belongs to the next page.
     * The ERROR branch undoes this if the request fails.
     */
    private fun loadMore() {
        isLoadMoreData = true
        page++
        mViewModel.getShareListByState(type, page)
    }

    override fun initData() {
        mViewModel = getVM(IntentionViewModel::class.java).apply {
            shareListLiveData.observe(viewLifecycleOwner) {
                when (it.status) {
                    Status.SUCCESS -> {
                        val bean = it.data ?: return@observe
                        // The flag is only cleared here. Records are appended whether the response
                        // came from the first load or from a load-more.
                        if (isLoadMoreData) isLoadMoreData = false
                        val hasData = bean.records.isNotEmpty()
                        if (hasData) {
                            listData.addAll(bean.records)
                            mAdapter.setList(
                                listData
                            )
                            // A page with fewer than 10 records, for example 7, is taken as the
                            // last one, so no further load-more is triggered.
                            if (bean.records.size < 10) {
                                mAdapter.loadMoreModule.loadMoreEnd(true)
                            }
                        } else {
                            mAdapter.setList(
                                listData
                            )
                            // An empty response after earlier pages means the list has ended. An
                            // empty response with nothing loaded shows the empty view instead.
                            if (mAdapter.data.size > 0) {
                                mAdapter.loadMoreModule.loadMoreEnd(true)
                            } else {
                                mAdapter.setEmptyView(emptyView)
                            }
                        }
                    }
                    Status.ERROR -> {
                        // Only load-more failures are handled here. If page 3 fails, page goes
                        // back to 2, so a retry requests page 3 again.
                        if (isLoadMoreData) {
                            isLoadMoreData = false
                            page--
                            mAdapter.loadMoreModule.loadMoreFail()
                        }
                    }
                    else -> {
                    }
                }
            }
        }
        // The first request is for page 1, which matches the starting value of page.
        mViewModel.getShareListByState(type, 1)
    }

    /**
     * Each access inflates a new view with no parent and sets the no-invitation tip text.
     */
    private val emptyView: View
        get() {
            val emptyView = LayoutInflater.from(requireContext())
                .inflate(R.layout.matter_empty_view, null, false)
            val tvTip = emptyView.findViewById<TextView>(R.id.tvEmptyTip)
            tvTip.text = "暂无邀请记录"
            return emptyView
        }
    companion object {
        @JvmStatic
        fun newInstance(type: Int): InviteStateFragment {
            val bundle = Bundle()
            bundle.putInt("type", type)
            return InviteStateFragment().apply {
                arguments = bundle
            }
        }
    }
}
