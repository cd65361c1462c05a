/*
 * Lists the progress notes of one matter in a RecyclerView. initView reads matterId and role from
 * the bundle built by newInstance and attaches an empty MatterScheduleAdapter. initData then
 * observes WorkOrderViewModel's note list and requests that list for matterId. Each SUCCESS result
 * with data replaces the adapter's rows, while other statuses change nothing. A post on the
 * WorkOrderMatterSchedule bus, sent by MatterOperateFragment after a successful submit, requests
 * the same list again along the same path.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.workOrder.adapter.MatterScheduleAdapter
import com.garvefen.healthdoctor.workOrder.vm.WorkOrderViewModel
import kotlinx.android.synthetic.main.fragment_task_schedule.*

class MatterScheduleFragment : BaseTitleBarFragment() {

    companion object {
        fun newInstance(matterId: Int, role: Int): MatterScheduleFragment {
            val args = Bundle().apply {
                putInt("matterId", matterId)
                putInt("role", role)
            }
            return MatterScheduleFragment().apply {
                arguments = args
            }
        }
    }

    // Stays at -1 only when arguments is null, since newInstance always puts this key.
    var matterId = -1

    var role = 0

    override fun getBodyView(): Int = R.layout.fragment_task_schedule

    lateinit var mAdapter: MatterScheduleAdapter

    lateinit var mViewModel: WorkOrderViewModel

    override fun initView(rootView: View) {
        super.initView(rootView)
        matterId = arguments?.getInt("matterId") ?: -1
        // A missing key or a missing bundle both give 0, the same as the field's initial value.
        role = arguments?.getInt("role", 0) ?: 0
        titleBar().setTitle("事项进展")
        scheduleRv.layoutManager = LinearLayoutManager(requireContext())
        // The adapter starts empty; rows arrive only through setList in the initData observer.
        mAdapter = MatterScheduleAdapter(data = mutableListOf(), fragment = this, role = role)
        scheduleRv.adapter = mAdapter
    }

    override fun initData() {
        mViewModel = getVM(WorkOrderViewModel::class.java)
        mViewModel.matterNoteListLiveData.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    // When SUCCESS carries null data, the update is skipped and the previous rows
                    // stay on screen.
                    it.data?.let { list ->
                        mAdapter.setList(list)
                    }
                }
                else -> {}
            }
        })
        // The request is made after observe is registered, so its result reaches the observer
        // above.
        mViewModel.getMatterNoteList(matterId)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added once with this fragment as owner, so an update posted while this page is under
        // another one still triggers a reload. The posted id is ignored, and this page's matterId
        // is reloaded.
        LiveEventBus.get<Int>("WorkOrderMatterSchedule").observe(this) {
            // The reloaded list arrives through the matterNoteListLiveData observer set up in
            // initData.
            mViewModel.getMatterNoteList(matterId)
        }
    }
}
