/*
 * Lists doctors from TaskBoardViewModel and filters them with a search box. The tapped entry is
 * posted on the SyncTaskBindUserInfo key, and then the activity is finished. Searches are
 * throttled. A text change schedules runnable one second later only when no request is pending,
 * and the loading flag marks a request in flight. Each response calls searchAgainIfChanged, which
 * compares the box with lastQuery to catch text typed in the meantime. initData sets mTbViewModel
 * and starts the first, empty query, so it must run before any search. onDestroyView removes any
 * pending runnable, because the runnable reads the view.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.adapter.QueryDoctorAdapter
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import java.util.ArrayList

class DoctorListFragment : NewBaseFragment() {

    /**
     * When this is 1, the current user's own doctor entry is removed from each result. It comes
     * from the "filtrate" argument and is 0 if that is absent.
     */
    var filtrate = 0

    private lateinit var mTbViewModel: TaskBoardViewModel

    /**
     * This is true from the time a search is scheduled until its response arrives. While it is
     * true, text changes schedule nothing, and the response handler decides whether to search
     * again.
     */
    var loading = false

    /**
     * This holds the text of the last request sent. It starts as null and becomes empty after the
     * first query.
     */
    private var lastQuery: String? = null

    lateinit var mAdapter: QueryDoctorAdapter

    /**
     * The handler uses the main looper, so runnable runs on the UI thread and can read the search
     * box.
     */
    val mHandler = Handler(Looper.getMainLooper())

    override fun initView(rootView: View) {
        filtrate = arguments?.getInt("filtrate", 0) ?: 0

        requireView().findViewById<EditText>(R.id.etSearch).hint = "请输入顾问姓名或手机号"

        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Example: the user types "ab" quickly. "a" sets loading and schedules the
                // runnable. "b" schedules nothing because loading is true. When the runnable fires
                // a second later, it reads the current box and sends "ab".
                if (requireView().findViewById<EditText>(R.id.etSearch).text.toString().isNotEmpty()
                    && !loading
                ) {
                    loading = true
                    // delay the search so typing is not queried on every keystroke
                    mHandler.postDelayed(runnable, 1000)
                }
            }
        })

        mAdapter = QueryDoctorAdapter(data = ArrayList())

        // The chosen record goes out on the bus, and then the whole activity closes, not just this
        // fragment.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            LiveEventBus.get<Any>(SyncTaskBindUserInfo)
                .post((adapter.data[position] as QueryDoctorListBean.Record))
            requireActivity().finish()
        }
        requireView().findViewById<RecyclerView>(R.id.memberRv)
            .layoutManager = LinearLayoutManager(requireContext())

        requireView().findViewById<RecyclerView>(R.id.memberRv)
            .adapter = mAdapter
    }

    override fun initData() {
        mTbViewModel = getVM(TaskBoardViewModel::class.java)
        mTbViewModel.doctorDataLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    loading = false
                    // This runs before the list update, so a follow-up search is scheduled even
                    // when data is null.
                    searchAgainIfChanged()
                    it.data?.also { data ->
                        if (filtrate == 1) {
                            (data.records as MutableList<QueryDoctorListBean.Record>)
                                .removeIf { item -> item.doctorId.toLong() == AppVm.user.value?.doctor_id }
                        }
                        mAdapter.setList(data.records)
                    }
                }

                Status.ERROR -> {
                    loading = false
                    searchAgainIfChanged()
                }

                else -> {

                }
            }
        }

        // The first load is an empty search, which records lastQuery as empty.
        queryDataFromNet("")
    }

    private fun queryDataFromNet(searchParams:String){
        lastQuery = searchParams
        mTbViewModel.getDoctorList(searchParams)
    }

    /**
     * Example: a request for "ab" is sent, then the user types "abc". That change is ignored while
     * loading. When the response arrives, "abc" differs from lastQuery "ab", so another search is
     * scheduled. Removing the runnable first keeps only one queued.
     */
    private fun searchAgainIfChanged() {
        val text = requireView().findViewById<EditText>(R.id.etSearch).text.toString()
        if (text.isNotEmpty() && text != lastQuery) {
            loading = true
            mHandler.removeCallbacks(runnable)
            mHandler.postDelayed(runnable, 1000)
        }
    }

    override fun getLayoutViewId(): Int = R.layout.fragment_member_list

    val runnable = Runnable {

        // If the box was emptied during the delay, no query is sent. loading is cleared so that
        // the next edit can schedule a search again.
        if (
            requireView().findViewById<EditText>(R.id.etSearch).text.toString().length > 0
        ) {
            queryDataFromNet(requireView().findViewById<EditText>(R.id.etSearch).text.toString())
        } else {
            loading = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The runnable calls requireView, which throws once the view is gone, so a pending
        // runnable is dropped here.
        mHandler.removeCallbacks(runnable)
    }

    companion object {
        const val SyncTaskBindUserInfo = "SyncTaskBindUserInfo"
    }

}
