/*
 * Shows a paged, pull-to-refresh list of meeting history records and opens a room's introduction
 * screen when a row is tapped. Refresh and load-more requests go through
 * MeetNetViewModel.getMeetHistory, and the historyMeets observer set up in initData applies each
 * result to meetHistoryList, which the RecyclerView adapter reads. The isRefresh flag is set by
 * whichever method sent the request and read by the observer to choose between replacing and
 * appending rows. The page and maxPages fields tell load-more whether more pages exist and tell
 * the refresh layout when to show that there is no more data. Loads use meetNetViewModel, so they
 * rely on initData having assigned it first.
 */
package com.garvefen.roommeet.call.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.updateData
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.bean.User
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.activity.RoomIntroduceActivity
import com.garvefen.roommeet.call.bean.Record
import com.garvefen.roommeet.call.viewmodel.MeetNetViewModel

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar

/**
 * 会议历史Fragment
 */
class MeetHistoryFrament : NewBaseFragment(), OnRefreshLoadMoreListener {
    /**
     * Set to true in initData. The next onResume reads it, starts the refresh layout's
     * auto-refresh instead of calling loadFirst directly, then clears it; later resumes reload
     * through loadFirst.
     */
    var isFirstCreate = false

    companion object {
        /**
         * Stores the list filter under "state" in the arguments, and initView reads it back from
         * there.
         */
        fun newInstance(state: Int): MeetHistoryFrament {
            val bundle = Bundle()
            bundle.putInt("state", state)
            val frament = MeetHistoryFrament()
            frament.arguments = bundle
            return frament
        }
    }

    lateinit var mContext: Context

    private lateinit var meetNetViewModel: MeetNetViewModel
    /**
     * The same instance is given to the adapter in initView, so the observer changes it in place
     * and then calls updateData.
     */
    val meetHistoryList: MutableList<Record> = mutableListOf()
    /**
     * Set to true by loadFirst and false by onLoadMore. The observer reads it to decide whether to
     * clear the list, whether to show the empty view, and whether to undo a page increment after
     * an error.
     */
    private var isRefresh = true
    private var page = 1
    val size = 10
    /**
     * Copied from the server's page count on each successful result and compared with page to stop
     * further load-more requests.
     */
    var maxPages = 1
    /**
     * Passed as the last argument of every history request. It stays at -1 only when the fragment
     * has no arguments.
     */
    var state = -1

    override fun getLayoutViewId(): Int {
        return R.layout.activity_meet_history
    }

    override fun initView(rootView: View) {
        mContext = requireContext()
        // Doctor users get no title bar and a white background. Other users get a title bar with a
        // back action and a grey background.
        if (AppVm.isDoctor()) {
            requireView().findViewById<View>(R.id.title_bar).gone()
            requireView().findViewById<LinearLayout>(R.id.root_view).background =
                resources.getDrawable(R.color.white)
        } else {
            requireView().findViewById<View>(R.id.title_bar).visible()
            initBack(requireView().findViewById<View>(R.id.title_bar), null)
            requireView().findViewById<LinearLayout>(R.id.root_view).background =
                resources.getDrawable(R.color.color_f5f6fa)
        }
        // If the arguments exist but have no "state" key, the value is 0; if there are no
        // arguments, it is -1.
        state = arguments?.getInt("state",0)?:-1
        requireView().findViewById<SmartRefreshLayout>(R.id.meetSr)
            .setOnRefreshLoadMoreListener(this)
        requireView().findViewById<RecyclerView>(R.id.meetRv).vertical()
            .bindData<Record>(meetHistoryList, R.layout.meet_history_item) { holder, tData, i ->
                var itemRoot = holder.getView<QMUILinearLayout>(R.id.root_view)
                if (!AppVm.isDoctor()) {
                    itemRoot.background = resources.getDrawable(R.color.white)
                } else {
                    itemRoot.background = resources.getDrawable(R.color.color_f7f7f7)
                }
                // estimateTime is read as epoch milliseconds in the device time zone.
                // Calendar.MONTH is zero-based, so March 7 gives 2, which is shown as "3月7日".
                val anyTime = Calendar.getInstance()
                anyTime.timeInMillis = tData.estimateTime
                holder.setText(
                    R.id.tvEstTimeDay,
                    "${anyTime.get(Calendar.MONTH) + 1}月${anyTime.get(Calendar.DATE)}日"
                )
                // Both fields are zero-padded, so 9:05 becomes "09:05".
                holder.setText(
                    R.id.tvEstTimeHour,
                    "%02d:%02d".format(anyTime.get(Calendar.HOUR_OF_DAY), anyTime.get(Calendar.MINUTE))
                )
                // Rows with state 0 or 1 get an accent-colored divider, and every other state gets
                // the neutral one.
                if (tData.state == 0 || tData.state == 1) {
                    holder.getView<View>(R.id.divider).background =
                        resources.getDrawable(if (AppVm.isDoctor()) R.color.color_1c71ae else R.color.color_477EFE)
                } else {
                    holder.getView<View>(R.id.divider).background =
                        resources.getDrawable(R.color.color_e8e8e8)
                }
                holder.setText(R.id.btnStatus, tData.stateName)
                holder.setText(R.id.room_title, tData.roomName)
                val headImg = holder.getView<CircleImageView>(R.id.room_user_head)
                holder.setText(R.id.room_service_user, tData.hostName)
                headImg.load(tData.hostHeadPortrait, isCircle = true)
                var btnStatus = holder.getView<TextView>(R.id.btnStatus)
                // Each pair holds the badge background color first and the text color second.
                // States 0 and 1 each have their own pair, and every other state shares the
                // fallback pair.
                val backColorAndTextColor=when(tData.state){
                    0->{ Pair(R.color.color_eceefe, R.color.color_477EFE)}
                    1->{Pair(R.color.color_dbf2e7, R.color.color_1cae6a)}
                    else->{Pair(R.color.color_e5e6e8, R.color.color_5c616f)}
                }
                CxydRoundBackground.with(mContext)
                    .corner(4)
                    .solid(backColorAndTextColor.first)
                    .into(btnStatus)
                btnStatus.setTextColor(btnStatus.resources.getColor(backColorAndTextColor.second))
            }.itemClick { data, _, i ->
                val bundle = Bundle()
                // Passes the tapped record's roomId to MeetIntroduceFragment, which is hosted in
                // RoomIntroduceActivity.
                bundle.putLong("roomId", data[i].roomId)
                val intent =
                    QMUIFragmentActivity.intentOf(requireContext(), RoomIntroduceActivity::class.java,
                        MeetIntroduceFragment::class.java, bundle)
                requireContext().startActivity(intent)
            }
    }

    override fun onResume() {
        super.onResume()
        // With no logged-in user this is 0, so the counter key becomes "0_room_video_num".
        val uId = AppVm.user.value?.nowId ?: 0L
        val countMeet = sp("chat_sp_group").getInt("${uId}_room_video_num", 0)
        // The stored unread meeting counter is reset only when this list's state is zero or lower,
        // which includes the -1 default.
        if (state <= 0 && countMeet > 0) {
            sp("chat_sp_group").putInt("${uId}_room_video_num", 0)
        }
        // Sends an empty payload on every resume, whether or not the counter was reset.
        LiveEventBus.get<Any>("RoomVideoMsg").broadcast("")
        if (!isFirstCreate) {
            loadFirst()
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.meetSr).autoRefresh()
            isFirstCreate = false
        }
    }

    override fun initData() {
        isFirstCreate = true
        meetNetViewModel = getVM(MeetNetViewModel::class.java)
        // Uses the fragment as the lifecycle owner, so results are delivered only while the
        // fragment is active.
        meetNetViewModel.historyMeets.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { data ->
                        page = data.current
                        maxPages = data.pages
                        // The empty view appears only when a refresh returns no records. A
                        // load-more page with no records leaves the list visible.
                        if (isRefresh && data.records.isEmpty()) {
                            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility =
                                View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.meetRv).visibility =
                                View.GONE
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility =
                                View.GONE
                            requireView().findViewById<RecyclerView>(R.id.meetRv).visibility =
                                View.VISIBLE
                        }
                        //如果页码是1
                        if (isRefresh && meetHistoryList.size > 0) {
                            // Clearing before addAll makes a refresh replace the old rows instead
                            // of adding copies after them.
                            meetHistoryList.clear()
                            requireView().findViewById<RecyclerView>(R.id.meetRv)
                                .updateData(meetHistoryList)
                        }
                        meetHistoryList.addAll(data.records)
                        requireView().findViewById<RecyclerView>(R.id.meetRv)
                            .updateData(meetHistoryList)
                    }
                    finishRefreshAndLoadMore()
                }
                Status.ERROR -> {
                    if (!isRefresh) {
                        // Undoes the increment made in onLoadMore, so the next load-more asks for
                        // the same page again. A failed refresh leaves page unchanged.
                        page--
                    }
                    finishRefreshAndLoadMore()
                }
                else -> {

                }
            }
        }
    }

    private fun finishRefreshAndLoadMore() {
        view?.findViewById<SmartRefreshLayout>(R.id.meetSr)?.finishRefresh()
        view?.findViewById<SmartRefreshLayout>(R.id.meetSr)?.finishLoadMore()
        // For example, page 3 of 3 turns on the no-more-data state, and a later refresh that
        // resets page to 1 turns it off again.
        view?.findViewById<SmartRefreshLayout>(R.id.meetSr)?.setNoMoreData(page == maxPages)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Manual pulls and the auto-refresh from onResume both end up here.
        loadFirst()
    }

    private fun loadFirst() {
        isRefresh = true
        val gson = Gson()
        // The user is parsed from the JSON saved in the "user_group" preferences, not read from
        // AppVm.user. If there is no stored user, or it has no nowId, no request is sent.
        val json = sp("user_group").getString("user", null)
        var user: User? = null
        if (json != null && json.isNotEmpty()) {
            val userStr = sp("user_group").getString("user", null)
            if (userStr != null) {
                user = gson.fromJson<User>(userStr, object : TypeToken<User>() {}.type)
            }
        }
        user?.let {
            val userId = it.nowId
            if (userId != null) {
                // Always requests page 1. The fourth argument is 1 for doctor users and 0
                // otherwise.
                meetNetViewModel.getMeetHistory(1,size,userId,if(AppVm.isDoctor()) 1 else 0,state)
            }
        }
    }
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Requests the next page only while more pages are known to exist. Otherwise it stops the
        // load-more spinner at once.
        if (page < maxPages) {
            page++
            isRefresh = false
            // Unlike loadFirst, this takes the user ID from AppVm.user instead of from stored
            // preferences.
            val user = AppVm.user.value
            val userId = user!!.nowId
            if (userId != null) {
                meetNetViewModel.getMeetHistory(page,size,userId,if(AppVm.isDoctor()) 1 else 0,state)
            }
        } else {
            refreshLayout.finishLoadMore()
        }
    }
}
