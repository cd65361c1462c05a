/*
 * Switches the call room's constraint layout between a vertical and a horizontal arrangement.
 * setPlayRvOpenHideView clones body_parent's current constraints into one ConstraintSet. It has
 * setPlayRvView place the preview list and move hint, then re-anchors the toggle button, backdrop,
 * divider and speaking-state label. Everything is applied in a single applyTo pass. The toggle
 * icon depends on room_botoom_view's visibility at call time, so this should be called after that
 * visibility changes.
 */
package com.garvefen.roommeet.call.control

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.widget.QMUIVerticalTextView
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.util.DensityUtil
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.bean.RoomMeetStream

class RoomViewControl(var context: Context) {

    /**
     * The vertical flag picks the arrangement. Each view passed must be a child of body_parent
     * with an id, because every constraint is keyed by view id.
     */
    fun setPlayRvOpenHideView(
        vertical: Boolean,
        btnPreState: ImageView,
        bottom_bg_body: FrameLayout,
        dividerEmpty: View,
        rvPreView: RecyclerView,
        body_parent: ConstraintLayout,
        llMove: QMUILinearLayout,
        tvMoveTip: QMUIVerticalTextView,
        list: List<RoomMeetStream>,
        tvSpeakState: TextView,
        room_botoom_view: RecyclerView
    ) {

        // Restored after applying the constraint set
        val visibility: Int = rvPreView.visibility
        // Cloning first keeps the constraints of any child not cleared below, so only the views
        // handled here move.
        val cs = ConstraintSet()
        cs.clone(body_parent)

        setPlayRvView(cs, vertical, rvPreView, llMove, tvMoveTip)

        // Clearing drops each view's old anchors, so connections from the other arrangement cannot
        // linger beside the new ones.
        cs.clear(btnPreState.id)
        cs.clear(bottom_bg_body.id)
        cs.clear(dividerEmpty.id)
        cs.clear(tvSpeakState.id)
        cs.constrainWidth(btnPreState.id, ConstraintSet.WRAP_CONTENT)
        cs.constrainHeight(btnPreState.id, ConstraintSet.WRAP_CONTENT)

        if (vertical) {
            cs.connect(btnPreState.id, ConstraintSet.BOTTOM, bottom_bg_body.id, ConstraintSet.TOP)
            cs.connect(btnPreState.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            cs.connect(btnPreState.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            cs.constrainWidth(dividerEmpty.id, ScreenUtils.getScreenWidth())
            cs.constrainHeight(dividerEmpty.id, DensityUtil.dip2px(context, 10f))
            cs.connect(dividerEmpty.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            cs.connect(dividerEmpty.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            cs.connect(dividerEmpty.id, ConstraintSet.BOTTOM, rvPreView.id, ConstraintSet.TOP)
            dividerEmpty.visible()
            bottom_bg_body.visible()
            cs.constrainWidth(bottom_bg_body.id, ScreenUtils.getScreenWidth())
            // A height of 0 means match constraints, so the backdrop stretches from the divider's
            // top to the parent's bottom, behind the divider and the list.
            cs.constrainHeight(bottom_bg_body.id, 0)
            cs.connect(bottom_bg_body.id, ConstraintSet.TOP, dividerEmpty.id, ConstraintSet.TOP)
            cs.connect(bottom_bg_body.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            cs.constrainWidth(tvSpeakState.id, ConstraintSet.WRAP_CONTENT)
            cs.constrainHeight(tvSpeakState.id, DensityUtil.dip2px(context, 20f))
            cs.connect(tvSpeakState.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, DensityUtil.dip2px(context, 80f))
            cs.connect(tvSpeakState.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, DensityUtil.dip2px(context, 16f))

            // A visible bottom bar shows the hide icon, and a gone or invisible one shows the open
            // icon; the horizontal branch uses its own pair the same way.
            if(room_botoom_view.visibility == View.VISIBLE) {
                btnPreState.setImageResource(R.drawable.icon_room_v_hide)
            }else{
                btnPreState.setImageResource(R.drawable.icon_room_v_open)
            }
        } else {
            cs.connect(btnPreState.id, ConstraintSet.BOTTOM, room_botoom_view.id, ConstraintSet.TOP)
            cs.connect(btnPreState.id, ConstraintSet.LEFT, room_botoom_view.id, ConstraintSet.LEFT)
            cs.connect(btnPreState.id, ConstraintSet.RIGHT, room_botoom_view.id, ConstraintSet.RIGHT)

            // The backdrop and divider get no anchors and a 0 by 0 size, which shrinks them out of
            // sight without touching their visibility.
            cs.constrainWidth(bottom_bg_body.id, 0)
            cs.constrainHeight(bottom_bg_body.id, 0)
            cs.constrainWidth(dividerEmpty.id, 0)
            cs.constrainHeight(dividerEmpty.id, 0)

            cs.constrainWidth(tvSpeakState.id, ConstraintSet.WRAP_CONTENT)
            cs.constrainHeight(tvSpeakState.id, DensityUtil.dip2px(context, 20f))
            cs.connect(tvSpeakState.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, DensityUtil.dip2px(context, 80f))
            cs.connect(tvSpeakState.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, DensityUtil.dip2px(context, 16f))

            if(room_botoom_view.visibility == View.VISIBLE) {
                btnPreState.setImageResource(R.drawable.icon_room_h_hide)
            }else{
                btnPreState.setImageResource(R.drawable.icon_room_h_open)
            }
        }
        cs.applyTo(body_parent)
        // After clear, the re-created constraint for rvPreView carries the default visibility into
        // applyTo, so the value read before is put back.
        rvPreView.visibility = visibility
    }

    /**
     * Only fills cs and leaves applying it to the caller. The list anchors to the fixed ids
     * room_botoom_view and room_top_view, not to passed views, so those ids must exist in the same
     * layout.
     */
    private fun setPlayRvView(cs: ConstraintSet, vertical: Boolean, rvPreView: RecyclerView, llMove: QMUILinearLayout, tvMoveTip: QMUIVerticalTextView) {
        cs.clear(rvPreView.id)
        cs.constrainWidth(llMove.id, ConstraintSet.WRAP_CONTENT)
        cs.constrainHeight(llMove.id, ConstraintSet.WRAP_CONTENT)
        if (vertical) {
            // Width 0 between left and right anchors makes the list a strip from 16dp off the left
            // edge to the right edge, 15dp above the bottom bar.
            cs.constrainWidth(rvPreView.id, 0)
            cs.constrainHeight(rvPreView.id, ConstraintSet.WRAP_CONTENT)
            cs.connect(rvPreView.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, DensityUtil.dip2px(context, 16f))
            cs.connect(rvPreView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            cs.connect(rvPreView.id, ConstraintSet.BOTTOM, R.id.room_botoom_view, ConstraintSet.TOP, DensityUtil.dip2px(context, 15f))

            cs.connect(llMove.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            cs.connect(llMove.id, ConstraintSet.BOTTOM, R.id.room_botoom_view, ConstraintSet.TOP, DensityUtil.dip2px(context, 5f))
            llMove.setOrientation(QMUILinearLayout.VERTICAL)
            tvMoveTip.isVerticalMode = true
            tvMoveTip.text = "右滑可查看更多"
        } else {
            // Height 0 stretches the list into a right-side column from 15dp below the top bar
            // down to the parent's bottom.
            cs.constrainWidth(rvPreView.id, ConstraintSet.WRAP_CONTENT)
            cs.constrainHeight(rvPreView.id, 0)
            cs.connect(rvPreView.id, ConstraintSet.TOP, R.id.room_top_view, ConstraintSet.BOTTOM, DensityUtil.dip2px(context, 15f))
            cs.connect(rvPreView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            cs.connect(rvPreView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)


            cs.connect(llMove.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            cs.connect(llMove.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, DensityUtil.dip2px(context, 5f))
            llMove.setOrientation(QMUILinearLayout.HORIZONTAL)
            tvMoveTip.isVerticalMode = false
            tvMoveTip.text = "上滑可查看更多"
        }
    }
}
