/*
 * Searches customers or doctors by keyword and lets the user pick one. Typing schedules a query
 * through mHandler one second after the last change. Depending on type, the query goes to the
 * customer list or the doctor list of TaskBoardViewModel. Results arrive through
 * customerDataLiveData and replace the adapter's list. Tapping a row posts that record on
 * LiveEventBus under SyncTaskBindUserInfo and finishes the host activity.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.adapter.QueryMemberAdapter
import com.garvefen.healthdoctor.taskBoard.bean.CommonUseListBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import kotlinx.android.synthetic.main.fragment_member_list.*

class MemberListFragment : NewBaseFragment() {
    companion object {
        /**
         * Event key for the chosen record. Observers of this key receive the
         * CommonUseListBean.Record that was tapped in the list.
         */
        const val SyncTaskBindUserInfo = "SyncTaskBindUserInfo"
    }

    private lateinit var mTbViewModel: TaskBoardViewModel
    // Main-looper handler, so the delayed runnable runs on the UI thread, where it reads etSearch.
    val mHandler = Handler(Looper.getMainLooper())
    // 1 queries customers and any other value queries doctors. It is read from the "type" argument
    // in initData and defaults to 1.
    var type = 1
    override fun getLayoutViewId(): Int {
        return R.layout.fragment_member_list
    }

    override fun initView(rootView: View) {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Only one delayed query is kept pending. Keystrokes made
                // during the one-second wait are still used, because runnable reads the text when
                // it runs.
                if (etSearch.text.toString().length > 0) {
                    mHandler.removeCallbacks(runnable)
                    mHandler.postDelayed(runnable, 1000)
                }
            }
        })
        mAdapter = QueryMemberAdapter(data = mutableListOf())
        mAdapter.setOnItemClickListener { adapter, view, position ->
            LiveEventBus.get<CommonUseListBean.Record>(SyncTaskBindUserInfo)
                .post(adapter.data[position] as CommonUseListBean.Record)
            //TODO 考虑使用标识id
            requireActivity().finish()
        }
        memberRv.layoutManager = LinearLayoutManager(requireContext())
        memberRv.adapter = mAdapter
    }

    override fun initData() {
        type = arguments?.getInt("type") ?: 1
        mTbViewModel = getVM(this, TaskBoardViewModel::class.java)
        // Only SUCCESS updates the list. Loading and error results leave the previous rows in
        // place.
        mTbViewModel.customerDataLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { data ->
                        mAdapter.setList(data.records)
                    }
                }
                else -> {

                }
            }
        }
        //默认以空关键字查询
        queryDataFromNet("")
    }

    // Assigned in initView, and used by the item click handler and by the observer in initData.
    lateinit var mAdapter: QueryMemberAdapter

    /**
     * 模糊查询服务对象或医生
     */
    private fun queryDataFromNet(searchParams: String) {
        if (type == 1) {
            mTbViewModel.getCustomerList(searchParams)
        } else {
            mTbViewModel.getDoctorList(searchParams)
        }

    }

    val runnable = Runnable {
        // No query is sent when the text was cleared while waiting.
        if (etSearch.text.toString().length > 0) {
            queryDataFromNet(etSearch.text.toString())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending query so the runnable cannot touch etSearch after the view is gone.
        mHandler.removeCallbacks(runnable)
    }
}
