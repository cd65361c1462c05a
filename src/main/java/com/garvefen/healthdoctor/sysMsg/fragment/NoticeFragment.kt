/*
 * Shows a paged list of system messages of one type, marks an unread message as read when it is
 * tapped, and opens the intention detail screen for processing-reminder messages. initView builds
 * the adapter over listData and wires item taps and load-more. initData subscribes to the view
 * model's list and state LiveData, requests the first page and listens on the
 * "IntentionSystemMessage" event bus channel. The flags isRefresh, isLoadMoreData,
 * eventFromAddData, loadingData and isUpdateState are set before a request and read by the
 * observers when its result arrives. The observers use mAdapter, so initView has to have run
 * first.
 */
package com.garvefen.healthdoctor.sysMsg.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.act.IntentionDetailActivity
import com.garvefen.healthdoctor.sysMsg.adapter.NoticeMessageAdapter
import com.garvefen.healthdoctor.sysMsg.bean.MessageListBean
import com.garvefen.healthdoctor.sysMsg.vm.MessageViewModel
import com.garvefen.healthdoctor.widget.BaseBottomScrollFragment
import kotlinx.android.synthetic.main.fragment_notice.*

class NoticeFragment : BaseBottomScrollFragment() {
    override fun getLayoutViewId(): Int = R.layout.fragment_notice

    lateinit var mAdapter: NoticeMessageAdapter

    /**
     * 是否是加载更多数据
     */
    private var isLoadMoreData = false

    /**
     * 是否是刷新
     */
    private var isRefresh = false

    //是否是事件来的数据
    var eventFromAddData = false


    // Backing list handed to the adapter; the list observer changes it in place and then passes it
    // to setList.
    val listData = mutableListOf<MessageListBean.Record>()
    var page = 1
    val pageSize = 100
    // Cleared once a page comes back with fewer than pageSize records or with none, and loadMore
    // then stops asking for pages.
    var hasMore = true

    lateinit var mViewModel: MessageViewModel

    /**
     * 是否正在更新消息state
     */
    var isUpdateState = false

    var type = 1
    var selectItemData: MessageListBean.Record? = null

    override fun initView(rootView: View) {
        // Falls back to 1 without arguments; newInstance stores the value under "type".
        type = arguments?.getInt("type") ?: 1
        rvMessage.layoutManager = LinearLayoutManager(requireContext())
        mAdapter = NoticeMessageAdapter(data = listData)
        // A tap on an unread message only sends setMessageState, and any navigation happens later
        // in the state observer. A read processing reminder opens the detail screen at once. While
        // isUpdateState is true all taps are ignored, so only one state request runs at a time.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            var msgData = adapter.data[position] as MessageListBean.Record
            if (!isUpdateState) {
                if (msgData.readFlag == 0) {//未读
                    selectItemData = msgData
                    isUpdateState = true
                    mViewModel.setMessageState(msgData.messageId)
                } else {//已读
                    if (msgData.messageType == "TYPE_INTENTION_PROCESSING_REMINDER") {
                        startActivity<IntentionDetailActivity>(
                            "intentionId" to msgData.extend.toInt()
                        )
                    }
                }
            }
        }
        // Load-more fires automatically near the list end, but not while the first page does not
        // fill the screen.
        mAdapter.loadMoreModule.apply {
            isEnableLoadMore = true
            isAutoLoadMore = true
            isEnableLoadMoreIfNotFullPage = false
            setOnLoadMoreListener {
                loadMore()
            }
        }
        rvMessage.adapter = mAdapter
    }


    // True from LOADING until SUCCESS or ERROR of the list request; loadMore and event-driven
    // reloads check it.
    var loadingData = false

    private fun loadMore() {
        if (!hasMore || loadingData) return
        isLoadMoreData = true
        // The page is advanced before the request; the ERROR branch rolls it back.
        page += 1
        mViewModel.getMessageList(page, pageSize, type)
    }

    override fun initData() {
        mViewModel = getVM<MessageViewModel>()
        mViewModel.messageListLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    loadingData = false
                    it.data?.apply {
                        if (isLoadMoreData) {
                            isLoadMoreData = false
                        }
                        // Only the first request from initData sets isRefresh, so the list is
                        // cleared once before the first page.
                        if (isRefresh) {
                            isRefresh = false
                            listData.clear()
                        }
                        if (this.records.isNullOrEmpty()) {//没有更多数据了
                            hasMore = false
                        } else {
                            // With pageSize 100, a page of 100 records keeps hasMore true, while a
                            // page of 37 sets it false.
                            hasMore = this.records.size >= pageSize//还有数据
                            if (listData.size == 0) {//第一次进入，直接添加
                                listData.addAll(this.records)
                            } else {//加载更多
                                // Records already present (by equality) are dropped, so reloading
                                // page 1 after an event adds only unseen messages.
                                val newData = this.records.filter { data ->
                                    !listData.contains(data)//过滤掉重复的数据
                                }
                                // Example: the list holds 100 items and the event reload returns 2
                                // new and 98 known records, so the 2 new ones go in at index 0.
                                if (eventFromAddData) {//事件来的数据都是新数据，需要添加到当前列表的前面
                                    listData.addAll(0, newData)
                                } else {
                                    listData.addAll(newData)
                                }
                            }
                        }
                        mAdapter.setList(listData)
                        if (!hasMore) {//没有更多数据了
                            mAdapter.loadMoreModule.loadMoreEnd(true)
                        }
                    }
                    // Reset even when data is null, so a later load-more appends instead of
                    // prepending.
                    eventFromAddData = false
                }
                Status.LOADING -> {
                    loadingData = true
                }
                Status.ERROR -> {
                    eventFromAddData = false
                    loadingData = false
                    if (isLoadMoreData) {
                        isLoadMoreData = false
                        // Rolls the page back so the next load-more asks for the same page again.
                        page -= 1
                        mAdapter.loadMoreModule.loadMoreFail()
                    }
                }
                else -> {}
            }
        }
        mViewModel.messageStateLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    // selectItemData was stored by the tap handler before setMessageState was
                    // sent.
                    if (selectItemData?.messageType == "TYPE_INTENTION_PROCESSING_REMINDER") {
                        startActivity<IntentionDetailActivity>(
                            "intentionId" to selectItemData!!.extend.toInt()
                        )
                    }
                    // Posting the record lets this fragment's own bus observer update or remove
                    // the item, together with any other listeners on this channel.
                    LiveEventBus.get<Any>("IntentionSystemMessage").post(
                        selectItemData
                    )
                    isUpdateState = false
                }
                Status.ERROR -> {
                    isUpdateState = false
                }
                else -> {}
            }
        }
        isRefresh = true
        mViewModel.getMessageList(page, pageSize, type)
        // Observed with the activity as owner. A Record payload updates that item: tab type 2
        // removes it, the other types show it as read. Any other payload reloads page 1 and adds
        // new messages at the top.
        LiveEventBus.get<Any>("IntentionSystemMessage").observe(requireActivity()) {
            if (it is MessageListBean.Record) {//有消息内容，更新列表
                if(type != 2){
                    // indexOf matches by Record equality, so the posted instance finds the equal
                    // row.
                    val index = mAdapter.data.indexOf(it)
                    if (index > -1 && index < mAdapter.data.size) {
                        it.readFlag = 1
                        mAdapter.setData(index, it)
                    }
                }else{
                    mAdapter.remove(it)
                }
                selectItemData = null
            } else {//没有消息，加载新数据
                // The event is skipped when a list request is already running; it is not retried
                // later.
                if (!loadingData) {
                    eventFromAddData = true
                    mViewModel.getMessageList(1, pageSize, type)
                }
            }
        }
    }


    companion object {
        /**
         * Stores the type in the arguments so that initView can read it back.
         */
        fun newInstance(type: Int): NoticeFragment {
            val bundle = Bundle()
            bundle.putInt("type", type)
            val fragment = NoticeFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
