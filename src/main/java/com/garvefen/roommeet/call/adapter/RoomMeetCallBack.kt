/*
 * Lets DiffUtil match RoomMeetStream items by streamID and treat them as unchanged when share,
 * mic, cam, member userId and member userType all match.
 */
package com.garvefen.roommeet.call.adapter

import androidx.recyclerview.widget.DiffUtil
import com.garvefen.roommeet.call.bean.RoomMeetStream

/**
 * @description: 远程会诊列表计算器
 */
class RoomMeetCallBack : DiffUtil.ItemCallback<RoomMeetStream>() {
    override fun areItemsTheSame(oldItem: RoomMeetStream, newItem: RoomMeetStream): Boolean {
        return oldItem.streamID == newItem.streamID
    }


    /**
     * A change that touches only the name, avatar, role or host flag goes unseen, so such an item
     * is not rebound.
     */
    override fun areContentsTheSame(oldItem: RoomMeetStream, newItem: RoomMeetStream): Boolean {
        return oldItem.zegoDevice.share == newItem.zegoDevice.share && oldItem.zegoDevice.mic == newItem.zegoDevice.mic && oldItem.zegoDevice.cam == newItem.zegoDevice.cam && oldItem.member?.userId == newItem.member?.userId && oldItem.member?.userType == newItem.member?.userType
    }
}
