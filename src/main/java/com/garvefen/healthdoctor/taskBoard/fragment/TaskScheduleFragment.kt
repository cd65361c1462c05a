/*
 * Shows the progress notes of one matter task in a vertical list. newInstance stores the task id
 * in the arguments bundle. initView reads the id back and attaches an empty ScheduleAdapter to the
 * RecyclerView. initData then observes the view model's note list, replaces the adapter's items on
 * each successful result, and requests the notes once. A "reloadTaskDetail" bus event repeats the
 * same request, so the list refreshes through the same observer.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.adapter.ScheduleAdapter
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel

/**
 * 任务进展
 */
class TaskScheduleFragment : BaseTitleBarFragment() {
    /**
     * Created in initView with an empty list; later code only replaces its items and never swaps
     * the adapter.
     */
    lateinit var mAdapter: ScheduleAdapter
    /**
     * Task id whose notes are requested; it stays -1 only when the fragment has no arguments
     * bundle at all.
     */
    var matterTaskId = -1
    lateinit var mViewModel: TaskBoardViewModel

    companion object {
        fun newInstance(matterTaskId: Int): TaskScheduleFragment {
            val args = Bundle()
            args.putInt("matterTaskId", matterTaskId)

            val fragment = TaskScheduleFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getBodyView(): Int {
        return R.layout.fragment_task_schedule
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        // Bundle.getInt returns 0 for a missing key, so a bundle without "matterTaskId" gives 0
        // here, not -1.
        matterTaskId = arguments?.getInt("matterTaskId") ?: -1
        titleBar().setTitle("任务进展")
        requireView().findViewById<RecyclerView>(R.id.scheduleRv).layoutManager =
            LinearLayoutManager(requireContext())
        // the layout id is left at the adapter's default
        mAdapter = ScheduleAdapter(data = arrayListOf(), fragment = this)
        requireView().findViewById<RecyclerView>(R.id.scheduleRv).adapter = mAdapter
    }
    /**
     * Uses mAdapter and matterTaskId, so initView must already have run before this.
     */
    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        mViewModel.taskNoteListLiveData.observe(viewLifecycleOwner) { result ->
            when (result?.status) {
                // Only SUCCESS updates the list; any other status, or a null result, falls to the
                // empty branch and leaves the current items on screen.
                Status.SUCCESS -> {
                    result.data?.let {
                        mAdapter.setList(it)
                    }
                }
                else -> {}
            }
        }
        mViewModel.getTaskNoteList(matterTaskId)
        // Any "reloadTaskDetail" event refetches the notes for this same id. The observer is tied
        // to the view's lifecycle.
        LiveEventBus.get<Any>("reloadTaskDetail").observe(viewLifecycleOwner) {
            mViewModel.getTaskNoteList(matterTaskId)
        }
    }
}
