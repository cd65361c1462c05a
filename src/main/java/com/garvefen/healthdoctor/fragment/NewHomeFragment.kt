/*
 * Builds a home screen from a collapsible top area (HomeTopLinearLayout) and a bottom pager of
 * task lists, both placed in a QMUI continuous nested scroll layout. initView creates the two
 * areas and the header's filter and create buttons. initData then wires the view models into the
 * top area, and initMatterData and initWorkOrderData observe the statistics LiveData and request
 * the first load. The first matter result builds four TaskListFragments with their titles; later
 * results rewrite the titles, and diffResult reloads the tabs whose counts changed. selectPager,
 * queryTotalMap and dialogMap share one key set: pager index 0..3, holding queryTypes 2, 1, 3 and
 * 4.
 */
package com.garvefen.healthdoctor.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedBottomAreaBehavior
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedScrollLayout
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopAreaBehavior
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.bean.User
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ChatVM
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.home.vm.DoctorHomeVM
import com.garvefen.healthdoctor.taskBoard.bean.MatterStatisticsBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryMatterParamsBean
import com.garvefen.healthdoctor.taskBoard.dialog.TaskQuickSelectDialog
import com.garvefen.healthdoctor.taskBoard.fragment.TaskCreateFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskListFragment
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.taskBoard.widget.TaskBottomView
import com.garvefen.healthdoctor.vm.AppointOrderVM
import com.garvefen.healthdoctor.widget.HomeTopLinearLayout
import com.garvefen.healthdoctor.widget.NestedViewPager
import com.garvefen.healthdoctor.workOrder.fragment.WorkOrderFragment
import com.garvefen.healthdoctor.workOrder.vm.WorkOrderViewModel

//新版首页
class NewHomeFragment : NewBaseFragment() {

    /**
     * Created in initView and used by initData, so initView has to run first or this lateinit is
     * still unset.
     */
    private lateinit var mTopLinearLayout: HomeTopLinearLayout
    lateinit var mBottomView: TaskBottomView
    lateinit var mContext: Context
    lateinit var mTbViewModel: TaskBoardViewModel //任务看板
    /**
     * Turns true only near the end of initData. Until then resetDoctorInfo does nothing.
     */
    var inflateFinished = false //页面布局layout文件加载完成标志

    lateinit var mWorkViewModel: WorkOrderViewModel
    var matterTabInfo:MatterStatisticsBean?=null

    /**
     * Skips the refresh on the first onResume, because initData already requests both statistics.
     */
    var fragmentFirstCreate = true
    override fun getLayoutViewId(): Int {
        return R.layout.fragment_new_home
    }

    override fun initView(rootView: View){
        mContext = requireContext()
        // Top padding for the user info bar: status bar height plus 8dp, so the bar sits below the
        // status bar when the top area is pushed up.
        val statusBarsHeight = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(8f)

        //高度适配后状态栏上推，用户信息显示个处理
        requireView().findViewById<LinearLayout>(R.id.llUserInfoTop).setPadding(0,statusBarsHeight,0,SizeUtils.dp2px(8f))

        mTopLinearLayout = HomeTopLinearLayout(mContext)
        var params = CoordinatorLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The top-area behavior lets this view collapse as the bottom pager scrolls up.
        params.behavior = QMUIContinuousNestedTopAreaBehavior(mContext)
        requireView().findViewById<QMUIContinuousNestedScrollLayout>(R.id.mCoordinatorLayout).setTopAreaView(mTopLinearLayout, params)


        mBottomView = TaskBottomView(requireContext())
         params = CoordinatorLayout.LayoutParams(
             LinearLayout.LayoutParams.MATCH_PARENT,
             LinearLayout.LayoutParams.MATCH_PARENT
        )
        params.behavior = QMUIContinuousNestedBottomAreaBehavior()
        requireView().findViewById<QMUIContinuousNestedScrollLayout>(R.id.mCoordinatorLayout).setBottomAreaView(mBottomView, params)

        //监听折叠的最大上滑距离
        requireView().findViewById<QMUIContinuousNestedScrollLayout>(R.id.mCoordinatorLayout).addOnScrollListener(object :
            QMUIContinuousNestedScrollLayout.OnScrollListener {
            override fun onScroll(
                scrollLayout: QMUIContinuousNestedScrollLayout?,
                topCurrent: Int,
                topRange: Int,
                offsetCurrent: Int,
                offsetRange: Int,
                bottomCurrent: Int,
                bottomRange: Int
            ) {
                // Shows the user info bar once the top area is fully collapsed and hides it again
                // as soon as it opens even slightly. With offsetRange 300, offsetCurrent 300 shows
                // it and 299 hides it. The isFirstScrollLimit flag keeps each switch to a single
                // call per crossing, and offsetRange > 0 ignores layouts that have no collapsible
                // range.
                if (offsetRange > 0 && offsetRange == offsetCurrent && !isFirstScrollLimit) {
                    isFirstScrollLimit = true
                    requireView().findViewById<View>(R.id.llUserInfoTop).visible()
                } else if (offsetRange > 0 && offsetRange > offsetCurrent && isFirstScrollLimit) {
                    isFirstScrollLimit = false
                    requireView().findViewById<View>(R.id.llUserInfoTop).gone()
                }
            }

            override fun onScrollStateChange(scrollLayout: QMUIContinuousNestedScrollLayout?, newScrollState: Int, fromTopBehavior: Boolean) {

            }
        })
        //顶部吸住的 header 中的筛选、新建按钮
        mBottomView.headerView.findViewById<LinearLayout>(R.id.llQuickSelect).click2 {
            // The dialog opens with the stored query of the visible tab. The !! holds only while
            // selectPager stays within dialogMap's keys 0..3.
            XPopup.Builder(mContext).asCustom(
                TaskQuickSelectDialog(
                    mContext,
                    dialogMap[selectPager]!!,
                    object : TaskQuickSelectDialog.OnBtnClickListener {
                        override fun confirmQuery(query: QueryMatterParamsBean) {
                            // Maps the dialog's queryType back to a pager index, matching the
                            // order used in initMatterData. For example, queryType 3 gives index
                            // 2, the pending-release tab. Any unknown type falls back to tab 0.
                            val index = when (query.queryType) {
                                2 -> 0
                                1 -> 1
                                3 -> 2
                                4 -> 3
                                else -> 0
                            }

                            // Storing the query first lets the dialog reopen with it. getOrNull
                            // skips the forward when the pager has not been built yet.
                            dialogMap[index] = query
                            listMatterFragmentData.getOrNull(index)?.confirmQuery(query)
                        }

                        override fun resetQuery(params: QueryMatterParamsBean) {
                            val index = when (params.queryType) {
                                2 -> 0
                                1 -> 1
                                3 -> 2
                                4 -> 3
                                else -> 0
                            }

                            // Clears that tab's filter, stores the reset params, and zeroes its
                            // count.
                            listMatterFragmentData.getOrNull(index)?.resetQuery()
                            dialogMap[index] = params
                            queryTotalMap[index]?.let {
                                queryTotalMap[index] = 0
                                // The header label changes only when the reset tab is the one on
                                // screen. Counts for other tabs are applied when the user switches
                                // to them.
                                if (selectPager == index) {
                                    querySuccessUpdateView(queryTotalMap[index]!!)
                                }
                            }
                        }
                    }
                )
            ).show()
        }

        mBottomView.headerView.findViewById<View>(R.id.llQuickAdd).click2 {
            val bundle = Bundle()
            // Opens TaskCreateFragment inside FragmentCommonActivity with an empty argument
            // bundle.
            val intent = QMUIFragmentActivity.intentOf(
                requireContext(), FragmentCommonActivity::class.java, TaskCreateFragment::class.java, bundle
            )
            requireActivity().startActivity(intent)

        }

    }

    override fun onResume() {
        super.onResume()
        // Refetches both statistics only on a later resume, and only after activityResume has been
        // set. The flag is cleared here so each request causes a single refresh.
        if (!fragmentFirstCreate && activityResume) {
            mTbViewModel.getMatterStatistics()
            mWorkViewModel.getWorkOrderStatistics()
            activityResume = false
        }
        fragmentFirstCreate = false

    }
    override fun initData(){
        mTopLinearLayout.setOwner(requireActivity())

        mTbViewModel = getVM(TaskBoardViewModel::class.java)
        mWorkViewModel = getVM(WorkOrderViewModel::class.java)
        mTopLinearLayout.setAppointOrderVM(getVM(AppointOrderVM::class.java))
        mTopLinearLayout.setDoctorHomeVM(getVM(DoctorHomeVM::class.java))
        //消息
        mTopLinearLayout.setChatMsgVM(getVM(ChatVM::class.java))
        // The message and notice view models are each marked isProject before
        // mTopLinearLayout.initData runs.
        mTopLinearLayout.getChatMsgVM().isProject=true
        mTopLinearLayout.setChatNoticeVM(getVM(ChatVM::class.java))
        mTopLinearLayout.getChatNoticeVM().isProject=true
        mTopLinearLayout.initData()

        AppVm.logAdd(2, "3.1.4", "login")
        // Set before the user block below so resetDoctorInfo actually applies a user assigned
        // before the view was ready.
        inflateFinished = true

        user?.let {
            resetDoctorInfo(it)
        }

        //任务看板初始化
        initMatterData()
        initWorkOrderData()

    }

    //初始化任务看板Matter数据
    private fun initMatterData() {

        // Observation is tied to viewLifecycleOwner, so the observer stops when the view is
        // destroyed.
        mTbViewModel.matterStatisticsLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    val it = it.data
                    it?.let {
                        // An empty list marks the first successful result. The fragments, titles
                        // and page listener are therefore created only once, and this first bean
                        // becomes the baseline that diffResult compares against.
                        if (listMatterFragmentData.size == 0) {
                            //第一次，初始化viewpager数据
                            matterTabInfo=it
                            // Tab order is queryType 2, 1, 3, 4. It has to match dialogMap and the
                            // index mapping in the dialog callbacks.
                            listMatterFragmentData.add(TaskListFragment.newInstance(2))
                            listMatterFragmentData.add(TaskListFragment.newInstance(1))
                            listMatterFragmentData.add(TaskListFragment.newInstance(3))
                            listMatterFragmentData.add(TaskListFragment.newInstance(4))

                            listTitle.add("待办事项(${it.waitHandleTotal})")
                            listTitle.add("全部事项(${it.total})")
                            listTitle.add("待发布(${it.waitReleaseTotal})")
                            listTitle.add("待审批(${it.waitApproveTotal})")

                             (mBottomView.contentView as NestedViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                                }

                                override fun onPageSelected(position: Int) {
                                    selectPager = position
                                    // When the page changes, the filter label shows that tab's
                                    // last stored count.
                                    queryTotalMap[position]?.let { total -> querySuccessUpdateView(total) }
                                }

                                override fun onPageScrollStateChanged(state: Int) {

                                }
                            })
                        } else {
                            //viewpager已存在，变更标题数据
                            listTitle[0]="待办事项(${it.waitHandleTotal})"
                            listTitle[1]="全部事项(${it.total})"
                            listTitle[2]="待发布(${it.waitReleaseTotal})"
                            listTitle[3]="待审批(${it.waitApproveTotal})"

                            // Reloads only the tabs whose count differs from the stored baseline.
                            diffResult(it.waitHandleTotal, it.total, it.waitReleaseTotal, it.waitApproveTotal)
                        }
                        // Runs after both the first-time and the update branch, rebinding the
                        // pager with the same fragment and title lists.
                        mBottomView.bindDataAndSetAdapter(childFragmentManager, listMatterFragmentData,listTitle)
                    }
                }

                Status.LOADING -> {
                    //loading
                }
                Status.ERROR -> {
                    //异常
                }
            }
        }
        // The first request. Its result reaches the observer above.
        mTbViewModel.getMatterStatistics()

        // Any "MatterAction" event refetches the statistics, which refreshes the titles and the
        // changed tabs.
        LiveEventBus.get<Any>("MatterAction").observe(viewLifecycleOwner, Observer {
            mTbViewModel.getMatterStatistics()
        })

        // The event payload is a map from tab index to filtered count, cast without a type check.
        // Every entry is stored, and the label updates only for the tab on screen.
        LiveEventBus.get<Any>("MatterQueryTotal").observe(viewLifecycleOwner, Observer {
            for ((key, value) in it as Map<Int, Int>) {
                queryTotalMap[key]=value
                if(key==selectPager){
                    querySuccessUpdateView(value)
                }
            }
        })

    }

    //看板对比，有数据变更则刷新数据
    private fun diffResult(waitHandleTotal: Int, total: Int, waitReleaseTotal: Int, waitApproveTotal: Int) {
        // Each of the four checks compares the new count with the baseline bean and updates that
        // bean in place. For example, if the stored waitHandleTotal is 5 and the new one is 6, it
        // becomes 6 and tab 0 reloads, keeping its own isQueryData state. A null baseline field
        // also triggers a reload.
        if(matterTabInfo?.waitHandleTotal == null || waitHandleTotal != matterTabInfo?.waitHandleTotal){
            matterTabInfo?.waitHandleTotal = waitHandleTotal
            listMatterFragmentData[0].resetQuery(listMatterFragmentData[0].isQueryData)
        }
        if(matterTabInfo?.total == null || total != matterTabInfo?.total){
            matterTabInfo?.total = total
            listMatterFragmentData[1].resetQuery(listMatterFragmentData[1].isQueryData)
        }
        if(matterTabInfo?.waitReleaseTotal == null || waitReleaseTotal != matterTabInfo?.waitReleaseTotal){
            matterTabInfo?.waitReleaseTotal = waitReleaseTotal
            listMatterFragmentData[2].resetQuery(listMatterFragmentData[2].isQueryData)
        }
        if(matterTabInfo?.waitApproveTotal == null || waitApproveTotal != matterTabInfo?.waitApproveTotal){
            matterTabInfo?.waitApproveTotal = waitApproveTotal
            listMatterFragmentData[3].resetQuery(listMatterFragmentData[3].isQueryData)
        }
    }


    //初始化工单数据
    private fun initWorkOrderData() {
        //绑定观察者
        mWorkViewModel.workOrderStatisticsLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    val it = it.data
                    it?.let {
                        //工单title数据显示
                        val mHorScrollView = mTopLinearLayout.findViewById<HorizontalScrollView>(R.id.horScrollView)
                        // The work-order row stays hidden until the first successful result
                        // arrives.
                        mHorScrollView.visible()
                        mTopLinearLayout.findViewById<LinearLayout>(R.id.ll_work_order_title).visible()
                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvIntentionNum).text = "外部意向(${it?.intentionTotal})"
                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvWorkOrderAll).text = "全部(${it?.total})"
                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvWorkOrderHandler).text = "待处理(${it?.waitHandleTotal})"
                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvWorkOrderPush).text = "我发布的(${it?.myReleaseTotal})"
                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvWorkOrderSave).text = "待发布(${it?.waitReleaseTotal})"

                        //点击事件
                        val bundle = Bundle()
                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvIntentionNum).click2 {
                            bundle.putInt("position",0)
                            val intent = QMUIFragmentActivity.intentOf(
                                requireContext(), FragmentCommonActivity::class.java, WorkOrderFragment::class.java, bundle
                            )
                            requireActivity().startActivity(intent)
                        }

                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvWorkOrderAll).click2 {
                            bundle.putInt("position",1)
                            val intent = QMUIFragmentActivity.intentOf(
                                requireContext(), FragmentCommonActivity::class.java, WorkOrderFragment::class.java, bundle
                            )
                            requireActivity().startActivity(intent)
                        }

                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvWorkOrderHandler).click2 {
                            bundle.putInt("position",2)
                            val intent = QMUIFragmentActivity.intentOf(
                                requireContext(), FragmentCommonActivity::class.java, WorkOrderFragment::class.java, bundle
                            )
                            requireActivity().startActivity(intent)
                        }

                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvWorkOrderPush).click2 {
                            bundle.putInt("position",3)
                            val intent = QMUIFragmentActivity.intentOf(
                                requireContext(), FragmentCommonActivity::class.java, WorkOrderFragment::class.java, bundle
                            )
                            requireActivity().startActivity(intent)
                        }

                        mTopLinearLayout.findViewById<ShapeTextView>(R.id.tvWorkOrderSave).click2 {
                            bundle.putInt("position",4)
                            val intent = QMUIFragmentActivity.intentOf(
                                requireContext(), FragmentCommonActivity::class.java, WorkOrderFragment::class.java, bundle
                            )
                            requireActivity().startActivity(intent)
                        }

                    }
                }
                else -> {
                }
            }
        }
        // The first work-order request. Later ones come from onResume.
        mWorkViewModel.getWorkOrderStatistics()
    }


    /**
     * Index of the visible task tab, updated by the pager listener. It starts at 0, matching the
     * pager's first page.
     */
    var selectPager = 0
    /**
     * The filtered result count per tab. A value of 0 shows the plain filter label with no number.
     */
    val queryTotalMap: MutableMap<Int, Int> = mutableMapOf(
        0 to 0,
        1 to 0,
        2 to 0,
        3 to 0
    )


    /**
     * Does nothing until initData has finished. Because it calls requireView, it must run while
     * the view exists. A null doctor_name gives just the greeting suffix.
     */
    fun resetDoctorInfo(it: User) {
        if (inflateFinished) {
            requireView().findViewById<ImageView>(R.id.iv_head_img_top).load(it.head_portrait, isCircle = true)
            requireView().findViewById<TextView>(R.id.tv_user_name_top).text = "${it.doctor_name ?: ""}老师，您好！"
            mTopLinearLayout.resetDoctorInfo(it)
        }
    }

    //仅做页面UI展示
    var user: User? = null

    /**
     * True while the top area is fully collapsed and the user info bar is shown.
     */
    var isFirstScrollLimit = false


    /**
     * Fragments and titles are parallel lists: the title at index i labels the fragment at index
     * i. Both are filled once, on the first statistics result.
     */
    val listMatterFragmentData: MutableList<TaskListFragment> = arrayListOf()
    val listTitle: MutableList<String> = arrayListOf()

    /**
     * The last query per tab, seeded with each tab's queryType, and used to prefill the
     * quick-select dialog.
     */
    val dialogMap :MutableMap<Int,QueryMatterParamsBean> = mutableMapOf(
        0 to QueryMatterParamsBean(queryType = 2),
        1 to QueryMatterParamsBean(queryType = 1),
        2 to QueryMatterParamsBean(queryType = 3),
        3 to QueryMatterParamsBean(queryType = 4)
    )

    fun querySuccessUpdateView(total: Int) {
        // A total of 3 shows "快速筛选（3）"; 0 or less shows "快速筛选".
        mBottomView.headerView.findViewById<TextView>(R.id.tv_quick_select).text = if (total > 0) "快速筛选（${total}）" else "快速筛选"
    }

    /**
     * Only cleared within this class. Code outside it has to set it to true to get a refresh on
     * the next resume.
     */
    var activityResume = false

    companion object {
        /**
         * Returns a fragment with an empty argument bundle.
         */
        fun newInstance(
        ): NewHomeFragment {
            val args = Bundle()
            val fragment = NewHomeFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
