/*
 * Shows one matter's detail page: a header with the matter's state, people, counts and buttons,
 * above a list of its tasks, with both scrolling as one through a continuous nested scroll layout.
 * initView builds the task adapter and puts the header and list into the top and bottom scroll
 * areas. initData reads matterId, observes the view model and requests the detail, and every
 * successful load goes through matterBindView, which fills the header and the adapter. A task
 * operation chosen from a popup either updates the task through the view model, whose success
 * triggers a refetch, or opens another page. A reload flag, set by task updates or a bus event,
 * makes onResume fetch again until a load succeeds, and going back posts the last bound detail on
 * the bus.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomAreaBehavior
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomRecyclerView
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedScrollLayout
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopAreaBehavior
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopLinearLayout
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.colorSpan
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.network.Status
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.common.widget.background.GradientColor
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.adapter.EventProAdapter
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.bean.OperateItemBean
import com.garvefen.healthdoctor.taskBoard.dialog.MatterOperateDialog
import com.garvefen.healthdoctor.taskBoard.dialog.MatterUserDetailDialog
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel

class TaskDetailFragment : NewBaseFragment() {

    override fun getLayoutViewId(): Int = R.layout.fragment_task_detail

    /**
     * Inflated by getEventHeaderView during initView. matterBindView finds every header widget
     * through it, so binding needs initView to have run first.
     */
    lateinit var headerView: View

    /**
     * Last detail bound by matterBindView. It stays null until the first successful load, and
     * onBackPressed posts it only once it is set.
     */
    var matterDetail: MatterDetailBean? = null

    /**
     * 是否重新加载该页面数据
     */
    var reloadMatterDetail: Boolean = false

    /**
     * Copy of the matter state, used by taskAction. Until the first bind it is -1, which passes
     * taskAction's check for states 2 and 3, so the role-based operations are still offered.
     */
    var matterState: Int = -1

    /**
     * Set in initData from the arguments. It is 0 when there are no arguments, and every fetch and
     * page opened for the matter uses it.
     */
    var matterId: Int = 0

    lateinit var mAdapter: EventProAdapter

    /**
     * Created in code rather than taken from the layout, so it can be handed to the scroll layout
     * as its bottom area in initView.
     */
    lateinit var mBottomRecyclerView: QMUIContinuousNestedBottomRecyclerView
    lateinit var mContext: Context
    override fun initView(rootView: View) {
        // Assigned first because the top layout and the top behavior below are built from it.
        mContext = requireContext()
        val tit = "事项详情"
        initBack(requireView().findViewById(R.id.titleBar), null)
        requireView().findViewById<TitleBar>(R.id.titleBar).title = tit
        mBottomRecyclerView = QMUIContinuousNestedBottomRecyclerView(requireContext())
        mBottomRecyclerView.background =
            mBottomRecyclerView.resources.getDrawable(R.color.color_fdfdfe)
        mBottomRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The adapter starts with no rows and state -1. matterBindView later supplies both the
        // task list and the real matter state.
        mAdapter = EventProAdapter(data = ArrayList(), fragment = this@TaskDetailFragment, matterState = -1).apply {
            // All three buttons cast the clicked row to MatterDetailBean.Task, so every row that
            // shows these buttons has to hold a Task.
            setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.btnTaskScheduleMore -> {
                        val item = adapter.data[position] as MatterDetailBean.Task
                        startFragment(TaskScheduleFragment.newInstance(item.matterTaskId))
                    }

                    R.id.btnTaskAction -> {
                        val task = adapter.data[position] as MatterDetailBean.Task
                        taskAction(task)
                    }

                    R.id.btnTaskAnnex -> {
                        val task = adapter.data[position] as MatterDetailBean.Task
                        // The task's materials are passed to the annex page as JSON, with an empty
                        // first argument and matterType 0, the same way as the matter-level file
                        // button.
                        val json = GsonUtils.toJson(task.materials)
                        startFragment(TaskAnnexFragment.newInstance("", json, matterType = 0))
                    }
                }
            }
        }
        mBottomRecyclerView.adapter = mAdapter
        val shape = requireView().findViewById<View>(R.id.backgroundView)
        CxydRoundBackground.with(requireContext())
            .gradient(
                GradientColor.Builder.with(shape.context, -1)
                    .startColor(R.color.color_b4dbff)
                    .endColor(R.color.color_a6ceff)
                    .angle(270)
                    .build()
            )
            .into(shape)
        // The top layout must be assigned before getEventHeaderView runs, because the inflation
        // passes it as the parent for layout params. Reading it earlier would throw
        // UninitializedPropertyAccessException.
        mTopLinearLayout = QMUIContinuousNestedTopLinearLayout(mContext)
        mTopLinearLayout.addView(getEventHeaderView())
        // The header wraps its content under the top-area behavior, and the list below fills the
        // parent under the bottom-area behavior. Together they let the scroll layout hand
        // scrolling from the header to the list.
        val headerParams = CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.WRAP_CONTENT
        )
        val topBehavior = QMUIContinuousNestedTopAreaBehavior(mContext)
        headerParams.behavior = topBehavior
        requireView().findViewById<QMUIContinuousNestedScrollLayout>(R.id.mCoordinatorLayout)
            .setTopAreaView(mTopLinearLayout, headerParams)

        val recyclerParams = CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.MATCH_PARENT
        )
        val bottomBehavior = QMUIContinuousNestedBottomAreaBehavior()
        recyclerParams.behavior = bottomBehavior
        requireView().findViewById<QMUIContinuousNestedScrollLayout>(R.id.mCoordinatorLayout)
            .setBottomAreaView(mBottomRecyclerView, recyclerParams)
        // The title bar's back arrow goes through onBackPressed, so the current detail is posted
        // here as well.
        requireView().findViewById<TitleBar>(R.id.titleBar).leftImageView().click2 {
            onBackPressed()
        }
    }

    /**
     * 任务操作
     * @param task
     */
    private fun taskAction(task: MatterDetailBean.Task) {
        // The menu is built from the task's role and state. For example, role 1 with state 0 gives
        // terminate and skip, and role 3 with state 1 gives complete, skip and terminate. Any
        // other role or state adds nothing from this block.
        val operates = arrayListOf<OperateItemBean>()
        // A matter in state 2 or 3 gets neither the role-based operations nor the evaluate entry.
        if (matterState != 2 && matterState != 3) {
            when (task.role) {
                1 -> {
                    when (task.state) {
                        0 -> {
                            operates.add(OperateItemBean(3, "终止任务"))
                            operates.add(OperateItemBean(4, "跳过任务"))
                        }
                        1 -> {
                            operates.add(OperateItemBean(4, "跳过任务"))
                            operates.add(OperateItemBean(3, "终止任务"))
                        }
                    }
                }
                2 -> {
                    when (task.state) {
                        0 -> {
                            operates.add(OperateItemBean(1, "接受任务"))
                        }
                        1 -> {
                            operates.add(OperateItemBean(2, "完成任务"))
                            operates.add(OperateItemBean(5, "申请终止"))
                        }
                    }
                }
                3 -> {
                    when (task.state) {
                        0 -> {
                            operates.add(OperateItemBean(1, "接受任务"))
                            operates.add(OperateItemBean(4, "跳过任务"))
                            operates.add(OperateItemBean(3, "终止任务"))
                        }
                        1 -> {
                            operates.add(OperateItemBean(2, "完成任务"))
                            operates.add(OperateItemBean(4, "跳过任务"))
                            operates.add(OperateItemBean(3, "终止任务"))
                        }
                    }
                }
            }
            // Evaluation does not depend on role. It needs task state 2 and commented other than
            // 1. For example, matterState 1, role 2, task state 2 and commented 0 give the menu
            // [8, 9].
            if (task.state == 2 && task.commented != 1) {
                operates.add(OperateItemBean(8, "评价任务"))
            }
        }
        // Code 9, add description, is always added last, so the menu is never empty even for a
        // finished or terminated matter.
        operates.add(OperateItemBean(9, "新增描述"))
        XPopup.Builder(requireContext()).asCustom(MatterOperateDialog(requireContext(),
            "您可以对这条任务做如下操作",
            operates,
            object : MatterOperateDialog.OnItemClickListener {
                override fun action(type: Int) {
                    // Only code 1 calls the view model directly, and its result comes back through
                    // upDateMatterTaskLiveData. Every other code opens a page with the task id and
                    // 1 as the second argument, where the matter-level menu passes 0.
                    when (type) {
                        1 -> {
                            //接受任务
                            mViewModel.updateMatterTask(task.matterTaskId, 1, type)
                        }
                        2, 3 -> {
                            //完成任务，终止任务
                            startFragment(FinishTaskFragment.newInstance(task.matterTaskId,
                                1,
                                type))
                        }
                        4, 5 -> {
                            //跳过任务，申请终止
                            startFragment(SkipTaskFragment.newInstance(task.matterTaskId,
                                1,
                                type))
                        }
                        8 -> {
                            //评价任务
                            startFragment(EvaluateMatterFragment.newInstance(task.matterTaskId,
                                1,
                                type))
                        }
                        9 -> {
                            //写备注
                            startFragment(AddExtraInfoFragment.newInstance(
                                task.matterTaskId,
                                1,
                                type))
                        }
                    }
                }
            })).show()
    }

    /**
     * Assigned in initData. onResume and taskAction both use it, so initData must run before the
     * first resume.
     */
    lateinit var mViewModel: TaskBoardViewModel

    lateinit var mTopLinearLayout: QMUIContinuousNestedTopLinearLayout
    private fun getEventHeaderView(): View {
        headerView = LayoutInflater.from(requireContext())
            .inflate(R.layout.event_pro_header_view, mTopLinearLayout, false)
        val btnLeaveWord = headerView.findViewById<TextView>(R.id.btnLeaveWord).apply {
            sizeDrawable(SizeUtils.dp2px(24f), topDrawable = R.drawable.icon_leave_word)
            // Opens LeaveWordFragment inside FragmentCommonActivity as a new activity. matterId is
            // read when the button is clicked, so it carries the value set in initData.
            click2 {
                val bundle = Bundle()
                bundle.putInt("matterId", matterId)
                val intent = QMUIFragmentActivity.intentOf(requireContext(),
                    FragmentCommonActivity::class.java,
                    LeaveWordFragment::class.java,
                    bundle)
                requireContext().startActivity(intent)
            }
        }
        val llMatterBody = headerView.findViewById<QMUILinearLayout>(R.id.llMatterBody)
        // The message-board body gets two rounded corners and a gradient from white to a light
        // grey.
        CxydRoundBackground.with(requireContext())
            .corner(8, 8, 0, 0)
            .gradient(
                GradientColor.Builder.with(llMatterBody.context, -1)
                    .startColor(R.color.white)
                    .endColor(R.color.color_f5f6fa)
                    .angle(270)
                    .build()
            )
            .into(llMatterBody)
        return headerView
    }


    override fun initData() {
        // A missing argument bundle falls back to matterId 0.
        matterId = arguments?.getInt("matterId") ?: 0
        mViewModel = getVM(TaskBoardViewModel::class.java)
        // Observed on this fragment's view: an answer that arrives while another page covers it is
        // bound when the view is back.
        mViewModel.matterDetailLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.LOADING -> {

                }
                Status.SUCCESS -> {
                    reloadMatterDetail = false
                    // A success with no data binds nothing but still clears the reload flag.
                    it.data?.let { data -> matterBindView(data) }
                }
                Status.ERROR -> {
                    // The reload flag stays set, so the next onResume fetches again.
                }
            }
        }

        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.LOADING -> {

                }
                Status.SUCCESS -> {
                    // Sets the reload flag before refetching. The flag is cleared when a detail
                    // load succeeds, so onResume fetches again only until then.
                    reloadMatterDetail = true
                    mViewModel.getMatterDetail(matterId)
                }
                Status.ERROR -> {
                    // The toast shows the message that MatterUpdateErrorCode.errorMsg holds for
                    // the response's error code.
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                }
            }
        }
        // The first fetch is requested only after both observers are registered.
        mViewModel.getMatterDetail(matterId)
        // The bus event only marks the page, and the actual fetch happens in onResume, when this
        // page is shown again.
        LiveEventBus.get<Boolean>(reloadTaskDetail).observe(viewLifecycleOwner) {
            reloadMatterDetail = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches only while the flag is set. The flag is cleared by the next successful detail
        // load.
        if (reloadMatterDetail) {
            LogUtils.e("重新加载数据细腻些-------")
            mViewModel.getMatterDetail(matterId)
        }
    }


    /**
     * 绑定数据
     *
     * @param matter
     */
    private fun matterBindView(matter: MatterDetailBean) {
        headerView.findViewById<TextView>(R.id.tvMatterTit).text = matter.matterName
        // Kept so onBackPressed can post the latest bound detail.
        matterDetail = matter
        // 事项状态栏
        val tvMatterState = headerView.findViewById<ShapeTextView>(R.id.tvMatterState).apply {
            text = matter.stateName
        }
        // State colours: 0 is grey, 2 is green and 3 is red. State 1 is orange only when taskSate
        // is 1; otherwise the label is replaced with 未开启 and shown in grey. Any other state keeps
        // whatever colours the label already had.
        when (matter.state) {
            0 -> {
                tvMatterState.setTextColor(Color.parseColor("#BFBFBF"))
                tvMatterState.setMSolid(Color.parseColor("#F5F5F5"))
            }
            1 -> {
                if (matter.taskSate == 1) {
                    tvMatterState.setTextColor(Color.parseColor("#FC8C00"))
                    tvMatterState.setMSolid(Color.parseColor("#FFF7EA"))
                } else {
                    tvMatterState.text = "未开启"
                    tvMatterState.setTextColor(Color.parseColor("#BFBFBF"))
                    tvMatterState.setMSolid(Color.parseColor("#F5F5F5"))
                }
            }
            2 -> {
                tvMatterState.setTextColor(Color.parseColor("#00AF26"))
                tvMatterState.setMSolid(Color.parseColor("#E6FFE8"))
            }
            3 -> {
                tvMatterState.setTextColor(Color.parseColor("#E92000"))
                tvMatterState.setMSolid(Color.parseColor("#FFEDEB"))
            }
        }

        headerView.findViewById<TextView>(R.id.tvMatterTime)
            .also {
                // The line reads the creation time, a bar, then the creator's name followed by 创建.
                it.text =
                    "${matter.createTime}|${matter.createByUserName}创建"
            }
        // 耗费
        val tvConsumeTime = headerView.findViewById<TextView>(R.id.tvConsumeTime)

        val text = "花费${matter.taskStatistics.takeUpTime}天"
        // The colour range starts after the two-character prefix. For takeUpTime 12 the text is
        // 花费12天, of length 5, so the range is IntRange(2, 4).
        tvConsumeTime.colorSpan(text, IntRange(2, text.length - 1), Color.parseColor("#1C71AE"))
            .sizeDrawable(SizeUtils.dp2px(16f), R.drawable.icon_item_time)

        matter.serviceCustomerInfo?.let { data ->
            // 没有头像时按性别显示默认头像
            val avatar: Any? = if (data.headPortrait.isNullOrEmpty()) {
                // With no portrait, gender 1 picks the male icon, any other gender picks the
                // female icon, and a null gender falls back to the male icon.
                data.gender?.let { if (it == 1) R.mipmap.icon_man else R.mipmap.icon_wm } ?: R.mipmap.icon_man
            } else {
                data.headPortrait
            }
            headerView.findViewById<QMUIRadiusImageView2>(R.id.imMatterService).load(avatar, R.mipmap.icon_man)

        }
        // The demand customer's avatar follows the same fallback rule as the service customer's
        // above.
        matter.demandCustomer?.let { data ->
            val avatar: Any? = if (data.headPortrait.isNullOrEmpty()) {
                data.gender?.let { if (it == 1) R.mipmap.icon_man else R.mipmap.icon_wm } ?: R.mipmap.icon_man
            } else {
                data.headPortrait
            }
            headerView.findViewById<QMUIRadiusImageView2>(R.id.imMatterXq).load(avatar, error = R.mipmap.icon_man)
        }
        // The count is appended only when chatTotal is greater than 0. For example, 3 gives
        // 留言板(3), and 0 gives 留言板.
        headerView.findViewById<TextView>(R.id.btnLeaveWord).text= if (matter.chatTotal>0) "留言板(${matter.chatTotal})" else "留言板"

        // Shows completed tasks over all tasks. For example, 2 of 5 gives 事项任务（2/5）.
        headerView.findViewById<TextView>(R.id.taskCount).text = "事项任务（${matter.taskStatistics.completeTotal}/${matter.taskStatistics.total}）"

        // A missing customer leaves the name text null.
        headerView.findViewById<TextView>(R.id.tvXqName).text = matter.demandCustomer?.customerName
        headerView.findViewById<TextView>(R.id.tvServiceName).text = matter.serviceCustomerInfo?.customerName
        headerView.findViewById<TextView>(R.id.tvMatterContent).text = matter.remark

        // Both copies of the state are updated together, so the adapter and taskAction's menu see
        // the same matter state.
        mAdapter.matterState = matter.state
        matterState = matter.state
        // An empty task list clears the adapter and shows the empty layout.
        if (matter.taskList.isEmpty()) {
            mAdapter.setEmptyView(R.layout.task_detail_empty)
            mAdapter.setList(matter.taskList)
        } else {
            mAdapter.setList(matter.taskList)
        }

        // The owner controls appear only for role 1 while the matter is in neither state 2 nor 3.
        // Because every reload rebinds, the else branch hides them again once the matter ends.
        if (matter.role == 1 && matter.state != 2 && matter.state != 3) {
            val rightImage = requireView().findViewById<TitleBar>(R.id.titleBar).rightImageView()
            with(rightImage) {
                visible()
                // The click listener is set again on every bind, so the menu always opens for the
                // current matterId.
                click2 {
                    val context = requireContext()
                    val operates = mutableListOf(OperateItemBean(2, "完结事项"),
                        OperateItemBean(3, "终止事项"))
                    XPopup.Builder(requireContext()).asCustom(MatterOperateDialog(context,
                        "您可以对这条事项做如下操作",
                        operates,
                        object : MatterOperateDialog.OnItemClickListener {
                            override fun action(type: Int) {
                                // Matter-level operations use FinishTaskFragment with matterId and
                                // 0: type 2 finishes the matter and type 3 terminates it.
                                startFragment(FinishTaskFragment.newInstance(
                                    matterId, 0, type))
                            }
                        })).show()
                }
            }
            //新增任务
            with(headerView.findViewById<TextView>(R.id.btnAddTask)) {
                visible()
                sizeDrawable(SizeUtils.dp2px(20f), R.drawable.icon_task_add)
                click2 {
                    startFragment(TaskAssignFragment.newInstance(matterId))
                }
            }
        } else {
            headerView.findViewById<TextView>(R.id.btnAddTask).gone()
            requireView().findViewById<TitleBar>(R.id.titleBar).rightImageView().gone()
        }

        //服务者详情
        headerView.findViewById<LinearLayout>(R.id.llService).click2 {
            with(requireContext()) {
                val dialog = MatterUserDetailDialog(this, matter.serviceCustomerInfo)
                XPopup.Builder(requireContext()).asCustom(dialog).show()
            }

        }
        headerView.findViewById<LinearLayout>(R.id.llXq).click2 {
            with(requireContext()) {
                // For the demand side, the service slot is passed as null and the demand customer
                // goes in the third argument.
                val dialog = MatterUserDetailDialog(this, null, matter.demandCustomer)
                XPopup.Builder(requireContext()).asCustom(dialog).show()
            }
        }
        // The label shows a count only for a non-empty list. For example, 2 files give 事项文件(2).
        headerView.findViewById<TextView>(R.id.btnMatterAnnex).let { btn ->
            if (matter.materials == null || matter.materials!!.isEmpty()) btn.text = "事项文件"
            else btn.text = "事项文件(${matter.materials!!.size})"
            btn.sizeDrawable(SizeUtils.dp2px(24f), topDrawable = R.drawable.icon_annex)
            btn.click2 {
                // A null material list opens the annex page with an empty JSON array, the same as
                // an empty list would.
                if (matter.materials != null) {
                    val json = GsonUtils.toJson(matter.materials)
                    startFragment(TaskAnnexFragment.newInstance("", json, matterType = 0))
                } else {
                    startFragment(TaskAnnexFragment.newInstance("", "[]", matterType = 0))
                }
            }
        }
    }

    companion object {
        /**
         * Key of the bus channel that initData observes. Any Boolean posted under it marks the
         * detail for reload on the next resume.
         */
        const val reloadTaskDetail = "reloadTaskDetail"
    }

    /**
     * 返回前发送当前事项详情
     */
    override fun onBackPressed() {
        // The detail is posted under the MatterDetail key before the page is closed, and only if
        // one has been bound.
        if (matterDetail != null) LiveEventBus.get<MatterDetailBean>("MatterDetail").post(matterDetail)
        super.onBackPressed()
    }
}
