/*
 * Binds each intention order record to a list row with pagination support from LoadMoreModule.
 * convert fills in the title, creation time with assignee, customer name, remark, state name and
 * origin. It then restyles the state views by numeric state, sets the membership tag and counts
 * attachments. Rows are recycled, so each call sets every view it touches again and no earlier
 * record's text, padding or visibility carries over. Taps on the three registered child views go
 * to whatever child-click listener the owner sets on the adapter.
 */
package com.garvefen.healthdoctor.intention.adapter

import android.graphics.Color
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.bean.IntentionOrderBean

class IntentionOrdersAdapter(
    layoutId: Int = R.layout.intention_order_item,
    data: MutableList<IntentionOrderBean.Record>
) :
    BaseQuickAdapter<IntentionOrderBean.Record, BaseViewHolder>(layoutId, data), LoadMoreModule {


    init {
        // Registering these ids once makes the base adapter send their clicks to its child-click
        // listener, so no row has to wire its own.
        addChildClickViewIds(R.id.tvWaitTaskAction, R.id.tvWaitTaskAccessory, R.id.btnState)
    }

    override fun convert(holder: BaseViewHolder, item: IntentionOrderBean.Record) {
        holder.setText(R.id.tvWaitTaskTit, item.workOrderName)
        // Builds one line from the creation time, formatted as year/month/day hour:minute, and the
        // assignee. When doctorName is null or empty, the placeholder depends on state: states 2
        // and 3 share one text and every other state gets the other.
        holder.setText(
            R.id.tvMyDown,
            "${
                TimeUtils.millis2String(
                    item.createLongTime,
                    "yyyy/MM/dd HH:mm"
                )
            } | 承办人:${
                if (item.doctorName.isNullOrEmpty()) {
                    if (item.state == 2 || item.state == 3) "未分配" else "待分配"
                } else item.doctorName
            }"
        )
        holder.setText(R.id.tvWaitCreateTime, item.serviceCustomerInfo?.customerName)
        holder.setText(R.id.tvWaitTaskDesc, item.remark)
        holder.setText(R.id.tvWaitTaskState, item.stateName)
        // createType 0 maps to one origin label, and any other value gets the second.
        holder.setText(R.id.tvWaitTaskWay, if (item.createType == 0) "顾问发起" else "用户上传")

        // Each of states 1 to 4 sets the action view's visibility, the dot colour, the state
        // label's text colour and a rounded fill with corner 4. Only state 3 hides
        // tvWaitTaskAction. Any other state value changes none of these views.
        when (item.state) {
            1 -> {
                holder.setGone(R.id.tvWaitTaskAction, false)
                holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#BFBFBF"))
                val tvWaitTaskState = holder.getView<TextView>(R.id.tvWaitTaskState)
                tvWaitTaskState.setTextColor(Color.parseColor("#BFBFBF"))
                CxydRoundBackground.with(tvWaitTaskState.context)
                    .corner(4)
                    .solid(R.color.color_f5f5f5)
                    .into(tvWaitTaskState)
                // The state label is made non-clickable in every branch, so the label itself does
                // not take taps.
                tvWaitTaskState.setClickable(false)
            }
            2 -> {
                holder.setGone(R.id.tvWaitTaskAction, false)
                holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#00AF26"))
                val tvWaitTaskState = holder.getView<TextView>(R.id.tvWaitTaskState)
                tvWaitTaskState.setTextColor(Color.parseColor("#00AF26"))
                CxydRoundBackground.with(tvWaitTaskState.context)
                    .corner(4)
                    .solid(R.color.color_e6ffe8)
                    .into(tvWaitTaskState)
                tvWaitTaskState.setClickable(false)
            }
            3 -> {
                holder.setGone(R.id.tvWaitTaskAction, true)
                holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#E92000"))
                val tvWaitTaskState = holder.getView<TextView>(R.id.tvWaitTaskState)
                tvWaitTaskState.setTextColor(Color.parseColor("#E92000"))
                CxydRoundBackground.with(tvWaitTaskState.context)
                    .corner(4)
                    .solid(R.color.color_ffedeb)
                    .into(tvWaitTaskState)
                tvWaitTaskState.setClickable(false)
            }
            4 -> {
                holder.setGone(R.id.tvWaitTaskAction, false)
                holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#9092A5"))
                val tvWaitTaskState = holder.getView<TextView>(R.id.tvWaitTaskState)
                tvWaitTaskState.setTextColor(Color.parseColor("#9092A5"))
                CxydRoundBackground.with(tvWaitTaskState.context)
                    .corner(4)
                    .solid(R.color.color_f5f6fa)
                    .into(tvWaitTaskState)
                tvWaitTaskState.setClickable(false)
            }
        }
        // Text and padding are chosen together. member 1 with self 1 gets 10dp horizontal padding,
        // and every other case gets 3dp, with 1dp vertical padding throughout. Padding is set in
        // every branch because a recycled row may still carry the other value.
        val tvVipKinTag =
            holder.getView<ShapeTextView>(R.id.tvVipKinTag)
        tvVipKinTag.text = if (item.member == 1) {
            if (item.self == 1) {
                tvVipKinTag.setPadding(
                    SizeUtils.dp2px(10f),
                    SizeUtils.dp2px(1f),
                    SizeUtils.dp2px(10f),
                    SizeUtils.dp2px(1f)
                )
                "会员"
            } else {
                tvVipKinTag.setPadding(
                    SizeUtils.dp2px(3f),
                    SizeUtils.dp2px(1f),
                    SizeUtils.dp2px(3f),
                    SizeUtils.dp2px(1f)
                )
                "会员亲友"
            }
        } else {
            tvVipKinTag.setPadding(
                SizeUtils.dp2px(3f),
                SizeUtils.dp2px(1f),
                SizeUtils.dp2px(3f),
                SizeUtils.dp2px(1f)
            )
            "非会员"
        }
        // The tag is hidden when loveAccount is 0 and shown for any other value.
        holder.setGone(
            R.id.tvMemberShipTag,
            item.loveAccount == 0
        )

        val tvWaitTaskAccessory = holder.getView<TextView>(R.id.tvWaitTaskAccessory)
        tvWaitTaskAccessory.sizeDrawable(SizeUtils.dp2px(24f), R.drawable.icon_annex)
        // Null lists count as zero, so 2 materials with null sounds gives 附件(2).
        val accessoryCount = (item.materials?.size ?: 0) + (item.sounds?.size ?: 0)
        tvWaitTaskAccessory.text = "附件($accessoryCount)"
    }


}
