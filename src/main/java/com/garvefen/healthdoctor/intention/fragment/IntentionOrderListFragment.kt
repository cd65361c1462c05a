/*
 * Shows a paged list of intention orders by reusing the work-order list screen, and routes row
 * taps to detail, conversion, termination, pause/start and attachment screens. Pages come from
 * IntentionViewModel; the flags isRefresh, isLoadMoreData and isQueryData, shared with the parent,
 * tell the list observer whether to clear, append or roll back a page. A pause or start goes
 * through TaskBoardViewModel. On success, the touched order's detail is fetched again and only
 * that row is replaced. initData must run after initView, because its observers and first query
 * write into mIntentionAdapter.
 */
package com.garvefen.healthdoctor.intention.fragment

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.act.IntentionDetailActivity
import com.garvefen.healthdoctor.intention.adapter.IntentionOrdersAdapter
import com.garvefen.healthdoctor.intention.bean.IntentionDetailBean
import com.garvefen.healthdoctor.intention.bean.IntentionOrderBean
import com.garvefen.healthdoctor.intention.vm.IntentionViewModel
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.bean.DemandCustomer
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.OperateItemBean
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo
import com.garvefen.healthdoctor.taskBoard.fragment.TaskAnnexFragment
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderQueryParamsBean
import com.garvefen.healthdoctor.workOrder.dialog.WorkOrderOperateDialog
import com.garvefen.healthdoctor.workOrder.fragment.WorkOrderDetailFragment
import com.garvefen.healthdoctor.workOrder.fragment.WorkOrderListFragment

/**
 * Inherits the RecyclerView layout, query fields and mTbViewModel from WorkOrderListFragment, but
 * swaps in its own adapter and view model.
 */
class IntentionOrderListFragment: WorkOrderListFragment() {
    /**
     * Rows gathered across every loaded page; each successful page is handed to setList from here,
     * so its indices line up with the adapter's data.
     */
    private val listIntentionData = mutableListOf<IntentionOrderBean.Record>()
    lateinit var mIntentionViewModel: IntentionViewModel
    lateinit var mIntentionAdapter: IntentionOrdersAdapter
    /**
     * Work order id of the last row whose child view was tapped; -1 means no row yet, and then a
     * successful update triggers no detail refetch.
     */
    var actionWorkOrderId = -1

    companion object {
        /**
         * Takes no arguments; the empty bundle only makes arguments non-null.
         */
        fun newInstance(): IntentionOrderListFragment {
            val args = Bundle()
            val fragment = IntentionOrderListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun initView(rootView: View) {
        mIntentionAdapter = IntentionOrdersAdapter(data = mutableListOf())
        // Starts the next page request when the user is within 3 rows of the list's end.
        mIntentionAdapter.loadMoreModule.preLoadNumber = 3

        requireView().findViewById<RecyclerView>(R.id.workOrdersRv).vertical().adapter = mIntentionAdapter
        mIntentionAdapter.setOnItemClickListener{ adapter, _, position ->
            val item = adapter.data[position] as IntentionOrderBean.Record
            activity?.let { context ->
                val intent = Intent(context, IntentionDetailActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Passes the row's workOrderId under the key "intentionId"; the detail activity
                // receives no other data.
                intent.putExtras(arrayOf<Pair<String, Any?>>("intentionId" to item.workOrderId).toBundle()!!)
                context.startActivity(intent)
            }
        }

        mIntentionAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.data[position] as IntentionOrderBean.Record
            // Stored before the branch for every child click, so a later update result refreshes
            // this row.
            actionWorkOrderId = item.workOrderId
            when (view.id) {
                R.id.tvWaitTaskAction -> {
                    //按意向状态列出可用操作
                    val listData = mutableListOf<OperateItemBean>()
                    // State 1 offers convert, pause (4) and negotiated termination (3); state 2
                    // offers termination only; state 4 offers convert, start (5) and termination.
                    // Any other state leaves listData empty, and the dialog still opens.
                    when (item.state) {
                        1 -> {
                            listData.add(OperateItemBean(-1, "转为需求", textColor = R.color.color_242323))
                            listData.add(OperateItemBean(4, "暂停", textColor = R.color.color_242323))
                            listData.add(OperateItemBean(3, "协商终止", textColor = R.color.color_242323))
                        }
                        2 -> {
                            listData.add(OperateItemBean(3, "协商终止", textColor = R.color.color_242323))
                        }

                        4 -> {
                            listData.add(OperateItemBean(-1, "转为需求", textColor = R.color.color_242323))
                            listData.add(OperateItemBean(5, "启动", textColor = R.color.color_242323))
                            listData.add(OperateItemBean(3, "协商终止", textColor = R.color.color_242323))
                        }
                    }
                    XPopup.Builder(requireContext())
                        .asCustom(
                            WorkOrderOperateDialog(
                                requireContext(),
                                "",
                                listData,
                                object : WorkOrderOperateDialog.OnItemClickListener {
                                    override fun action(noteType: Int) {
                                        // The noteType received is the first OperateItemBean
                                        // argument, so -1, 3, 4 and 5 match the entries built
                                        // above.
                                        when (noteType) {
                                            -1 -> {//转为需求
                                                val dataBundle = Bundle()
                                                // The whole record is sent as JSON, so the
                                                // conversion screen reads every field of the row
                                                // without another request.
                                                dataBundle.putString(
                                                    "intentionDetail",
                                                    GsonUtils.toJson(item)
                                                )
                                                val intent = QMUIFragmentActivity.intentOf(
                                                    requireContext(),
                                                    FragmentCommonActivity::class.java,
                                                    IntentionConvertWorkOrderFragment::class.java,
                                                    dataBundle
                                                )
                                                requireActivity().startActivity(intent)
                                            }

                                            3 -> {//协商终止
                                                val dataBundle = Bundle()
                                                dataBundle.putInt("workOrderId", item.workOrderId)
                                                dataBundle.putInt("noteType", noteType)
                                                // Passing onlyShow 0 sends the operate screen a
                                                // value of 0 here, where the terminated-state path
                                                // below sends none.
                                                dataBundle.putInt("onlyShow", 0)

                                                val intent = QMUIFragmentActivity.intentOf(
                                                    requireContext(),
                                                    FragmentCommonActivity::class.java,
                                                    IntentionOperateFragment::class.java,
                                                    dataBundle
                                                )
                                                requireActivity().startActivity(intent)
                                            }

                                            4, 5 -> {//暂停/启动
                                                // No screen opens for pause or start; the result
                                                // arrives through upDateMatterTaskLiveData, which
                                                // then refetches this order's detail.
                                                mTbViewModel.updateMatterTask(
                                                    item.workOrderId,
                                                    3,
                                                    noteType
                                                )
                                            }

                                        }
                                    }
                                })
                        ).show()
                }

                R.id.btnState -> {
                    when (item.state) {
                        2 -> {//已排期：打开关联需求
                            // A scheduled intention with no demandId opens nothing.
                            item.demandId?.let {
                                val dataBundle = Bundle()
                                // The linked demand is opened through the work-order detail
                                // screen, so its id goes under the "workOrderId" key.
                                dataBundle.putInt("workOrderId", it)
                                val intent = QMUIFragmentActivity.intentOf(
                                    requireContext(),
                                    FragmentCommonActivity::class.java,
                                    WorkOrderDetailFragment::class.java,
                                    dataBundle
                                )
                                requireActivity().startActivity(intent)
                            }
                        }

                        3 -> {//已终止：查看终止原因
                            val dataBundle = Bundle()
                            dataBundle.putInt("workOrderId", item.workOrderId)
                            dataBundle.putInt("noteType", 3)
                            // Sends the stored reason, so the operate screen can show why this
                            // intention was terminated.
                            dataBundle.putString("rejectReason", item.rejectReason)
                            val intent = QMUIFragmentActivity.intentOf(
                                requireContext(),
                                FragmentCommonActivity::class.java,
                                IntentionOperateFragment::class.java,
                                dataBundle
                            )
                            requireActivity().startActivity(intent)
                        }
                    }
                }

                R.id.tvWaitTaskAccessory -> {//展示文件列表
                    // Voice recordings come first in the list, converted to Material, and the
                    // row's materials follow them.
                    val list = mutableListOf<Material>()
                    item.sounds?.forEach {
                        list.add(Material(it.fileName, it.fileType, it.fileUrl))
                    }
                    item.materials?.let {
                        list.addAll(it)
                    }
                    // With no files, the literal JSON "[]" is sent, so the annex screen always
                    // gets a parsable array.
                    if (list.size == 0) {
                        startFragment(
                            TaskAnnexFragment.newInstance(
                                extraInfo = "[]",
                                matterType = 3
                            )
                        )
                    } else {
                        startFragment(
                            TaskAnnexFragment.newInstance(
                                extraInfo = GsonUtils.toJson(list),
                                matterType = 3
                            )
                        )
                    }
                }
            }
        }
        mIntentionAdapter.loadMoreModule.isEnableLoadMore = true
        mIntentionAdapter.loadMoreModule.isAutoLoadMore = true
        // Stops load-more from firing when the first page doesn't fill the screen.
        mIntentionAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        mIntentionAdapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
    }

    override fun initData() {
        // View models are created before any observer or query below uses them; mTbViewModel is
        // the parent's field, assigned here.
        mIntentionViewModel =
            getVM(this, IntentionViewModel::class.java)
        mTbViewModel =
            getVM(this, TaskBoardViewModel::class.java)

        mIntentionViewModel.intentionOrderListLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                // Errors are logged, and a failed page can be requested again. The rows already
                // shown stay on screen.
                Status.ERROR -> {//错误
                    LogUtils.e("获取的错误细腻些为" + it.message)
                    // Only a failed load-more is rolled back. For example, if page 3 fails, page
                    // drops back to 2, so the next scroll asks for page 3 again. A failed refresh
                    // leaves the flags as they are.
                    if (isLoadMoreData) {
                        isLoadMoreData = false
                        queryParamsBean!!.page--
                        mIntentionAdapter.loadMoreModule.loadMoreFail()
                    }
                }
                Status.SUCCESS -> {//成功
                    it.data?.let {
                        // A refresh or a new query clears the earlier pages before this page's
                        // rows are added.
                        if (isRefresh) {
                            listIntentionData.clear()
                            isRefresh = false
                        }
                        if (isLoadMoreData) {
                            isLoadMoreData = false
                        }
                        if (it.records.isNotEmpty()) {
                            listIntentionData.addAll(it.records)
                            mIntentionAdapter.setList(listIntentionData)
                            // Fewer than 10 rows marks the end. For example, a page of 7 rows
                            // stops further loading, while a full page of 10 keeps it on.
                            if (it.records.size < 10) {
                                mIntentionAdapter.loadMoreModule.loadMoreEnd(true)
                            }
                        } else {
                            // An empty page still calls setList, so a refresh that returns nothing
                            // clears the rows shown before.
                            mIntentionAdapter.setList(listIntentionData)

                            // With rows already loaded, an empty page just ends paging; with none,
                            // the empty placeholder is shown.
                            if (mIntentionAdapter.data.size > 0) {
                                mIntentionAdapter.loadMoreModule.loadMoreEnd(true)
                            } else {
                                mIntentionAdapter.setEmptyView(getEmptyView())
                            }
                        }

                        // Only confirmQuery sets isQueryData, so the total is broadcast for
                        // user-confirmed filters and not for a reset or the first load.
                        if (isQueryData) {
                            LiveEventBus.get<Any>("workOrderQueryTotal")
                                .post(
                                    mapOf(0 to it.total)
                                )
                        }
                    } ?: mIntentionAdapter.setEmptyView(getEmptyView())
                }
                else -> {}
            }
        }

        mIntentionViewModel.intentionDetailLiveData
            .observe(viewLifecycleOwner) {
                when (it.status) {
                    Status.SUCCESS -> {
                        // A detail result only updates a row already in the list; it never adds
                        // one.
                        it.data?.let { itemVal ->
                            updateSingleDetail(itemVal)
                        }
                    }
                    else -> {}
                }
            }

        mTbViewModel.upDateMatterTaskLiveData
            .observe(viewLifecycleOwner) {
                when (it.status) {
                    Status.ERROR -> {
                        ToastUtils.make()
                            .setGravity(Gravity.CENTER, 0, 0)
                            .show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                    }
                    Status.SUCCESS -> {
                        if(actionWorkOrderId != -1) {
                            // Refetches the touched order so its row shows the new state, and the
                            // next detail result replaces it in place.
                            mIntentionViewModel.getIntentionDetail(actionWorkOrderId)
                        }
                    }
                    else -> {}
                }
            }

        // Every view creation starts from a fresh default query, and resetQuery then loads its
        // first page with the refresh flag set.
        queryParamsBean =
            WorkOrderQueryParamsBean()

        resetQuery(queryParamsBean!!)

        LiveEventBus.get<Any>("IntentionSchedule")
            .observe(viewLifecycleOwner) {
                // The event payload must be an Int work order id; another type would throw
                // ClassCastException in this cast.
                mIntentionViewModel.getIntentionDetail(it as Int)
            }
    }

    /**
     * Replaces every row whose workOrderId matches the detail, then redraws only that index; if no
     * row matches, nothing changes.
     */
    private fun updateSingleDetail(itemVal: IntentionDetailBean) {
        mIntentionAdapter.data.forEachIndexed { index, any ->
            val orderBean = any
            if (itemVal.workOrderId == orderBean.workOrderId) {
                // Nested customer objects are rebuilt field by field. A null demandCustomer or
                // serviceCustomerInfo in the detail becomes an object whose fields are all null,
                // not a null reference.
                val record = IntentionOrderBean.Record(
                    createBy = itemVal.createBy,
                    createType = itemVal.createType,
                    createByUserName = itemVal.createByUserName,
                    createLongTime = itemVal.createLongTime,
                    createTime = itemVal.createTime,
                    demandCustomer = DemandCustomer(
                        itemVal.demandCustomer?.customerCode,
                        itemVal.demandCustomer?.customerName,
                        itemVal.demandCustomer?.telNumber,
                        itemVal.demandCustomer?.gender,
                        itemVal.demandCustomer?.headPortrait,
                        itemVal.demandCustomer?.membershipName
                    ),
                    demandCustomerId = itemVal.demandCustomerId,
                    demandId = itemVal.demandId,
                    doctorId = itemVal.doctorId,
                    doctorName = itemVal.doctorName,
                    loveAccount = itemVal.loveAccount,
                    materials = itemVal.materials,
                    member = itemVal.member,
                    rejectReason = itemVal.rejectReason,
                    remark = itemVal.remark,
                    self = itemVal.self,
                    serviceCustomerInfo = ServiceCustomerInfo(
                        itemVal.serviceCustomerInfo?.contactsPhoneNumber,
                        itemVal.serviceCustomerInfo?.customerName,
                        itemVal.serviceCustomerInfo?.gender,
                        itemVal.serviceCustomerInfo?.locationId,
                        itemVal.serviceCustomerInfo?.locationName,
                        itemVal.serviceCustomerInfo?.telNumber,
                        itemVal.serviceCustomerInfo?.headPortrait
                    ),
                    sounds = itemVal.sounds?.toMutableList(),
                    state = itemVal.state,
                    stateName = itemVal.stateName,
                    workOrderCode = itemVal.workOrderCode,
                    workOrderId = itemVal.workOrderId,
                    workOrderName = itemVal.workOrderName
                )
                mIntentionAdapter.data[index] = record
                // The same index is written in listIntentionData, so a later setList does not
                // restore the old row.
                listIntentionData[index] = record
                mIntentionAdapter.notifyItemChanged(index)
            }
        }
    }

    /**
     * Inflates a fresh placeholder on every call, with the tip text "no external intentions".
     */
    private fun getEmptyView(): View {
        return LayoutInflater.from(requireContext())
            .inflate(R.layout.matter_empty_view, null)
            .also {
                it.findViewById<TextView>(R.id.tvEmptyTip)
                    .text = "暂无外部意向"
            }
    }

    private fun loadMore() {
        isLoadMoreData = true
        // The page is incremented before the request; the ERROR branch decrements it again if this
        // load fails.
        queryParamsBean!!.page++
        mIntentionViewModel.getIntentionOrderList(queryParamsBean!!)
    }

    override fun resetQuery(query: WorkOrderQueryParamsBean) {
        // Marks the next result as a refresh, so it replaces the list, and clears isQueryData so
        // no total is posted.
        isRefresh = true
        isQueryData = false
        queryParamsBean = query
        mIntentionViewModel.getIntentionOrderList(queryParamsBean!!)
    }

    override fun confirmQuery(query: WorkOrderQueryParamsBean) {
        isRefresh = true
        queryParamsBean = query
        // Like resetQuery, this clears the list on the next result, but it also asks for the total
        // to be posted on "workOrderQueryTotal".
        isQueryData = true
        mIntentionViewModel.getIntentionOrderList(queryParamsBean!!)
    }
}
