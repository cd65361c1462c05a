/*
 * Shows one paged list of work order records, chosen by the "type" argument, and keeps it in step
 * with server results and app-wide events. initData gets both view models, observes their results
 * and several event bus keys on the view lifecycle, then sends the first query through resetQuery.
 * initView builds the adapter, whose load-more callback asks for the next page. Every list
 * response goes to one observer, which reads the isRefresh, isLoadMoreData and isQueryData flags
 * set by the caller to decide whether to clear, append, end paging or post a total. Publish and
 * delete go through confirm popups and announce success on the "WorkOrderAction" event.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.Constant
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.bean.OperateItemBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.widget.BaseBottomScrollFragment
import com.garvefen.healthdoctor.workOrder.adapter.WorkOrdersAdapter
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderDetail
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderQueryParamsBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrdersBean
import com.garvefen.healthdoctor.workOrder.dialog.WorkOrderOperateDialog
import com.garvefen.healthdoctor.workOrder.vm.WorkOrderViewModel

open class WorkOrderListFragment : BaseBottomScrollFragment() {

    /**
     * Created in initView, so the observers reach it through safe calls.
     */
    private var mAdapter: WorkOrdersAdapter? = null
    lateinit var mViewModel: WorkOrderViewModel
    lateinit var mTbViewModel: TaskBoardViewModel
    /**
     * Set by resetQuery and confirmQuery; the next successful list response clears listData before
     * it appends, then resets this flag.
     */
    var isRefresh = false
    /**
     * True only after confirmQuery, and it stays true until resetQuery, so load-more pages of a
     * confirmed query post their total again.
     */
    var isQueryData=false
    /**
     * Marks a request that loadMore started, so an error can undo its page increment.
     */
    var isLoadMoreData = false
    var hasMore = false
    /**
     * Every page received since the last refresh, in order; the observer hands the whole list to
     * the adapter each time.
     */
    val listData: MutableList<WorkOrdersBean.Record> by lazy {
        mutableListOf()
    }
    /**
     * The query in force; loadMore increments its page in place, so it must be set by initData or
     * a query call before paging starts.
     */
    var queryParamsBean: WorkOrderQueryParamsBean?=null
    /**
     * Values 1 to 4 pick the query type, the empty-view text and the total's event key; 4 also
     * picks the item layout and the click target.
     */
    var type = 1
    override fun initView(rootView: View) {

        val bundle = arguments
        // Defaults to 1 only when there are no arguments; a bundle without "type" gives 0, which
        // shows a blank empty tip and publishes totals under key 0.
        type = bundle?.getInt("type") ?: 1

        // Type 4 uses its own row layout; the child-click handler below reacts only to
        // tvWaitTaskAction.
        mAdapter = WorkOrdersAdapter(if (type==4)
            R.layout.wait_work_order_item else R.layout.work_order_item, mutableListOf(), this)
        // Has the load-more module start fetching 3 items ahead.
        mAdapter?.loadMoreModule?.preLoadNumber = 3

        requireView().findViewById<RecyclerView>(R.id.workOrdersRv).vertical().adapter =
            mAdapter

        // Both branches pass the row's workOrderId to a page hosted in FragmentCommonActivity;
        // type 4 opens the create page, and every other type opens the detail page.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            if (type == 4) {
                val builder = Bundle()
                builder.putInt("workOrderId", (adapter.data[position] as WorkOrdersBean.Record).workOrderId)
                val intent = QMUIFragmentActivity.intentOf(
                    requireContext(),
                    FragmentCommonActivity::class.java,
                    WorkOrderCreateFragment::class.java,
                    builder
                )
                requireActivity().startActivity(intent)
            } else {
                val builder = Bundle()
                builder.putInt("workOrderId",(adapter.data[position] as WorkOrdersBean.Record).workOrderId)
                val intent = QMUIFragmentActivity.intentOf(
                    requireContext(),
                    FragmentCommonActivity::class.java,
                    WorkOrderDetailFragment::class.java,
                    builder
                )
                requireActivity().startActivity(intent)
            }
        }

        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            when(view.id){
                R.id.tvWaitTaskAction->{
                    // Menu ids -1 and -2 come back as noteType in action(); -1 publishes, and any
                    // other value deletes.
                    val itemList = mutableListOf(OperateItemBean(-1, "发布需求", R.drawable.icon_matter_push, R.color.color_242323),OperateItemBean(-2, "删除需求", R.drawable.icon_matter_del, R.color.color_e92000))
                    val dialog = WorkOrderOperateDialog(requireContext(),"",itemList,object: WorkOrderOperateDialog.OnItemClickListener{
                        override fun action(noteType: Int) {
                            if (noteType==-1){
                                val bean = adapter.data[position] as WorkOrdersBean.Record
                                XPopup.Builder(requireContext()).asConfirm("","确定要发布该需求吗？","取消","确认",{
                                    // The row is read before the confirm popup opens, and the
                                    // request runs only on "确认". Its result arrives at
                                    // upDateMatterTaskLiveData.
                                    mTbViewModel.updateMatterTask(bean.workOrderId,2,1)
                                },{},false,R.layout.dialog_confirm_v4).show()
                            }else{
                                XPopup.Builder(requireContext()).asConfirm("","确定要删除该需求吗？","取消","确认",{
                                    val data = adapter.data[position] as WorkOrdersBean.Record
                                    mViewModel.deleteWorkOrderById(data.workOrderId)
                                },{},false,R.layout.dialog_confirm_v4).show()
                            }

                        }

                    })
                    // The operate menu is itself shown inside an XPopup, so the confirm popup
                    // opens on top of it.
                    XPopup.Builder(requireContext()).asCustom(dialog).show()
                }
            }
        }

        mAdapter?.loadMoreModule?.isEnableLoadMore = true
        mAdapter?.loadMoreModule?.isAutoLoadMore = true

        // No load-more if the first page does not fill the screen.
        mAdapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false

        mAdapter?.loadMoreModule?.setOnLoadMoreListener { loadMore() }
    }

    /**
     * Increments the page before asking, so a failed request must decrement it again (see the
     * ERROR branch of the list observer).
     */
    private fun loadMore(){
        isLoadMoreData=true
        queryParamsBean!!.page++
        mViewModel.getWorkOrderList(queryParamsBean!!)
    }

    override fun initData() {
        mViewModel = getVM(this, WorkOrderViewModel::class.java)
        mTbViewModel = getVM(this, TaskBoardViewModel::class.java)
        // Only reports the outcome: errors show the text mapped from errorCode, and success posts
        // WorkOrderPush for listeners. The list itself is not changed here.
        mTbViewModel.upDateMatterTaskLiveData.observe(this.viewLifecycleOwner, Observer {
            when (it.status) {
                Status.ERROR -> {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                }

                Status.SUCCESS -> {
                    LiveEventBus.get<Any>("WorkOrderAction").post(Constant.WorkOrderPush)
                }
                else -> {

                }
            }
        })

        // Same pattern as the publish result, posting WorkOrderDelete on success.
        mViewModel.deleteWorkOrderLiveData.observe(this.viewLifecycleOwner,Observer{resource ->
            when (resource.status) {
                Status.ERROR -> {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show(MatterUpdateErrorCode.errorMsg[resource.errorCode])
                }

                Status.SUCCESS -> {
                    LiveEventBus.get<Any>("WorkOrderAction").post(Constant.WorkOrderDelete)
                }
                else -> {

                }
            }
        })

        // Observed on the view's lifecycle, so a view made again (after a page that covered the
        // tabs) does not add a second observer that appends every page once more.
        mViewModel.workOrderListLiveData.observe(this.viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    val data = it.data
                    // A null body shows the empty view and leaves listData and the flags
                    // untouched.
                    if (data==null){
                        mAdapter?.setEmptyView(getEmptyView(type))
                    }else{
                        if (isRefresh) {
                            listData.clear()
                            isRefresh = false
                        }
                        if (isLoadMoreData){
                            isLoadMoreData=false
                        }
                        // Fewer than 10 records is treated as the last page: with page 1 at 10
                        // rows and page 2 at 4, listData holds 14 and paging ends.
                        if (data.records.isNotEmpty()){
                            listData.addAll(data.records)
                            mAdapter?.setList(listData)
                            if (data.records.size<10){
                                mAdapter?.loadMoreModule!!.loadMoreEnd(true)
                            }
                        }else{
                            mAdapter?.setList(listData)
                            if (mAdapter?.data?.size!!>0) {
                                mAdapter?.loadMoreModule!!.loadMoreEnd(true)
                            }else{
                                mAdapter?.setEmptyView(getEmptyView(type))
                            }
                        }

                        if (isQueryData){
                            // The key is the tab index in WorkOrderFragment, which equals type (tab 0 is the
                            // intentions list), so type 3 posts {3: total}.
                            LiveEventBus.get<Any>("workOrderQueryTotal").post(mapOf(Pair(type,data.total)))
                        }


                    }
                }
                // Only load-more failures are handled: the page goes back one step so a retry asks
                // for the same page, and the footer shows the failure. Refresh errors show nothing
                // here.
                Status.ERROR -> {
                    if (isLoadMoreData) {
                        isLoadMoreData = false
                        queryParamsBean?.let { q -> q.page-- }
                        mAdapter?.loadMoreModule?.loadMoreFail()
                    }
                }
                else -> {

                }
            }
        })


        // The first query uses only queryType; every other field keeps the bean's defaults.
        val params = WorkOrderQueryParamsBean(queryType = type)

        queryParamsBean = params

        resetQuery(params)

        // A fetched detail replaces its row in the list; other states are ignored.
        mViewModel.workOrderDetailLiveData.observe(this.viewLifecycleOwner,{
            when(it.status){
                Status.SUCCESS->{
                    it.data?.let { it1 -> updateSingleDetail(it1) }
                }
                else -> {

                }
            }
        })

        // Posters must send an Int work order id, since the cast fails otherwise; -1 means nothing
        // to fetch, and other ids are fetched and come back through workOrderDetailLiveData.
        LiveEventBus.get<Any>("WorkOrderMatterSchedule").observe(this.viewLifecycleOwner,{
            if ((it as Int)!=-1){
                mViewModel.getWorkOrderDetail(it)
            }
        })

        // Carries the detail itself, so no request is made.
        LiveEventBus.get<Any>("WorkOrderUpdateSingleDetail").observe(this.viewLifecycleOwner,{
            updateSingleDetail(it as WorkOrderDetail)
        })
    }

    /**
     * Rebuilds a Record from the detail in the constructor's field order and puts it in each
     * adapter row with the same workOrderId. listData is updated too because it is what setList
     * receives on the next page, which would otherwise bring back the old row.
     */
    private fun updateSingleDetail(itemVal: WorkOrderDetail) {
        mAdapter?.data?.forEachIndexed { index, item ->
            if (itemVal.workOrderId==item.workOrderId){
                val record = WorkOrdersBean.Record(
                    itemVal.canComplete,
                    itemVal.createBy,
                    itemVal.createByUserName,
                    itemVal.createLongTime,
                    itemVal.createTime,
                    itemVal.doctorId,
                    itemVal.doctorName,
                    itemVal.materials,
                    itemVal.matterSate,
                    itemVal.matterStatistics,
                    itemVal.remark,
                    itemVal.role,
                    itemVal.state,
                    itemVal.stateName,
                    itemVal.workOrderCode,
                    itemVal.workOrderId,
                    itemVal.workOrderName,
                    itemVal.workOrderNote
                )
                val listIndex = listData.indexOfFirst { r -> r.workOrderId == itemVal.workOrderId }
                if (listIndex >= 0) {
                    listData[listIndex] = record
                }
                mAdapter?.data?.let {
                    it[index] = record
                    mAdapter?.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Inflated without a parent. Types outside 1 to 4 get a blank tip.
     */
    private fun getEmptyView(type: Int): View {
        val emptyView = LayoutInflater.from(requireContext()).inflate(R.layout.matter_empty_view,null,false)

        emptyView.findViewById<TextView>(R.id.tvEmptyTip).text= when(type){
            1->"暂无需求"
            2->"暂无待办需求"
            3->"暂无已发布需求"
            4->"暂无待发布需求"
            else->""
        }
        return emptyView
    }

    /**
     * Reloads from the query's own page and stops totals from being posted.
     */
    open fun resetQuery(query: WorkOrderQueryParamsBean){
        isRefresh = true
        isQueryData = false
        queryParamsBean = query
        mViewModel.getWorkOrderList(query)
    }

    /**
     * Same refresh as resetQuery, but the response also posts data.total under
     * "workOrderQueryTotal".
     */
    open fun confirmQuery(query: WorkOrderQueryParamsBean){
        isRefresh = true
        queryParamsBean = query
        isQueryData = true
        mViewModel.getWorkOrderList(query)
    }


    override fun getLayoutViewId(): Int {
        return R.layout.fragment_work_orders
    }

    companion object {

        /**
         * Same text as the key posted in the list observer, so listeners can subscribe through
         * this constant.
         */
        const val queryTotal = "workOrderQueryTotal"

        /**
         * Puts type into the arguments that initView reads.
         */
        fun newInstance(type: Int): WorkOrderListFragment {
            val bundle = Bundle().apply {
                putInt("type",type)
            }
            return WorkOrderListFragment().apply {
                arguments = bundle
            }
        }


    }
}
