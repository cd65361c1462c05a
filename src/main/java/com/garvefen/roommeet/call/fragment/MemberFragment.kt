/*
 * Shows one tab of a meeting's member panel, chosen by an integer type that newInstance stores in
 * the arguments and initView reads back. initData then builds the adapter and rebuilds the list
 * each time the activity-scoped RoomMeetViewModel publishes joined streams. Type 0 lists those
 * streams, keeps each row's device state current and lets the host open device controls. Any other
 * type lists the people in MeetNetViewModel's joined map who have no stream yet. initView must run
 * before initData, because the adapter is built with the type it sets.
 */
package com.garvefen.roommeet.call.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.blankj.utilcode.util.AdaptScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.adapter.MemberAdapter
import com.garvefen.roommeet.call.adapter.RoomMeetCallBack
import com.garvefen.roommeet.call.bean.RoomMeetStream
import com.garvefen.roommeet.call.bean.ZegoDevice
import com.garvefen.roommeet.call.viewmodel.MeetNetViewModel
import com.garvefen.roommeet.call.viewmodel.RoomMeetViewModel
import kotlinx.android.synthetic.main.fragment_room_member.*

class MemberFragment : NewBaseFragment() {

    // The meeting screen's own view models, so a page the system recreates finds them too.
    private val roomMeetViewModel by lazy { requireActivity().getVM(RoomMeetViewModel::class.java) }
    // Its mapJoinRoomMeet values are read on every stream update to find members who have not
    // joined yet.
    val meetNetViewModel by lazy { requireActivity().getVM(MeetNetViewModel::class.java) }

    companion object {
        /**
         * Only type goes into the arguments bundle.
         */
        fun newInstance(type:Int): MemberFragment {
            // The fragment keeps nothing else from creation, so the type survives when the system
            // recreates it.
            val bundle = Bundle()
            val fragment  = MemberFragment()
            bundle.putInt("type",type)
            fragment.arguments = bundle
            return fragment
        }
    }

    // Assigned only in initData; reading it earlier throws.
    lateinit var memberAdapter: MemberAdapter
    // 0 shows joined streams; any other value shows members still waiting.
    var type: Int = 0
    override fun getLayoutViewId(): Int {
        return R.layout.fragment_room_member
    }

    override fun initView(rootView: View) {
        // A missing bundle or key falls back to 0, the stream list.
        type = arguments?.getInt("type",0) ?: 0
    }

    override fun initData() {
        memberAdapter = MemberAdapter(type = type, roomType = roomMeetViewModel.roomType, data = mutableListOf())
        // Lets setDiffNewData refresh only the rows that changed instead of redrawing the whole
        // list.
        memberAdapter.setDiffCallback(RoomMeetCallBack())

        recyclerView.vertical().divider(Color.parseColor("#EDEDED"), AdaptScreenUtils.pt2Px(0.5f))
            .setAdapter(memberAdapter)
        roomMeetViewModel.joinStreamLiveData.observe(viewLifecycleOwner, {
            val data = it
            val list = arrayListOf<RoomMeetStream>()
            val meetList = meetNetViewModel.mapJoinRoomMeet.values.toList()
            /**
             * 接入流与参会人手动关联
             */
            if (type == 0) {
                for (res in data) {
                    list.add(res)
                }
            } else {
                // Each member whose userId matches no stream's member gets a placeholder row. For
                // example, with members A, B and C and streams for A and C, only B is shown.
                for (member in meetList) {
                    var isjoin = false
                    for (res in data) {
                        if (res.member?.userId == member.userId) {
                            isjoin = true
                        }
                    }

                    if (!isjoin) {
                        // The empty stream ID never matches a real stream, so the device updates
                        // below skip these rows.
                        val stream = RoomMeetStream("", 0, member, ZegoDevice(0, 0))
                        list.add(stream)
                    }
                }
            }
            // The empty view replaces the list whenever the result has no rows.
            if (list.size > 0) {
                recyclerView.visible()
                empty_view.gone()
            } else {
                recyclerView.gone()
                empty_view.visible()
            }
            memberAdapter.setDiffNewData(list)
        })

        if (type == 0) {
            // Copies a single stream's device state onto the row with the same streamID and
            // refreshes only that row.
            roomMeetViewModel.roomMeetStreamLiveData.observe(viewLifecycleOwner, {
                for ((index, item) in memberAdapter.data.withIndex()) {
                    if (it.streamID == item.streamID) {
                        item.zegoDevice = it.zegoDevice
                        memberAdapter.setData(index, item)
                    }
                }
            })
            memberAdapter.setOnItemClickListener { adapter, view, position ->
                if (roomMeetViewModel.localHost!!.isHost) {
                    // Builds the member's stream ID as roomID_userId. The host's own stream is
                    // skipped, so the host never opens device controls for themselves.
                    val memberStreamID = "${roomMeetViewModel.roomID}_${memberAdapter.data[position].member?.userId}"
                    if (memberStreamID != roomMeetViewModel.publishStreamID) {
                        //主持人才可控制番车参会设备
                        LiveEventBus.get<Any>("device_dialog_show").post(memberAdapter.data[position])
                    }
                }
            }
        }
    }

}
