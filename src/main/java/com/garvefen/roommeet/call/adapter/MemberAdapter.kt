/*
 * Binds a RoomMeetStream to a member row that shows the avatar, name and role, and depending on
 * flags also mic and camera icons and a host label. A type of 1 hides both device icons. The host
 * label appears only when roomType is 1, type is 0 and the member is a host; otherwise it is
 * hidden.
 */
package com.garvefen.roommeet.call.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.common.androidktx.core.load
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.bean.RoomMeetStream

class MemberAdapter(resId: Int = R.layout.room_member_item, var type: Int, var roomType: Int, data: MutableList<RoomMeetStream>) : BaseQuickAdapter<RoomMeetStream, BaseViewHolder>(resId, data) {
    override fun convert(holder: BaseViewHolder, item: RoomMeetStream) {
        holder.setGone(R.id.imMic, type == 1)
        holder.setGone(R.id.imVideo, type == 1)
        // A mic or cam value of 0 selects the open icon and any other value selects the closed
        // one, even when type 1 hides the icon.
        if (item.zegoDevice.mic == 0) {
            holder.setImageResource(R.id.imMic, R.drawable.room_icon_mic_open)
        } else {
            holder.setImageResource(R.id.imMic, R.drawable.room_icon_mic_close)
        }
        if (item.zegoDevice.cam == 0) {
            holder.setImageResource(R.id.imVideo, R.drawable.room_icon_camera_open)
        } else {
            holder.setImageResource(R.id.imVideo, R.drawable.room_icon_camera_close)
        }
        holder.getView<ImageView>(R.id.imUser).load(item?.member?.headPortrait)
        holder.setText(R.id.tvUserName, item.member?.userName)
        if (roomType == 1) {
            if (item.member?.isHost == true && type==0) {
                holder.setGone(R.id.tvUserHost, false)
                holder.setText(R.id.tvUserHost, "(主持人)")
            } else {
                holder.setGone(R.id.tvUserHost, true)
            }
        } else {
            holder.setGone(R.id.tvUserHost, true)
        }

        holder.setText(R.id.tvUserRole, item.member?.roleName)
    }

}
