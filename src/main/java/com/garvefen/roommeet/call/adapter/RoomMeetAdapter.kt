/*
 * Binds each RoomMeetStream to a small video tile and drives the Zego engine held by
 * RoomMeetViewModel. The local stream gets a camera preview, and remote streams are played on
 * their small layer into the tile's TextureView. Portrait flips the tile's size and margins, and
 * the member's initial, role and avatar are drawn over the tile. Each item view stores the stream
 * it shows in a tag keyed by R.id.preview, so a rebind or recycle can stop the previous stream
 * unless something else still needs it.
 */
package com.garvefen.roommeet.call.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.TextureView
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.layout.QMUIFrameLayout
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.bean.RoomMeetStream
import com.garvefen.roommeet.call.viewmodel.RoomMeetViewModel
import im.zego.zegoexpress.constants.ZegoVideoStreamType
import im.zego.zegoexpress.constants.ZegoViewMode
import im.zego.zegoexpress.entity.ZegoCanvas

/**
 * 远程会议适配器类
 */
@SuppressLint("DefaultLocale")
class RoomMeetAdapter(resId: Int = R.layout.room_meet_item, data: MutableList<RoomMeetStream>,
    private var roomMeetViewModel: RoomMeetViewModel, var Portrait: Boolean) : BaseQuickAdapter<RoomMeetStream, BaseViewHolder>(resId, data) {

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)

    }

    /**
     * A recycled view passes null as its next stream, so whatever the tile played is released
     * unless another tile still shows it.
     */
    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        stopBoundStream(holder, null)
    }

    /**
     * Replaces the tile's tag with nextStreamID and stops the old stream only if it differs from
     * the new one, is not the local published stream, is not the first joinStreams entry, and is
     * not carried in the tag of any attached child. Because this holder's tag has already changed,
     * the holder never counts itself. Example: a tile goes from s1 to s2 while no other tile has
     * s1, so s1 is stopped; if another child still shows s1, s1 keeps playing.
     */
    private fun stopBoundStream(holder: BaseViewHolder, nextStreamID: String?) {
        val prev = holder.itemView.getTag(R.id.preview) as? String
        holder.itemView.setTag(R.id.preview, nextStreamID)
        // A stream that moved to the main view, or that another tile shows, keeps playing.
        val rv = recyclerViewOrNull
        // Only attached children are scanned; before a RecyclerView is available, no stream counts
        // as shown.
        val shown = rv != null && (0 until rv.childCount).any { rv.getChildAt(it).getTag(R.id.preview) == prev }
        if (prev != null && prev != nextStreamID && prev != roomMeetViewModel.publishStreamID
            && prev != roomMeetViewModel.joinStreams.firstOrNull()?.streamID && !shown) {
            roomMeetViewModel.engine?.stopPlayingStream(prev)
        }
    }

    @SuppressLint("SetTextI18n") override fun convert(holder: BaseViewHolder, item: RoomMeetStream) {
        val baseLayout = holder.getView<QMUIFrameLayout>(R.id.item_body)
        val textureView = holder.getView<TextureView>(R.id.preview)
        val layoutParams: ViewGroup.MarginLayoutParams = baseLayout.layoutParams as ViewGroup.MarginLayoutParams
        // Portrait tiles are 105 by 140 dp with a 12 dp right margin; landscape tiles are 140 by
        // 105 dp with 12 dp bottom and 16 dp right margins.
        if (Portrait) {//竖屏
            layoutParams.width = DensityUtil.dip2px(context!!, 105f)
            layoutParams.height = DensityUtil.dip2px(context!!, 140f)
            layoutParams.bottomMargin = 0
            layoutParams.rightMargin = DensityUtil.dip2px(context!!, 12f)
        } else {//横屏
            layoutParams.width = DensityUtil.dip2px(context!!, 140f)
            layoutParams.height = DensityUtil.dip2px(context!!, 105f)
            layoutParams.bottomMargin = DensityUtil.dip2px(context!!, 12f)
            layoutParams.rightMargin = DensityUtil.dip2px(context!!, 16f)
        }
        baseLayout.layoutParams = layoutParams
        //显示麦克风信息
        holder.setGone(R.id.user_mic_status, item.zegoDevice.mic == 0)
        val mName = holder.getView<TextView>(R.id.tv_user_name)
        val mUserDetail = holder.getView<TextView>(R.id.tv_user)
        item.member?.also {
            CxydRoundBackground.with(mName.context).isRadiusHalfHeight(true).solid(getUserNameBg(it.userType)).into(mName)
            // Only the first character of the user name is shown, over a colour chosen by
            // getUserNameBg.
            mName.text = item.member?.userName?.take(1) ?: ""
            CxydRoundBackground.with(mUserDetail.context).isRadiusHalfHeight(true).solid(R.color.color_3b3e45).into(mUserDetail)
            mUserDetail.alpha = 0.33f
            // In roomType 1 a host's role gets a host suffix after a bar; in other rooms, and for
            // non-hosts, only the role is shown.
            mUserDetail.text =
                if (roomMeetViewModel.roomType == 1) if (item.member?.isHost == true) "${item.member?.roleName}" + "|" + "主持人" else item.member?.roleName else item.member?.roleName
            mUserDetail.setTextColor(Color.parseColor("#FFFFFFFF"))
            val user = holder.getView<QMUIRadiusImageView2>(R.id.im_user)
            user.load(item.member?.headPortrait, isCircle = true)
        }
        val canvas = ZegoCanvas(holder.getView(R.id.preview))
        // A share of 0 hides the video and shows the avatar for the local stream, but shows the
        // video for remote streams. With a nonzero share both cases follow cam: the video shows
        // and the avatar hides only when cam is 0.
        if (roomMeetViewModel.publishStreamID == item.streamID) {//自己的视频
            if (item.zegoDevice.share == 0) {
                textureView.gone()
                holder.setGone(R.id.im_user, false)
            } else {
                if (item.zegoDevice.cam != 0) {
                    textureView.gone()
                } else textureView.visible()
                holder.setGone(R.id.im_user, item.zegoDevice.cam == 0)
            }
            // The preview restarts on every bind of the local tile, whatever the share and cam
            // flags are.
            canvas.viewMode = ZegoViewMode.ASPECT_FILL
            roomMeetViewModel.engine?.startPreview(canvas)
        } else {//别人的视频
            if (item.zegoDevice.share == 0) {
                textureView.visible()
                holder.setGone(R.id.im_user, true)
            } else {
                if (item.zegoDevice.cam != 0) {
                    textureView.gone()
                } else textureView.visible()
                holder.setGone(R.id.im_user, item.zegoDevice.cam == 0)
            }
            //切换成小流来播放
            canvas.viewMode = ZegoViewMode.ASPECT_FILL
            // The small layer is requested before playback starts, so each tile pulls the
            // lower-quality stream.
            roomMeetViewModel.engine?.setPlayStreamVideoType(item.streamID, ZegoVideoStreamType.SMALL)
            roomMeetViewModel.engine?.startPlayingStream(item.streamID, canvas)
        }
        // This runs after the new stream has started, so rebinding the same stream stops nothing,
        // and the old stream stops only once the tile has its new one.
        stopBoundStream(holder, item.streamID)
    }

    /**
     * Types 2 and 4 share one colour, and 3 and 5 share another; type 1 and any unknown type fall
     * back to color_2d6ac7.
     */
    fun getUserNameBg(type: Int): Int {
        return when (type) {
            1 -> R.color.color_2d6ac7
            2 -> R.color.color_13a583
            3 -> R.color.color_ff9c00
            4 -> R.color.color_13a583
            5 -> R.color.color_ff9c00
            else -> R.color.color_2d6ac7
        }
    }


}
