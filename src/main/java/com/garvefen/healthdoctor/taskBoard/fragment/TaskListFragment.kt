/*
 * Shows one paged list of matters for a given type, loading pages of ten through
 * TaskBoardViewModel and appending each result to listData before pushing it into the adapter.
 * Paging state lives in matterStatisticsBean, which resetQuery or confirmQuery replaces and
 * loadMore advances, while isRefresh, isQueryData and isLoadMoreData tell the shared list observer
 * how to treat the next result. Deletes and publishes, offered only for type 3, go through the
 * ViewModel and announce themselves on the "MatterAction" bus. Single rows are rebuilt in place
 * when a matter detail arrives, either fetched after "reloadTaskDetail" or posted directly on
 * "MatterDetail".
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomRecyclerView
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.Constant
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.adapter.BaseTaskAdapter
import com.garvefen.healthdoctor.taskBoard.adapter.TaskAdapter
import com.garvefen.healthdoctor.taskBoard.adapter.WaitTaskAdapter
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterListBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryMatterParamsBean
import com.garvefen.healthdoctor.taskBoard.dialog.MatterActionDialog
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.widget.BaseBottomScrollFragment

/**
 * Arguments must come from newInstance, because initView reads the list type from the "type" key.
 */
class TaskListFragment : BaseBottomScrollFragment() {
    /**
     * WaitTaskAdapter when type is 3, otherwise TaskAdapter; chosen once in initView.
     */
    private var mAdapter: BaseTaskAdapter? = null
    lateinit var mViewModel: TaskBoardViewModel
    var type = 0 //3待发布 4待审批
    /**
     * Rows gathered across all loaded pages; cleared only when a result arrives with isRefresh
     * set.
     */
    val listData = mutableListOf<MatterListBean.Record>()
    /**
     * Set before a request whose result must replace the list instead of being appended.
     */
    var isRefresh = false
    /**
     * When set, each successful list result posts its total on the queryTotal bus; it stays set
     * until resetQuery assigns it again.
     */
    var isQueryData = false
    /**
     * Set by loadMore so the error branch knows to roll the page back.
     */
    var isLoadMoreData = false
    /**
     * Current query and page; loadMore requires it to be non-null, which resetQuery in initData
     * ensures.
     */
    var matterStatisticsBean: QueryMatterParamsBean? = null

    companion object {
        fun newInstance(type: Int): TaskListFragment {
            val args = Bundle()
            args.putInt("type", type)
            val fragment = TaskListFragment()
            fragment.arguments = args
            return fragment
        }
        /**
         * Bus key for totals; each post is a one-entry map from an index derived from type to the
         * total count.
         */
        const val queryTotal = "MatterQueryTotal"
    }

    override fun initView(rootView: View) {
        type = arguments?.getInt("type") ?: 0
        qmuiRecyclerView = view?.findViewById<QMUIContinuousNestedBottomRecyclerView>(R.id.recyclerView)
        // Only type 3 rows get the action button with delete and publish.
        if (type == 3) { //带发布列表
            mAdapter = WaitTaskAdapter(R.layout.wait_task_item, mutableListOf(), this)
            mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
                if (view.id == R.id.tvWaitTaskAction) {
                    MatterActionDialog(
                        requireContext(),
                        object : MatterActionDialog.OnBtnClickListener {
                            override fun delete() {
                                // mViewModel is read only when the user confirms, so initData just
                                // has to have run before then.
                                val confirmPopup = XPopup.Builder(requireContext())
                                    .asConfirm("", "确定要删除该事项吗？", "取消", "确认", {
                                        mViewModel
                                            .deleteMatterById((adapter.data[position] as MatterListBean.Record).matterId)
                                    }, {
                                    }, false, R.layout.dialog_confirm_v4)
                                confirmPopup.show()
                            }

                            override fun push() {
                                val info = adapter.data[position] as MatterListBean.Record
                                val confirmPopup = XPopup.Builder(requireContext())
                                    .asConfirm("", "确定要发布该事项吗？", "取消", "确认", {
                                        mViewModel
                                            .updateMatterTask(info.matterId, 0, 1)
                                    }, {
                                    }, false, R.layout.dialog_confirm_v4)
                                confirmPopup.show()
                            }
                        }).apply {
                        XPopup.Builder(requireContext()).asCustom(this).show()
                    }
                }
            }
        }else {
            mAdapter = TaskAdapter(R.layout.task_item, mutableListOf(), this)
        }
        // Starts loading the next page when three items remain before the end.
        mAdapter?.loadMoreModule?.preLoadNumber = 3
        view!!.findViewById<RecyclerView>(R.id.recyclerView).vertical().apply {
            this.adapter = mAdapter
        }
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            if (type == 3) { //带发布列表
                val bundle = Bundle()
                bundle.putInt("matterId", (adapter.data[position] as MatterListBean.Record).matterId)
                val i = QMUIFragmentActivity.intentOf(requireContext(),
                    FragmentCommonActivity::class.java,
                    TaskCreateFragment::class.java,
                    bundle)
                requireActivity().startActivity(i)
            }else {
                val bundle = Bundle()
                bundle.putInt("matterId", (adapter.data[position] as MatterListBean.Record).matterId)
                val i = QMUIFragmentActivity.intentOf(requireContext(),
                    FragmentCommonActivity::class.java,
                    TaskDetailFragment::class.java,
                    bundle)
                requireActivity().startActivity(i)

            }
        }
        mAdapter?.loadMoreModule?.isEnableLoadMore = true
        mAdapter?.loadMoreModule?.isAutoLoadMore = true
        // A first page that does not fill the screen does not trigger load-more by itself.
        mAdapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false
        mAdapter?.loadMoreModule?.setOnLoadMoreListener {
            loadMore()
        }
    }

    //添加更多页数
    private fun loadMore() {
        isLoadMoreData = true
        // Moves the shared query forward one page, for example from 1 to 2; the ERROR branch
        // undoes this if the request fails.
        matterStatisticsBean!!.page += 1
        mViewModel.getMatterListByType(matterStatisticsBean!!)
    }


    override fun initData() {
        mViewModel = getVM(this, TaskBoardViewModel::class.java)
        // Handles first loads, refreshes and load-more pages alike, using the flags to tell them
        // apart.
        mViewModel.matterListLiveData.observe(requireActivity()) {
            when (it.status) {
                Status.SUCCESS -> {
                    val taskListBean = it.data
                    taskListBean?.let { it1 ->
                        if (isRefresh) {
                            // A refresh drops earlier pages before the new records are appended,
                            // so the list restarts at the new page.
                            listData.clear()
                            isRefresh = false
                        }
                        if (isLoadMoreData) {
                            isLoadMoreData = false
                        }
                        if (it1.records.isNotEmpty()) {
                            listData.addAll(it1.records)
                            mAdapter?.setList(listData)
                            // Fewer than the page size of ten marks the last page: a result of 7
                            // records ends loading, while exactly 10 leaves load-more on and the
                            // next, empty page ends it.
                            if (it1.records.size < 10) {
                                mAdapter?.loadMoreModule!!.loadMoreEnd(true)
                            }
                        } else { //返回空
                            mAdapter?.setList(listData)
                            // An empty page after earlier data just ends loading; an empty first
                            // result shows the empty view.
                            if (mAdapter?.data?.size!! > 0) {
                                mAdapter?.loadMoreModule!!.loadMoreEnd(true)
                            }else {
                                mAdapter?.setEmptyView(getEmptyView(type))
                            }
                        }
                        if (isQueryData) {
                            // Maps type to the bus index: 1 to 1, 2 to 0, 3 to 2, 4 to 3, anything
                            // else to 0.
                            val nType = when (type) {
                                1 -> 1
                                2 -> 0
                                3 -> 2
                                4 -> 3
                                else -> 0
                            }
                            val map = mapOf(nType to it1.total)
                            LiveEventBus.get<Any>(queryTotal).post(map)
                        }
                    } ?: mAdapter?.setEmptyView(getEmptyView(type))
                }
                Status.ERROR -> {
                    if (isLoadMoreData) {
                        isLoadMoreData = false
                        // Restores the page so a retry asks for the same page again; with page 2
                        // failing, it goes back to 1 and the next loadMore asks for 2.
                        matterStatisticsBean?.let { bean -> bean.page -= 1 }
                        mAdapter?.loadMoreModule?.loadMoreFail()
                    }
                }
                else -> {}
            }
        }
        mViewModel.deleteMatterLiveData.observe(viewLifecycleOwner) { netWorkResource ->
            when (netWorkResource.status) {
                Status.SUCCESS -> {
                    // The next list result will replace the list rather than append to it.
                    isRefresh = true
                    LiveEventBus.get<Any>("MatterAction").post(Constant.MatterDelete)
                }
                else -> {}
            }
        }
        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner) { networkResource ->
            when (networkResource.status) {
                Status.SUCCESS -> {
                    isRefresh = true
                    LiveEventBus.get<Any>("MatterAction").post(Constant.MatterPush)
                }
                Status.ERROR -> {
                    // The message is looked up by the error code; a code not in the map gives a
                    // null message.
                    val errorMsg = MatterUpdateErrorCode.errorMsg[networkResource.errorCode]
                    ToastUtils.make()
                        .setGravity(Gravity.CENTER, 0, 0)
                        .show(errorMsg)
                }
                else -> {}
            }
        }
        mViewModel.matterDetailLiveData.observe(requireActivity()) {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { it1 ->
                        updateSingleData(it1)
                    }
                }
                else -> {}
            }
        }
        LiveEventBus.get<Any>("reloadTaskDetail").observe(viewLifecycleOwner) {
            // -1 means no matter to reload; any other value is taken as a matterId and its detail
            // is fetched, which arrives through matterDetailLiveData.
            if (it != -1) {
                it as Int
                mViewModel.getMatterDetail(it)
            }
        }
        LiveEventBus.get<Any>("MatterDetail").observe(viewLifecycleOwner) {
            it as MatterDetailBean
            updateSingleData(it)
        }
        // Issues the first page request once all observers are registered, so its result is not
        // missed.
        resetQuery()
    }

    /**
     * Replaces every adapter row whose matterId matches with a Record built from the detail, then
     * redraws just that row.
     */
    private fun updateSingleData(itemVal: MatterDetailBean) {
        mAdapter?.data?.forEachIndexed { index, it ->
            if (itemVal.matterId == it.matterId) {
                // The Record is built positionally from the detail's fields, with a literal 0 in
                // the seventh slot.
                val itemData =
                    MatterListBean.Record(itemVal.createBy,
                        itemVal.createByUserName,
                        itemVal.createLongTime,
                        itemVal.createTime,
                        itemVal.demandCustomer,
                        itemVal.demandCustomerId,
                        0,
                        itemVal.materials,
                        itemVal.matterCode,
                        itemVal.matterId,
                        itemVal.matterName,
                        itemVal.matterNote,
                        itemVal.remark,
                        itemVal.self,
                        itemVal.serviceCustomerInfo,
                        itemVal.state,
                        itemVal.stateName,
                        itemVal.taskStatistics,
                        itemVal.updateBy,
                        itemVal.taskSate,
                        itemVal.updateByUserName,
                        itemVal.updateLongTime,
                        itemVal.updateTime,
                        itemVal.role)
                mAdapter?.data?.set(index, itemData)
                mAdapter?.notifyItemChanged(index)
            }
        }
    }

    /**
     * Inflates without a parent; the tip text depends on type 1 to 4, and any other type gets an
     * empty string.
     */
    private fun getEmptyView(type: Int): View {
        val emptyView = LayoutInflater.from(requireContext())
            .inflate(R.layout.matter_empty_view, null, false)
        emptyView.findViewById<TextView>(R.id.tvEmptyTip).text = when (type) {
            in listOf(1) -> "暂无事项"
            in listOf(2) -> "暂无待办事项"
            in listOf(3) -> "暂无待发布事项"
            in listOf(4) -> "暂无待审批事项"
            else -> ""
        }
        return emptyView
    }

    /**
     * Runs a caller-built query for this list, forcing its queryType to this fragment's type and
     * keeping it so later loadMore calls page through it; its page is used as given.
     */
    fun confirmQuery(query: QueryMatterParamsBean) {
        query.queryType = type
        isRefresh = true
        isQueryData = true
        this.matterStatisticsBean = query
        mViewModel.getMatterListByType(query)
    }

    /**
     * Starts again from page 1 with ten per page; by default isQuery is false, so results post no
     * totals.
     */
    fun resetQuery(isQuery: Boolean = false) {
        isRefresh = true //重置查询也算一种刷新
        isQueryData = isQuery
        matterStatisticsBean = QueryMatterParamsBean(
            page = 1,
            pageSize = 10,
            queryType = type
        )
        mViewModel.getMatterListByType(matterStatisticsBean!!)
    }

    /**
     * The layout inflated by the base class; it must contain the recyclerView used in initView.
     */
    override fun getLayoutViewId(): Int {
        return R.layout.fragment_task_list
    }
}
