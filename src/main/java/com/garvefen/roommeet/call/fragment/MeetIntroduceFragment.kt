/*
 * Shows one meeting room's details, fetched by room id, and decides whether the user may enter it
 * yet. The fragment reads the room id from its arguments and the signed-in user from stored JSON,
 * then asks MeetNetViewModel for the room on every resume and whenever a matching "HostUpdate"
 * event arrives. Each successful result goes through setSuccessView, which fills the views and
 * works out a local state. A not-started room becomes enterable once it is within minVal minutes
 * of its start, checked either at once or later by a 10-second Handler loop (timeRunnable and
 * runTimeAgain) that keeps its own clock. setBtnView then styles the enter button for that state
 * and, only when the room is in progress, makes it open RoomMeetActivity.
 */
package com.garvefen.roommeet.call.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.core.drawable
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.bean.User
import com.garvefen.common.network.Status
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.roommeet.R as M
import com.garvefen.roommeet.call.activity.RoomMeetActivity
import com.garvefen.roommeet.call.bean.HostAssistant
import com.garvefen.roommeet.call.bean.HostInnerAssistant
import com.garvefen.roommeet.call.bean.VideoRoom
import com.garvefen.roommeet.call.viewmodel.MeetNetViewModel
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.frament_meet_info.*

class MeetIntroduceFragment : NewBaseFragment() {

    // Set in initView and used later to build backgrounds and to inflate member rows.
    lateinit var mContext: Context
    lateinit var meetNetViewModel: MeetNetViewModel
    // Filled from the "roomId" argument; it is used for fetching and for matching "HostUpdate"
    // events.
    var roomId: Long = 0

    // The stored user; its nowId is compared with the room's hostId to tell whether this user is
    // the host.
    var user: User? = null

    // Scheduled start time in milliseconds, copied from the room data on each successful load.
    var estimateTime = 0L

    // A local clock seeded from the server's currentTime, then moved forward 10 s by each
    // runTimeAgain call instead of reading the device clock.
    var currentTime = 0L  //当前时间


    val timeHandler = Handler(Looper.getMainLooper())

    // Local button state; it can differ from the server state because a not-started room is
    // promoted to 1 once it is inside the entry window.
    var state = 0//状态：0未开始、1进行中、2已结束

    // Entry window in minutes before start: 30 for the host and 10 for others when joinType is 0.
    var minVal = 30

    override fun getLayoutViewId(): Int {
        return M.layout.frament_meet_info
    }

    // Chooses doctor or non-doctor styling first, then loads the user and starts observing room
    // details; this runs before onResume triggers the first fetch.
    override fun initView(rootView: View) {
        mContext = requireContext()
        initBack(title_bar, null)
        // Throws if the fragment has no arguments bundle; newInstance always supplies one.
        roomId = arguments?.getLong("roomId")!!
        // The same 16 dp pixel size is used for every leading icon in both branches.
        val width = DensityUtil.dip2px(requireContext(), 16f)
        if (AppVm.isDoctor()) {
            im_room_intro_bg.gone()
            ll_room_intro_bg.visible()
            ll_room_intro_bg.background = drawable(M.color.color_1c71ae)
            title_bar.setLeftImage(
                drawable(
                    M.drawable.icon_white_back
                )
            )
            title_bar.setTitleColor(
                color(
                    M.color.white
                )
            )
            tvDurationKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_d_room_dur
                )
            tvTimeKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_d_room_time
                )
            tvfwKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_d_room_service
                )
            tvhyKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_d_room_vip
                )
            tvzcKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_d_room_zc
                )
            tvqkKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_d_room_doctor
                )
            tvzkKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_d_room_doctor
                )
            room_title.setTextColor(
                color(
                    M.color.white
                )
            )
            room_time.setTextColor(
                color(
                    M.color.white
                )
            )
        } else {
            im_room_intro_bg.visible()
            ll_room_intro_bg.gone()
            title_bar.setLeftImage(
                drawable(
                    M.drawable.icon_gray_back
                )
            )
            title_bar.setTitleColor(
                color(
                    M.color.color_030303
                )
            )
            tvDurationKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_c_room_dur
                )
            tvTimeKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_c_room_time
                )
            tvfwKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_c_room_service
                )
            tvhyKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_c_room_vip
                )
            tvzcKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_c_room_zc
                )
            tvqkKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_c_room_doctor
                )
            tvzkKey
                .sizeDrawable(
                    width,
                    M.drawable.icon_c_room_doctor
                )
            room_title.setTextColor(
                color(
                    M.color.color_3b3e45
                )
            )
            room_time.setTextColor(
                color(
                    M.color.color_3b3e45
                )
            )
        }
        // Reads the user JSON saved under "user" in the "user_group" store; when nothing is
        // stored, user stays null and no host checks can pass.
        sp("user_group").apply {
            val first = getString("user", null)
            user = if (!first.isNullOrEmpty()) {
                val userString = getString("user", null)
                Gson().fromJson<User>(userString,
                    object : TypeToken<User>() {}.type)
            } else {
                null
            }
        }
        meetNetViewModel = getVM(MeetNetViewModel::class.java)
        // Only SUCCESS with non-null data updates the screen; errors and loading are only logged.
        meetNetViewModel.joinRoomMeetDetailLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    LogUtils.d("----" + "SUCCESS")
                    it.data?.let {
                        setSuccessView(it)
                    }
                }

                Status.ERROR -> {
                    LogUtils.d("----" + it.message)
                }

                Status.LOADING -> {
                    LogUtils.d("----" + "loading")
                }

                else -> {}
            }
        }
    }

    // Runs on every resume, so returning to this screen always refreshes the room.
    override fun onResume() {
        super.onResume()
        meetNetViewModel.joinRoomMeetDetail(
            roomId.toString()
        )
    }

    // One timer tick: when the local clock is inside the window it switches the button to state 1,
    // otherwise it schedules the next tick. Example: minVal 10 and 15 minutes to start, which is
    // 900000 ms, ticks 10000 ms each time; after 30 ticks the gap is 600000, which is not below
    // the limit, so the button unlocks on the 31st tick, about 310 s later.
    val timeRunnable = Runnable {
        //距开始不足minVal分钟时可进入，否则继续计时
        if (estimateTime - currentTime < minVal * 60 * 1000) {
            state = 1
            setBtnView(state, null, 0)
        } else {
            runTimeAgain()
        }
    }

    // Advances the clock before posting, so the check 10 s later sees the matching time. Removing
    // callbacks first keeps at most one tick pending.
    private fun runTimeAgain() {
        currentTime += 10 * 1000L
        timeHandler.removeCallbacks(timeRunnable)
        timeHandler.postDelayed(timeRunnable, 10 * 1000L)
    }

    // Fills every view from one room result and derives the enter-button state; called again on
    // each reload, so it clears containers and the pending timer before rebuilding.
    private fun setSuccessView(data: VideoRoom) {
        room_title.text = data.roomName
        btnStatus.text = data.stateName
        // Room type 2 gets the internal-meeting title and hides the ll_hy row.
        if (data.roomType == 2) {
            title_bar.setTitle("内部会议")
            ll_hy.gone()
        } else {
            title_bar.setTitle("会议详情")
            ll_hy.visible()
        }

        var textColor = M.color.color_5c616f
        var bcColor = M.color.color_e5e6e8

        val btnStatus = btnStatus

        // The status badge follows the server state and stateName, not the locally promoted state;
        // other values keep the grey defaults.
        when (data.state) {
            //0：未开始、1：进行中、2：已结束
            0 -> {
                textColor = if (AppVm.isDoctor()) {
                    M.color.color_1c71ae
                } else {
                    M.color.color_477EFE
                }
                bcColor = M.color.color_eceefe
            }

            1 -> {
                textColor = M.color.color_1cae6a
                bcColor = M.color.color_dbf2e7
            }

            2 -> {
                textColor = M.color.color_5c616f
                bcColor = M.color.color_e5e6e8
            }
        }

        CxydRoundBackground.with(mContext).corner(4).solid(bcColor).into(btnStatus)

        btnStatus.setTextColor(btnStatus.resources.getColor(textColor))

        // The header shows month/day and time, while the detail row shows the full date.
        room_time.text =
            TimeUtils.millis2String(data.estimateTime, TimeUtils.getSafeDateFormat("MM/dd-HH:mm"))
        roomTime.text =
            TimeUtils.millis2String(data.estimateTime, TimeUtils.getSafeDateFormat("yyyy/MM/dd HH:mm"))
        if (data.appointOrderDetailDTO != null) {
            ll_service_name.visible()
            room_service_name.text =
                data.appointOrderDetailDTO?.commodityName
        } else {
            ll_service_name.gone()
        }
        // Only the first audience member is shown; an empty or null list leaves those views
        // unchanged.
        val audiences = data.audiences
        if (!audiences.isNullOrEmpty()) {
            room_user_head.load(audiences[0].headPortrait, isCircle = true)
            room_service_user.text =
                audiences[0].userName
        }
        room_host_head.load(data.host?.headPortrait, isCircle = true)
        room_host_user.text = data.host?.userName

        // Cancels any tick from a previous load before the state is worked out again.
        timeHandler.removeCallbacks(timeRunnable)
        state = data.state
        estimateTime = data.estimateTime

        if (state == 0) {//是否在会议开始前10分钟
            // joinType 0: everyone gets a window, 30 minutes for the host and 10 for others.
            // Either the room unlocks now or the timer starts from the server's time. Example: 20
            // minutes left is 1200000 ms, which is below 1800000 for the host but not below 600000
            // for others.
            if (data.joinType != null && data.joinType == 0) {
                //主持人会议开始前30分钟可进入，其他人10分钟
                minVal = if (user?.nowId != null && user?.nowId == data.hostId) {
                    30
                } else {
                    10
                }
                if (data.estimateTime - data.currentTime < minVal * 60 * 1000) {
                    state = 1
                } else {
                    currentTime = data.currentTime
                    runTimeAgain()
                }
            }
        }

        // Runs only if the block above did not promote the state. For a null or non-zero joinType
        // only the host gets the 30-minute window; other users stay at state 0, with the
        // wait-for-host label and no timer.
        if (state == 0) {//是否在会议开始前30分钟
            if (data.joinType == null || data.joinType != 0) {
                if (user?.nowId != null && user?.nowId == data.hostId) {
                    minVal = 30
                    if (data.estimateTime - data.currentTime < minVal * 60 * 1000) {
                        state = 1
                    } else {
                        currentTime = data.currentTime
                        runTimeAgain()
                    }
                }
            }
        }

        // The duration text is set only for ended rooms, and setBtnView makes its row visible in
        // that case.
        if (state == 2) {
            room_duration.text = data.roomTime
        }
        setBtnView(state, data.joinType, data.hostId)
        // The first member list uses a different label and icon only for doctors in internal
        // rooms. A count header is added only when there are two or more members.
        if (data.hostInnerAssistants?.isNotEmpty() == true) {
            if (AppVm.isDoctor()) {
                if (data.roomType == 2) {
                    tvqkKey.text = "参 与 者："
                    tvqkKey
                        .sizeDrawable(
                            DensityUtil.dip2px(requireContext(), 16f),
                            M.drawable.icon_d_room_vip
                        )
                } else {
                    tvqkKey.text = "全科顾问："
                    tvqkKey
                        .sizeDrawable(
                            DensityUtil.dip2px(requireContext(), 16f),
                            M.drawable.icon_d_room_doctor
                        )
                }
            }
            ll_qk.visible()
            qk_fl.removeAllViews()
            if (data.hostInnerAssistants!!.size >= 2) {
                val textView = TextView(requireContext())
                textView.setTextColor(
                    color(
                        if (AppVm.isDoctor()) {
                            M.color.color_1c71ae
                        } else {
                            M.color.color_477EFE
                        }
                    )
                )
                textView.textSize = 14f
                textView.text = "(共${data.hostInnerAssistants!!.size}人)"
                textView.setPadding(0, 0, 0, DensityUtil.dip2px(requireContext(), 10f))
                qk_fl.addView(textView)
            }
            // Each member adds one inflated row after the optional count header.
            data.hostInnerAssistants?.forEach {
                addQkView(it)
            }

        } else {
            ll_qk.gone()
        }
        // Same layout as the list above, built from hostAssistants into zk_fl.
        if (data.hostAssistants?.isNotEmpty() == true) {
            ll_zk.visible()
            zk_fl.removeAllViews()
            if (data.hostAssistants!!.size >= 2) {
                val textView = TextView(requireContext())
                textView.setTextColor(
                    resources.getColor(
                        if (AppVm.isDoctor()) {
                            M.color.color_1c71ae
                        } else {
                            M.color.color_477EFE
                        }
                    )
                )
                textView.textSize = 14f
                textView.text = "(共${data.hostAssistants!!.size}人)"
                textView.setPadding(0, 0, 0, DensityUtil.dip2px(requireContext(), 10f))
                zk_fl.addView(textView)
            }
            data.hostAssistants?.forEach {
                addZkView(it)
            }
        } else {
            ll_zk.gone()
        }
    }

    // Styles the enter button for states 0 to 3. Any other value keeps the grey colours and empty
    // text. The joinType and hostId arguments only choose the state-0 label.
    private fun setBtnView(state: Int, joinType: Int?, hostId: Long) {
        btnEnterRoom.apply {
            visible()
            var textColor = M.color.color_5c616f
            var bcColor = M.color.color_e5e6e8
            var tv = ""
            when (state) {
                0 -> {//未开始
                    textColor = M.color.white
                    bcColor = M.color.color_5c616f
                    // State 0 shows a waiting label and sets no click action here.
                    tv = getTViewVal(joinType, hostId)
                }

                1 -> {//进行中
                    textColor = M.color.white
                    bcColor = if (AppVm.isDoctor()) {
                        M.color.color_1c71ae
                    } else {
                        M.color.color_4971ff
                    }
                    // Opens the meeting, passing the argument room id under the key "roomID".
                    click2 {
                        val roomID = arguments?.getLong("roomId")
                        val intent = Intent(context, RoomMeetActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtras(arrayOf<Pair<String, Any?>>(Pair("roomID", roomID)).toBundle()!!)
                        context.startActivity(intent)
                    }
                    tv = "立即进入"
                }

                2 -> {//已结束
                    textColor = M.color.color_5c616f
                    bcColor = M.color.color_295c616f
                    ll_room_duration.visible()
                    tv = "会议已结束"
                }

                3 -> {//已取消
                    textColor = M.color.color_5c616f
                    bcColor = M.color.color_295c616f
                    tv = "会议已取消"
                }
            }
            // Doctors get a corner radius of 8, others a pill shape of 29.
            CxydRoundBackground.with(mContext)
                .corner(if (AppVm.isDoctor()) 8 else 29)
                .solid(bcColor)
                .into(this)
            setTextColor(this.resources.getColor(textColor))
            text = tv
        }
    }

    // Picks the not-started label. The host always sees the 30-minute text; for others, joinType 0
    // gives the 10-minute text and anything else gives the wait-for-host text.
    private fun getTViewVal(joinType: Int?, hostId: Long): String {
        var tv = ""
        // A null joinType gets the same label as any joinType other than 0 here.
        if (joinType != null && joinType == 0) {
            tv = if (user?.nowId != null && user?.nowId == hostId) {
                "会议开始前30分钟才可进入"
            } else {
                "会议开始前10分钟才可进入"
            }
        } else {
            if (joinType != 0) {
                tv = if (user?.nowId != null && user?.nowId == hostId) {
                    "会议开始前30分钟才可进入"
                } else {
                    "等待主持人开启会议"
                }
            }
        }
        return tv
    }

    // Inflates with no parent, so qk_fl applies its own layout params when the row is added.
    private fun addQkView(member: HostInnerAssistant) {
        val view = LayoutInflater.from(mContext)
            .inflate(M.layout.room_doctor_item, null, false)

        (view.findViewById<View>(M.id.room_host_head) as CircleImageView).load(member.headPortrait)
        view.findViewById<TextView>(M.id.room_host_user).text = member.userName

        qk_fl.addView(view)
    }

    // Same row layout as addQkView, added to zk_fl.
    private fun addZkView(member: HostAssistant) {
        val view = LayoutInflater.from(mContext)
            .inflate(M.layout.room_doctor_item, null, false)

        (view.findViewById<View>(M.id.room_host_head) as CircleImageView).load(member.headPortrait)
        view.findViewById<TextView>(M.id.room_host_user).text = member.userName
        zk_fl.addView(view)
    }

    // Reloads only when the event carries this fragment's room id as a Long.
    override fun initData() {
        LiveEventBus.get<Any>("HostUpdate").observe(viewLifecycleOwner) {
            if (roomId == it as Long) {
                meetNetViewModel.joinRoomMeetDetail(
                    roomId.toString()
                )
            }
        }
    }

    // Stops the timer so no tick reaches views after they are destroyed.
    override fun onDestroyView() {
        super.onDestroyView()
        timeHandler.removeCallbacks(timeRunnable)
    }

    // Use this factory, since initView needs the "roomId" argument it stores.
    companion object {
        fun newInstance(roomId: Long): MeetIntroduceFragment = MeetIntroduceFragment()
            .apply {
                arguments = Bundle().apply {
                    putLong("roomId", roomId)
                }
            }
    }
}
