/*
 * Shows a five-tab pager of work-order lists whose tab titles carry counts from the statistics
 * LiveData. onResume and every "WorkOrderAction" event fetch the statistics again. The first
 * successful response builds the child pages and titles. Later responses rewrite the titles in
 * place, and diffResult reloads only the tabs whose count changed. The quick-select dialog edits
 * per-tab query beans in dialogMap and forwards them to the matching page, while
 * "workOrderQueryTotal" events fill queryTotalMap, which drives the filter button label.
 * dialogMap, queryTotalMap, the page list and the titles all share one index per tab, 0 to 4.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.network.Status
import com.garvefen.common.widget.CxydQMUITabIndicator
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.fragment.IntentionOrderListFragment
import com.garvefen.healthdoctor.widget.CustomFragmentPagerAdapter
import com.garvefen.healthdoctor.widget.NestedViewPager
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderQueryParamsBean
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderStatisticsBean
import com.garvefen.healthdoctor.workOrder.dialog.WorkOrderQuickSelectDialog
import com.garvefen.healthdoctor.workOrder.vm.WorkOrderViewModel

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils

import kotlinx.android.synthetic.main.fragment_work_order.*

class WorkOrderFragment : BaseTitleBarFragment() {
    // Assigned in initData; onResume calls into it, so initData must have run before the first
    // resume.
    lateinit var mWorkViewModel: WorkOrderViewModel
    var workOrderStatisticsBean: WorkOrderStatisticsBean? = null
    // Baseline copy of the counts from the first successful response. diffResult compares each new
    // count with it and then overwrites it, so a tab reloads only when its own count changes.
    var workOrderTabInfo: WorkOrderStatisticsBean? = null
    // Index equals tab position and queryType. The list stays empty until the first statistics
    // success, and size 0 is the signal to build the pages; after that it always holds five
    // entries.
    val listWorkOrderFragmentData: MutableList<WorkOrderListFragment> = ArrayList()
    // Same order as the pages; later responses overwrite the entries rather than adding new ones.
    val listTitle: MutableList<String> = ArrayList()
    lateinit var mContext: Context
    // Last filtered total reported for each tab, cached so that switching tabs can restore the
    // filter button label without a new query.
    val queryTotalMap = mutableMapOf(0 to 0, 1 to 0, 2 to 0, 3 to 0, 4 to 0)
    // Starts from the "position" argument (default 0), follows onPageSelected, and is reapplied to
    // the pager after every rebind.
    var selectPosition = 0

    override fun getBodyView(): Int = R.layout.fragment_work_order

    override fun initView(rootView: View) {
        super.initView(rootView)
        mContext = requireContext()
        titleBar().setTitle("需求管理")
        workOrderStatisticsBean = arguments?.getParcelable("workOrderStatistics")
        selectPosition = arguments?.getInt("position", 0) ?: 0
        // Tab 0 hides the create button; onPageSelected applies the same rule when the page
        // changes.
        if (selectPosition == 0) quickWorkOrderAdd.gone()
        llQuickSelect.click2 {
            // Keys 0 to 4 are filled at construction, so the lookup succeeds while selectPosition
            // stays within the five tabs.
            val queryBean = dialogMap[selectPosition]!!
            val dialog = WorkOrderQuickSelectDialog(mContext, queryBean, object :
                WorkOrderQuickSelectDialog.OnBtnClickListener {
                override fun resetQuery(query: WorkOrderQueryParamsBean) {
                    LogUtils.e("重置获取的参数为:" + GsonUtils.toJson(query))
                    // Stores the bean so the dialog reopens with the same conditions and so
                    // diffResult can later reload this tab with it.
                    dialogMap[query.queryType] = query
                    // The tab fragments exist only after the first successful statistics response,
                    // so the call is skipped until the pages are built.
                    listWorkOrderFragmentData.getOrNull(query.queryType)?.resetQuery(query)
                    // A reset clears the cached total. The label changes only if the reset tab is
                    // the current one; otherwise the cleared value shows on the next
                    // onPageSelected.
                    val integer = queryTotalMap[query.queryType]
                    if (integer != null) {
                        queryTotalMap[query.queryType] = 0
                        if (query.queryType == selectPosition) {
                            querySuccessUpdateView(0)
                        }
                    }
                }

                override fun confirmQuery(query: WorkOrderQueryParamsBean) {
                    LogUtils.e("条件筛选获取的参数为:" + GsonUtils.toJson(query))
                    dialogMap[query.queryType] = query
                    // The cached total is left alone here; the new count arrives later through the
                    // "workOrderQueryTotal" event.
                    listWorkOrderFragmentData.getOrNull(query.queryType)?.confirmQuery(query)
                }
            })
            XPopup.Builder(mContext).asCustom(dialog).show()
        }
        quickWorkOrderAdd.click2 {
            // Opens the create page with an empty bundle inside a separate host activity.
            val bundle = Bundle()
            val intentOf = QMUIFragmentActivity.intentOf(
                requireContext(),
                FragmentCommonActivity::class.java,
                WorkOrderCreateFragment::class.java,
                bundle
            )
            requireActivity().startActivity(intentOf)
        }
    }

    // One filter bean per tab, with queryType equal to its key, so dialog callbacks can route by
    // query.queryType alone.
    private val dialogMap = mutableMapOf(
        0 to WorkOrderQueryParamsBean(queryType = 0),
        1 to WorkOrderQueryParamsBean(queryType = 1),
        2 to WorkOrderQueryParamsBean(queryType = 2),
        3 to WorkOrderQueryParamsBean(queryType = 3),
        4 to WorkOrderQueryParamsBean(queryType = 4)
    )

    override fun initData() {
        mWorkViewModel = getVM(WorkOrderViewModel::class.java)
        // Only SUCCESS with non-null data is acted on; every other status is ignored.
        mWorkViewModel.workOrderStatisticsLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { statistics ->
                        if (listWorkOrderFragmentData.size == 0) {
                            // Kept as the baseline that diffResult compares against on every later
                            // response.
                            workOrderTabInfo = statistics
                            listWorkOrderFragmentData.add(IntentionOrderListFragment.newInstance())
                            listWorkOrderFragmentData.add(WorkOrderListFragment.newInstance(1))
                            listWorkOrderFragmentData.add(WorkOrderListFragment.newInstance(2))
                            listWorkOrderFragmentData.add(WorkOrderListFragment.newInstance(3))
                            listWorkOrderFragmentData.add(WorkOrderListFragment.newInstance(4))
                            listTitle.add("外部意向(${statistics.intentionTotal})")
                            listTitle.add("全部(${statistics.total})")
                            listTitle.add("待处理(${statistics.waitHandleTotal})")
                            listTitle.add("我发布的(${statistics.myReleaseTotal})")
                            listTitle.add("待发布(${statistics.waitReleaseTotal})")
                            // Lets the pager keep all five pages alive, so resetQuery and
                            // confirmQuery calls reach pages that are not on screen.
                            mViewPager.setOffscreenPageLimit(5)
                            // Registered only in the first-build branch, so repeated responses do
                            // not stack listeners.
                            mViewPager.addOnPageChangeListener(object :
                                ViewPager.OnPageChangeListener {
                                override fun onPageScrolled(
                                    position: Int,
                                    positionOffset: Float,
                                    positionOffsetPixels: Int
                                ) {
                                }

                                override fun onPageSelected(position: Int) {
                                    if (position == 0) {
                                        quickWorkOrderAdd.gone()
                                    } else {
                                        quickWorkOrderAdd.visible()
                                    }
                                    selectPosition = position
                                    // Restores the label from the cache. For example, if tab 3
                                    // last reported 12, selecting tab 3 shows 12 in the label.
                                    val integer = queryTotalMap[selectPosition]
                                    if (integer != null) {
                                        querySuccessUpdateView(integer)
                                    }
                                }

                                override fun onPageScrollStateChanged(state: Int) {}
                            })
                        } else {
                            // Mutates the same list the adapter was built with, so the rebuilt
                            // tabs pick up the new counts.
                            listTitle[0] = "外部意向(${statistics.intentionTotal})"
                            listTitle[1] = "全部(${statistics.total})"
                            listTitle[2] = "待处理(${statistics.waitHandleTotal})"
                            listTitle[3] = "我发布的(${statistics.myReleaseTotal})"
                            listTitle[4] = "待发布(${statistics.waitReleaseTotal})"
                            // Argument order matches diffResult's parameters. The page list
                            // already holds five entries here, so the fixed indexes inside are
                            // valid.
                            diffResult(
                                statistics.total,
                                statistics.waitHandleTotal,
                                statistics.myReleaseTotal,
                                statistics.waitReleaseTotal,
                                statistics.intentionTotal
                            )
                        }
                        // Runs on every success. The adapter is created only once, but the tabs
                        // are rebuilt each time with the current titles.
                        bindDataAndSetAdapter(
                            childFragmentManager,
                            listWorkOrderFragmentData,
                            listTitle
                        )
                        // Re-selects the remembered tab after the tabs are rebuilt; on the first
                        // build this applies the position taken from the arguments.
                        mViewPager.currentItem = selectPosition
                    }
                }
                else -> {}
            }
        }
        // This is bound to the view's lifecycle. Each event fetches the
        // statistics again.
        LiveEventBus.get<Any>("WorkOrderAction")
            .observe(viewLifecycleOwner) { mWorkViewModel.getWorkOrderStatistics() }

        LiveEventBus.get<Any>("workOrderQueryTotal")
            .observe(viewLifecycleOwner) { total ->
                for ((key, value) in (total as Map<*, *>)) {
                    val iKey = (key as Number).toInt()
                    val iValue = (value as Number).toInt()
                    queryTotalMap[iKey] = iValue
                    // Other tabs are only cached; their totals are shown when onPageSelected
                    // switches to them.
                    if (iKey == selectPosition) {
                        querySuccessUpdateView(iValue)
                    }
                }
            }
    }

    // Every block follows one rule: if the baseline count is missing or differs, store the new
    // count and reload that tab. isQueryData chooses between resetQuery and confirmQuery, both
    // given the tab's stored dialogMap bean. For example, with a baseline total of 10 and a new
    // total of 11, tab 1 reloads and the baseline becomes 11; a second response of 11 reloads
    // nothing.
    private fun diffResult(
        total: Int,
        waitHandleTotal: Int,
        myReleaseTotal: Int,
        waitReleaseTotal: Int,
        intentionTotal: Int,
    ) {
        if (workOrderTabInfo?.intentionTotal == null || intentionTotal != workOrderTabInfo?.intentionTotal) {
            workOrderTabInfo?.intentionTotal = intentionTotal
            if (!listWorkOrderFragmentData[0].isQueryData) {
                listWorkOrderFragmentData[0].resetQuery(dialogMap[0]!!)
            } else {
                listWorkOrderFragmentData[0].confirmQuery(dialogMap[0]!!)
            }
        }
        if (workOrderTabInfo?.total == null || total != workOrderTabInfo?.total) {
            workOrderTabInfo?.total = total
            if (!listWorkOrderFragmentData[1].isQueryData) {
                listWorkOrderFragmentData[1].resetQuery(dialogMap[1]!!)
            } else {
                listWorkOrderFragmentData[1].confirmQuery(dialogMap[1]!!)
            }
        }
        if (workOrderTabInfo?.waitHandleTotal == null || waitHandleTotal != workOrderTabInfo?.waitHandleTotal) {
            workOrderTabInfo?.waitHandleTotal = waitHandleTotal
            if (!listWorkOrderFragmentData[2].isQueryData) {
                listWorkOrderFragmentData[2].resetQuery(dialogMap[2]!!)
            } else {
                listWorkOrderFragmentData[2].confirmQuery(dialogMap[2]!!)
            }
        }
        if (workOrderTabInfo?.myReleaseTotal == null || myReleaseTotal != workOrderTabInfo?.myReleaseTotal) {
            workOrderTabInfo?.myReleaseTotal = myReleaseTotal
            if (!listWorkOrderFragmentData[3].isQueryData) {
                listWorkOrderFragmentData[3].resetQuery(dialogMap[3]!!)
            } else {
                listWorkOrderFragmentData[3].confirmQuery(dialogMap[3]!!)
            }
        }
        if (workOrderTabInfo?.waitReleaseTotal == null || waitReleaseTotal != workOrderTabInfo?.waitReleaseTotal) {
            workOrderTabInfo?.waitReleaseTotal = waitReleaseTotal
            if (!listWorkOrderFragmentData[4].isQueryData) {
                listWorkOrderFragmentData[4].resetQuery(dialogMap[4]!!)
            } else {
                listWorkOrderFragmentData[4].confirmQuery(dialogMap[4]!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume refetches the statistics, which drives the observer in initData and, through
        // diffResult, any needed page reloads.
        mWorkViewModel.getWorkOrderStatistics()
    }

    /**
     * 关联ViewPager
     *
     *
     * 实现通过代码动态生成 Tab 选项卡
     */
    private fun bindDataAndSetAdapter(
        fm: FragmentManager,
        fragments: List<Fragment>,
        pageTitles: List<String>,
        normalColor: Int = Color.parseColor("#9092A5"),
        selectColor: Int = Color.parseColor("#242323"),
        normalTextSize: Int = QMUIDisplayHelper.sp2px(context, 16),
        selectedTextSize: Int = QMUIDisplayHelper.sp2px(context, 16)
    ) {
        // The adapter and indicator are set up only on the first call. The tab builder below runs
        // on every call, using the default colors and 16sp text.
        if (mViewPager!!.adapter == null) {
            mViewPager!!.adapter = CustomFragmentPagerAdapter(fm, fragments, pageTitles)
            val tabIndicator = CxydQMUITabIndicator(
                QMUIDisplayHelper.dp2px(context, 2),
                false,
                false,
                QMUIDisplayHelper.dp2px(context, 40),
                R.attr.tab_indicator_fix_doctor_color
            )
            TabSegment!!.setIndicator(tabIndicator)
        }
        val builder = TabSegment!!.tabBuilder()
        // Clears the existing tabs before re-adding them, so the tab count always equals
        // pageTitles.size instead of growing with each response.
        TabSegment!!.reset()
        for (titles in pageTitles) {
            TabSegment!!.addTab(
                builder.setText(titles)
                    .setDynamicChangeIconColor(false)
                    .setIconPosition(1)
                    .skinChangeNormalWithTintColor(false)
                    .skinChangeSelectedWithTintColor(false)
                    .setTextSize(normalTextSize, selectedTextSize)
                    .setTypeface(Typeface.DEFAULT, Typeface.DEFAULT_BOLD)
                    .setColor(normalColor, selectColor)
                    .build(context)
            )
        }
        TabSegment!!.setMode(0)
        // Binds the rebuilt tabs to the pager after all of them have been added.
        TabSegment!!.setupWithViewPager(mViewPager, false)
    }

    private fun querySuccessUpdateView(total: Int) {
        // A positive total appears in full-width parentheses; zero or any smaller value shows the
        // bare label.
        tvQuickSelect.text = if (total > 0) "快速筛选（$total）" else "快速筛选"
    }
}
