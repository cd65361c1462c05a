/*
 * Shows one work order as a header over a nested-scrolling list of its matters, and turns header
 * and row actions into view-model requests or new pages. initView builds the header and list;
 * initData binds the observers and starts the first load. Every refresh sets workOrderRole to -1,
 * then asks for the detail and the matter list together. binWorkOrderView sets the role and pushes
 * the list, so rows are not drawn with a stale role. Success on an update or upload, a schedule
 * event, or a confirmed matter all lead back to the same pair of requests.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomAreaBehavior
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomRecyclerView
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedScrollLayout
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopAreaBehavior
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopLinearLayout
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.network.Status
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.common.widget.background.GradientColor
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.bean.OperateItemBean
import com.garvefen.healthdoctor.taskBoard.bean.PostEventProBean
import com.garvefen.healthdoctor.taskBoard.fragment.TaskAnnexFragment
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.workOrder.adapter.WorkOrderMatterAdapter
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderDetail
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderMatterListBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderMatterPostBean
import com.garvefen.healthdoctor.workOrder.dialog.WorkOrderOperateDialog
import com.garvefen.healthdoctor.workOrder.vm.WorkOrderViewModel

class WorkOrderDetailFragment : NewBaseFragment() {
    /**
     * Inflated only in getEventHeaderView during initView; binWorkOrderView reads it, so a detail
     * bound before that call would fail on this lateinit.
     */
    lateinit var headerView: View

    lateinit var mContext: Context

    lateinit var mTopLinearLayout: QMUIContinuousNestedTopLinearLayout

    lateinit var mBottomRecyclerView: QMUIContinuousNestedBottomRecyclerView

    lateinit var mAdapter: WorkOrderMatterAdapter

    /**
     * Last bound detail; onBackPressed posts it only when non-null, so a page closed before any
     * detail arrived posts nothing.
     */
    var workOrderDetail: WorkOrderDetail? = null

    lateinit var mViewModel: WorkOrderViewModel
    lateinit var mTbViewModel: TaskBoardViewModel

    /**
     * The one list shared by the matter observer and resetBottomList: the observer refills it and
     * resetBottomList hands it to the adapter.
     */
    val matterListData = mutableListOf<WorkOrderMatterListBean.Record>()
    override fun getLayoutViewId(): Int {
        return R.layout.fragment_work_order_detail
    }

    /**
     * All four stay -1 until filled. workOrderId comes from the arguments, doctorId and
     * workOrderRole from the bound detail; workOrderRole is set back to -1 before each refresh.
     * workOrderState is read only once, when the adapter is built.
     */
    var workOrderId = -1
    var doctorId = -1
    var workOrderRole = -1
    var workOrderState = -1
    /**
     * Runs before initData's requests here, because initData's observers reach headerView,
     * mAdapter and mBottomRecyclerView, which are all created in this method.
     */
    override fun initView(rootView: View) {
        workOrderId = arguments?.getInt("workOrderId",-1) ?: -1
        mContext = requireContext()
        initBack(requireView().findViewById(R.id.titleBar), null)
        requireView().findViewById<TitleBar>(R.id.titleBar).setTitle("需求详情")
        mBottomRecyclerView = QMUIContinuousNestedBottomRecyclerView(requireContext())
        mBottomRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Built while workOrderRole and workOrderState are still -1; binWorkOrderView later writes
        // the real values into mAdapter.role and mAdapter.workOrderState.
        mAdapter = WorkOrderMatterAdapter(data = matterListData, fragment = this, role = workOrderRole,workOrderState=workOrderState)
        mBottomRecyclerView.adapter = mAdapter
        // Each row button reads its record from adapter.data at the clicked position, then opens
        // the action menu, the matter's files (matterType 0) or its schedule page.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.btnTaskAction -> {
                    val task = adapter.data[position] as WorkOrderMatterListBean.Record
                    taskAction(task)
                }
                R.id.btnTaskAnnex -> {
                    val task = adapter.data[position] as WorkOrderMatterListBean.Record
                    startFragment(TaskAnnexFragment.newInstance(extraInfo = GsonUtils.toJson(task.materials), matterType = 0))
                }
                R.id.btnTaskScheduleMore -> {
                    val task = adapter.data[position] as WorkOrderMatterListBean.Record
                    startFragment(MatterScheduleFragment.newInstance(task.matterId, workOrderRole))
                }
            }
        }
        // Paints the page background with a vertical gradient (angle 270) between two colors, with
        // white as the base color.
        requireView().findViewById<View>(R.id.backgroundView).apply {
            CxydRoundBackground.with(requireContext()).gradient(
                    GradientColor.Builder.with(
                            context,
                            Color.WHITE).startColor(R.color.color_b4dbff).endColor(R.color.color_a6ceff).angle(270).build()).into(this)
        }
        // mTopLinearLayout must exist before getEventHeaderView, because the header is inflated
        // against it for its layout params.
        mTopLinearLayout = QMUIContinuousNestedTopLinearLayout(mContext)
        mTopLinearLayout.addView(getEventHeaderView())
        val topLP = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        topLP.behavior = QMUIContinuousNestedTopAreaBehavior(mContext)
        // The header area uses wrap-content height with the top behavior, and the list takes the
        // remaining space with the bottom behavior, so both scroll as one area.
        requireView().findViewById<QMUIContinuousNestedScrollLayout>(R.id.mCoordinatorLayout).setTopAreaView(mTopLinearLayout, topLP)
        val bottomLP = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        bottomLP.behavior = QMUIContinuousNestedBottomAreaBehavior()
        requireView().findViewById<QMUIContinuousNestedScrollLayout>(R.id.mCoordinatorLayout).setBottomAreaView(mBottomRecyclerView, bottomLP)
        // Routed through this fragment's onBackPressed so that leaving by the title bar also posts
        // the updated detail.
        requireView().findViewById<TitleBar>(R.id.titleBar).leftImageView().click2 {
            onBackPressed()
        }
    }


    override fun initData() {
        mViewModel = getVM(WorkOrderViewModel::class.java)
        mTbViewModel = getVM(TaskBoardViewModel::class.java)
        // The detail and its matters are bound on this fragment's view: an answer that arrives while
        // another page covers it is bound when the view is back. The other observers are bound to the
        // view's lifecycle as well, except the schedule event, which is added once in onCreate.
        mViewModel.workOrderDetailLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { work ->
                        binWorkOrderView(work)
                    }
                }
                Status.ERROR -> {
                }
                Status.LOADING -> {
                }
                else -> {

                }
            }
        }
        // If records are non-empty but workOrderRole is still -1, the list is filled but not
        // pushed. Example: matters come back before the detail, so nothing is shown until
        // binWorkOrderView calls resetBottomList with the role already set.
        mViewModel.matterListLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    // An empty page clears matterListData and the adapter and sets the empty view.
                    it.data?.let { d ->
                        if (d.records.isEmpty()) {
                            matterListData.clear()
                            mAdapter.setEmptyView(getEmptyView())
                            resetBottomList()
                        } else {
                            matterListData.clear()
                            matterListData.addAll(d.records)
                            if (workOrderRole != -1) {
                                resetBottomList()
                            }
                        }
                    }

                }
                Status.ERROR -> {
                }
                Status.LOADING -> {

                }
                else -> {

                }
            }
        }
        // A successful bind of a new matter reloads both the matter list and the detail, resetting
        // the role first so the list waits for the new detail.
        mViewModel.uploadWorkOrderMatterLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    workOrderRole = -1
                    mViewModel.getMatterListByWorkOrderId(workOrderId)
                    mViewModel.getWorkOrderDetail(workOrderId)
                }
                Status.ERROR -> {
                }
                Status.LOADING -> {

                }
                else -> {

                }
            }
        }

        // Only netRequestNoteType 2 or 3 shows the tip; it is set only in the work order menu, so
        // matter actions (type -1) refresh without a tip. The type is cleared on success and on
        // error.
        mTbViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    if (netRequestNoteType == 2) {
                       showTipView(netRequestNoteType)
                    } else if (netRequestNoteType == 3) {
                        showTipView(netRequestNoteType)
                    }
                    workOrderRole = -1
                    mViewModel.getWorkOrderDetail(workOrderId)
                    mViewModel.getMatterListByWorkOrderId(workOrderId)
                    netRequestNoteType = -1
                }
                Status.ERROR -> {
                    // The toast text is looked up in MatterUpdateErrorCode.errorMsg using the
                    // integer error code.
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(MatterUpdateErrorCode.errorMsg[it.errorCode.toInt()])
                    netRequestNoteType = -1
                }
                Status.LOADING -> {

                }
                else -> {

                }
            }
        }
        // Without a workOrderId in the arguments nothing is requested, and the page keeps its
        // empty header and list.
        if (workOrderId != -1) {
            workOrderRole = -1
            mViewModel.getWorkOrderDetail(workOrderId)
            mViewModel.getMatterListByWorkOrderId(workOrderId)
        }
        // A matter confirmed on another page is bound to this work order. doctorId comes from the
        // last bound detail, so it is -1 if the detail has not arrived yet.
        LiveEventBus.get<PostEventProBean>("MatterConfirm").observe(viewLifecycleOwner) {
            val bean = WorkOrderMatterPostBean(it.demandCustomerId, doctorId, it.materials, it.matterCode, it.matterId, it.matterName, it.remark, it.self!!, it.serviceCustomerInfo, workOrderId)
            mViewModel.postMatterBindWorkOrder(bean)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The payload is ignored. Any schedule event just triggers a full refresh. Added once with
        // this fragment as owner, so it hears the pages started on top of it.
        LiveEventBus.get<String>("WorkOrderMatterSchedule").observe(this) {
            if (workOrderId != -1) {
                workOrderRole = -1
                mViewModel.getWorkOrderDetail(workOrderId)
                mViewModel.getMatterListByWorkOrderId(workOrderId)
            }
        }
    }

    /**
     * Builds a styled text view for the given type (2 gives one text, anything else the other) and
     * shows it as a centered toast in place of plain text.
     */
    private fun showTipView(netRequestNoteType: Int) {
        val tipView = ShapeTextView(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                text = if (netRequestNoteType == 2) "需求完结成功" else "需求终止成功"
                setTextColor(resources.getColor(R.color.white))
                textSize = 15f
                alpha = 0.6f
                mCorner = SizeUtils.dp2px(8f).toFloat()
                mSolid = "#242323"
                    .toColorInt()
                setPadding(
                        SizeUtils.dp2px(35f), SizeUtils.dp2px(20f), SizeUtils.dp2px(35f), SizeUtils.dp2px(20f)
                )
            }
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(tipView)
    }

    /**
     * Action type chosen in the work order menu, kept so the update observer can choose its tip;
     * -1 means no tip.
     */
    var netRequestNoteType: Int = -1
    /**
     * Binds one detail: stores the role and doctorId, updates the adapter, fills every header
     * view, shows or hides the title menu and the add button, and ends by pushing matterListData.
     * Listeners are set again on each bind.
     */
    private fun binWorkOrderView(work: WorkOrderDetail) {
        workOrderDetail = work
        doctorId=work.doctorId
        workOrderRole = work.role
        mAdapter.role = workOrderRole
        mAdapter.workOrderState = work.state
        headerView.findViewById<ShapeTextView>(R.id.tvMatterState).apply {
            text = work.stateName
            // States 0 to 3 each set colors; any other state keeps the text but leaves the colors
            // from an earlier bind. In state 1 the server label is kept only when matterSate is 1;
            // otherwise the text is replaced.
            when (work.state) {
                0 -> {
                    setTextColor("#BFBFBF".toColorInt())
                    mSolid = "#F5F5F5".toColorInt()
                }
                1 -> {
                    if (work.matterSate==1) {
                        setTextColor("#FC8C00".toColorInt())
                        mSolid = "#FFF7EA"
                            .toColorInt()
                    } else {
                        text = "未开启"
                        setTextColor("#BFBFBF".toColorInt())
                        mSolid = "#F5F5F5".toColorInt()
                    }
                }
                2 -> {
                    setTextColor("#00AF26".toColorInt())
                    mSolid = "#E6FFE8"
                        .toColorInt()
                }
                3 -> {
                    setTextColor("#E92000".toColorInt())
                    mSolid = "#FFEDEB"
                        .toColorInt()
                }
            }
        }
        // Shows passed over valid matters. Example: passTotal 3 and validTotal 5 give "（3/5）".
        val sch = "事项拆解（${work.matterStatistics.passTotal}/${work.matterStatistics.validTotal}）"
        headerView.findViewById<TextView>(R.id.taskCount).text = sch
        headerView.findViewById<TextView>(R.id.tvMatterTit).text = work.workOrderName
        headerView.findViewById<TextView>(R.id.tvMatterTime).text =
            "${work.createTime} | ${work.createByUserName}创建"
        headerView.findViewById<ShapeTextView>(R.id.tvWorkOrderContent).text =work.remark
        headerView.findViewById<TextView>(R.id.tvConsumeTime).text = "责任人:${work.doctorName}"
        // The title menu is shown only to roles 1 and 3 while the state is 1. Example: role 2 in
        // state 1, or role 1 in state 2, hides it.
        val isHavePermission = work.role == 1 || work.role == 3
        if (isHavePermission && work.state == 1) {
            requireView().findViewById<TitleBar>(R.id.titleBar).rightImageView().apply {
                visible()
                click2 {
                    // The menu offers action codes 2 and 3. Both call updateMatterTask with the
                    // work order id and 2 as the second argument, while matter actions pass a
                    // matter id and 0.
                    XPopup.Builder(requireContext()).asCustom(WorkOrderOperateDialog(requireContext(), "", mutableListOf(
                        OperateItemBean(2, "完结需求", R.drawable.icon_work_order_fin, R.color.color_242323),
                        OperateItemBean(3, "终止需求", R.drawable.icon_work_order_stop, R.color.color_e92000)
                    ), object : WorkOrderOperateDialog.OnItemClickListener {
                        override fun action(noteType: Int) {
                            // Stored before the canComplete check, so the update observer knows
                            // which tip to show when the request succeeds.
                            netRequestNoteType = noteType
                            if (noteType==2){
                                if (work.canComplete==1){
                                    mTbViewModel.updateMatterTask(workOrderId, 2, noteType)

                                }else{
                                    // Shown when canComplete is not 1. Both callbacks are empty,
                                    // so closing the dialog sends no request.
                                    XPopup.Builder(requireContext())
                                        .asConfirm("",
                                            "有未通过的事项，不可以完结",
                                            "",
                                            "知道了",
                                            {

                                            }, {

                                            }, true,R.layout.dialog_confirm_v4)
                                        .show()
                                }
                            }else{
                                mTbViewModel.updateMatterTask(workOrderId, 2, noteType)
                            }
                        }
                    })).show()
                }
            }

        } else {
            requireView().findViewById<TitleBar>(R.id.titleBar).rightImageView().gone()
        }

        // Adding a matter needs any role but 0 and a state other than 2 or 3; the create page
        // opens in a separate activity and gets the workOrderId in its bundle.
        if (work.role != 0&&work.state!=2&&work.state!=3) {
            headerView.findViewById<TextView>(R.id.btnAddTask).apply {
                visible()
                sizeDrawable(SizeUtils.dp2px(20f), R.drawable.icon_task_add)
                click2 {
                    val bundle = Bundle()
                    bundle.putInt("workOrderId",workOrderId)
                    val intent = QMUIFragmentActivity.intentOf(requireContext(),
                        FragmentCommonActivity::class.java,
                        WorkOrderMatterCreateFragment::class.java,bundle
                    )
                    requireActivity().startActivity(intent)
                }
            }
        } else {
            headerView.findViewById<TextView>(R.id.btnAddTask).gone()
        }
        headerView.findViewById<TextView>(R.id.btnAnnex).apply {
            // The label counts the attached files, or shows 0 when materials is null.
            val s = work.materials?.let {
                "需求文件(${it.size})"
            } ?: "需求文件(0)"
            sizeDrawable(SizeUtils.dp2px(24f), R.drawable.icon_annex)
            text = s
            click2 {
                // When materials is null the chain yields null, and the fallback opens the file
                // page with an empty JSON array.
                val materials = work.materials?.let { GsonUtils.toJson(it) }?.let {
                    startFragment(TaskAnnexFragment.newInstance(extraInfo = it, matterType = 2))
                }
                if (materials == null) {
                    startFragment(TaskAnnexFragment.newInstance(extraInfo = "[]", matterType = 2))
                }
            }

        }
        // Called last, after the role has been written into the adapter, which is the push the
        // matter observer skips while the role is -1.
        resetBottomList()
    }

    private fun taskAction(task: WorkOrderMatterListBean.Record) {
        // Operations offered depend on the matter state, the user's role and whether the user created the matter
        val list = mutableListOf<OperateItemBean>()

        // Only states 100, 102 and 101 add options; any other state, or a role that no branch
        // matches, leaves the list empty and the dialog still opens.
        when (task.state) {
            100 -> {
                // For state 100, action 113 moves between roles depending on the creator. Example:
                // role 1 gets 113 only on matters created by doctorId, and role 2 gets it only on
                // matters created by someone else.
                if (task.createBy==doctorId){
                    when (workOrderRole) {
                        1 -> {
                            list.add(OperateItemBean(108, "编辑事项"))
                            list.add(OperateItemBean(112, "发布修改建议"))
                            list.add(OperateItemBean(102, "暂停事项"))
                            list.add(OperateItemBean(101, "关闭事项"))
                            list.add(OperateItemBean(113, "同意事项"))
                        }
                        2 -> {
                            list.add(OperateItemBean(109, "发起修改申请"))
                            list.add(OperateItemBean(112, "发布修改建议"))
                            list.add(OperateItemBean(104, "申请暂停"))
                        }
                    }
                }else{
                    when (workOrderRole) {
                        1 -> {
                            list.add(OperateItemBean(108, "编辑事项"))
                            list.add(OperateItemBean(112, "发布修改建议"))
                            list.add(OperateItemBean(102, "暂停事项"))
                            list.add(OperateItemBean(101, "关闭事项"))
                        }
                        2 -> {
                            list.add(OperateItemBean(109, "发起修改申请"))
                            list.add(OperateItemBean(112, "发布修改建议"))
                            list.add(OperateItemBean(104, "申请暂停"))
                            list.add(OperateItemBean(113, "同意事项"))
                        }
                    }
                }
            }
            102 -> {
                if (workOrderRole == 1) {
                    list.add(OperateItemBean(107, "启动事项"))
                    list.add(OperateItemBean(101, "关闭事项"))
                }
            }
            101 -> {
                if (workOrderRole == 1) {
                    list.add(OperateItemBean(103, "重启事项"))
                }
            }
        }
        XPopup.Builder(requireContext()).asCustom(WorkOrderOperateDialog(requireContext(), "", list, object :
                WorkOrderOperateDialog.OnItemClickListener{
            override fun action(noteType: Int) {
                // Codes 101, 103 and 113 send an update straight away. Codes 102, 104, 107 and 112
                // open MatterOperateFragment with the code. Codes 108 and 109 open the modify page
                // in a new activity.
                when (noteType) {
                    101 -> {
                        mTbViewModel.updateMatterTask(task.matterId,0, noteType)
                    }
                    102 -> {
                        startFragment(MatterOperateFragment.newInstance(workOrderId, task.matterId, noteType))
                    }
                    103 -> {
                        mTbViewModel.updateMatterTask(task.matterId,0, noteType)
                    }
                    104 -> {
                        startFragment(MatterOperateFragment.newInstance(workOrderId, task.matterId, noteType))
                    }
                    107 -> {
                        startFragment(MatterOperateFragment.newInstance(workOrderId, task.matterId, noteType))
                    }
                    108 -> {
                        val bundle = Bundle()
                        bundle.putInt("workOrderId",workOrderId)
                        bundle.putInt("matterId",task.matterId)
                        bundle.putInt("noteType",noteType)
                        val intent = QMUIFragmentActivity.intentOf(requireContext(),
                            FragmentCommonActivity::class.java,
                            ApplyModifyWorkOrderMatterFragment::class.java,bundle)
                        requireActivity().startActivity(intent)
                    }
                    109 -> {
                        val bundle = Bundle()
                        bundle.putInt("workOrderId",workOrderId)
                        bundle.putInt("matterId",task.matterId)
                        bundle.putInt("noteType",noteType)
                        val intent = QMUIFragmentActivity.intentOf(requireContext(),
                            FragmentCommonActivity::class.java,
                            ApplyModifyWorkOrderMatterFragment::class.java,bundle)
                        requireActivity().startActivity(intent)
                    }
                    112 -> {
                        startFragment(MatterOperateFragment.newInstance(workOrderId, task.matterId, noteType))
                    }
                    113 -> {
                        mTbViewModel.updateMatterTask(task.matterId,0, noteType)
                    }
                }
            }
        })).show()
    }

    /**
     * Stores the inflated header in headerView as well as returning it, because binWorkOrderView
     * looks up its child views there. Passing false leaves the attaching to the caller.
     */
    private fun getEventHeaderView(): View {
        headerView = LayoutInflater.from(requireContext()).inflate(R.layout.work_order_detail_header, mTopLinearLayout, false)
        return headerView

    }

    /**
     * A new empty view is inflated on each call, and the matter observer sets it on the adapter
     * whenever a page has no records.
     */
    private fun getEmptyView(): View {
        val emptyView = LayoutInflater.from(requireContext()).inflate(R.layout.task_detail_empty, mBottomRecyclerView, false)

        emptyView.findViewById<TextView>(R.id.tvEmptyTip).text = "暂无事项"
        return emptyView
    }

    /**
     * The only place the adapter is given matterListData; it is called from the matter observer
     * and at the end of binWorkOrderView.
     */
    private fun resetBottomList() {
        LogUtils.e("更新底部列表信息----------------------");
        mAdapter.setList(matterListData)
    }

    /**
     * After normal back handling, broadcasts the last bound detail on
     * "WorkOrderUpdateSingleDetail" so a listening page can update its copy.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        workOrderDetail?.let {
            LiveEventBus.get<WorkOrderDetail>("WorkOrderUpdateSingleDetail").post(it)
        }
    }

}
