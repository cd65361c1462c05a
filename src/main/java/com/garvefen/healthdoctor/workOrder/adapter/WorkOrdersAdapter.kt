/*
 * Binds work-order records into list rows and picks one of two row styles from the layout id
 * passed to the constructor. The layout that matches `wait_work_order_item` fills a short summary.
 * Any other layout fills a detailed card: creator line, status badge, pass-count text and an
 * optional latest-note block. The optional note is handled twice in `convert`, and the second
 * block runs last, so its visibility settings for `qRlTask` are the ones that stay.
 */
package com.garvefen.healthdoctor.workOrder.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.qqface.QMUIQQFaceView
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView
import com.garvefen.common.androidktx.core.colorSpan
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.common.widget.background.GradientColor
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.workOrder.MatterNoteExtraUtils
import com.garvefen.healthdoctor.workOrder.bean.WorkOrdersBean.Record
import kotlin.ranges.IntRange

/**
 * The constructor's `layoutResId` is read again on every bind to choose the branch, so changing it
 * later switches how rows are filled.
 */
class WorkOrdersAdapter(
    var layoutResId: Int, data: MutableList<Record>, var fragment: QMUIFragment
) : BaseQuickAdapter<Record, BaseViewHolder>(layoutResId, data), LoadMoreModule {
    init {
        // Only the waiting layout has its action view registered for child clicks; the detailed
        // card registers none here.
        if (layoutResId == R.layout.wait_work_order_item) addChildClickViewIds(R.id.tvWaitTaskAction)
    }

    @SuppressLint("WrongConstant")
    override fun convert(holder: BaseViewHolder, item: Record) {
        // Both branches must fully set each view they touch, because row views are reused between
        // records.
        if (layoutResId == R.layout.wait_work_order_item) {
            holder.setText(R.id.tvWaitTaskTit, item.workOrderName)
            holder.setText(R.id.tvWaitCreateTime, item.createTime)
            holder.setText(R.id.tvWaitTaskDesc, item.remark)
            // A `validTotal` of zero or below shows "-" instead of a number.
            holder.setText(
                R.id.tvWaitTaskNum,
                if (item.matterStatistics.validTotal > 0) item.matterStatistics.validTotal.toString() else "-"
            )
        } else {
            holder.setText(
                R.id.tvCreateTime, "${item.createTime} | ${item.createByUserName}创建"
            )
            holder.setText(R.id.tvTaskTitle, item.workOrderName)
            holder.getView<QMUIQQFaceView>(R.id.tvTaskContent).text = item.remark
            // The first note pass hides the divider and the sub-title together when `matterName`
            // is null or empty.
            item.workOrderNote?.run {
                holder.setGone(R.id.qRlTask, false)
                with(matterName.isNullOrEmpty()) {
                    if (this) {
                        holder.setGone(R.id.taskDivider, true)
                        holder.setGone(R.id.childTaskTit, true)
                    } else {
                        holder.setGone(R.id.childTaskTit, false)
                        holder.setGone(R.id.taskDivider, false)
                        holder.setText(R.id.childTaskTit, matterName)
                    }

                }
                holder.setText(R.id.childTaskTime, createTime)
                val tvList = holder.getView<TextView>(R.id.tvTag)
                CxydRoundBackground.with(tvList.context).corner(0, 6, 4, 0)
                    .gradient(
                        GradientColor.Builder.with(
                            tvList.context, Color.WHITE
                        ).startColor(R.color.color_a6ceff).endColor(R.color.color_b4dbff)
                            .angle(180).build()
                    ).into(tvList)

            } ?: run {
                holder.setGone(R.id.qRlTask, true)
            }
            // This runs before the `when` because state 1 with `matterSate` other than 1
            // overwrites this text with a fixed label.
            holder.setText(R.id.tvTaskFin, item.stateName)
            // Each handled state sets the dot colour, the badge text colour and the badge
            // background together. Any other state value leaves the previous styling in place.
            when (item.state) {
                0 -> {
                    holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#BFBFBF"))
                    with(holder.getView<TextView>(R.id.tvTaskFin))
                    {
                        setTextColor(Color.parseColor("#BFBFBF"))
                        CxydRoundBackground.with(this.context).corner(4)
                            .solid(R.color.color_f5f5f5).into(this)
                        isClickable = false
                    }
                }
                2 -> {
                    holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#00AF26"))
                    with(holder.getView<TextView>(R.id.tvTaskFin)) {
                        setTextColor(Color.parseColor("#00AF26"))
                        CxydRoundBackground.with(this.context).corner(4)
                            .solid(R.color.color_e6ffe8).into(this)
                        isClickable = false
                    }
                }
                1 -> {
                    if (item.matterSate == 1) {
                        holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#FC8C00"))
                        with(holder.getView<TextView>(R.id.tvTaskFin))
                        {
                            setTextColor(Color.parseColor("#FC8C00"))
                            CxydRoundBackground.with(this.context).corner(4)
                                .solid(R.color.color_fff7ea).into(this)
                            isClickable = false
                        }
                    } else {
                        holder.setText(R.id.tvTaskFin, "未开启")
                        holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#BFBFBF"))
                        with(holder.getView<TextView>(R.id.tvTaskFin))
                        {
                            setTextColor(Color.parseColor("#BFBFBF"))
                            CxydRoundBackground.with(this.context).corner(4)
                                .solid(R.color.color_f5f5f5).into(this)
                            isClickable = false
                        }

                    }
                }
                3 -> {
                    holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#E92000"))
                    with(holder.getView<TextView>(R.id.tvTaskFin)) {
                        setTextColor(Color.parseColor("#E92000"))
                        CxydRoundBackground.with(this.context).corner(4)
                            .solid(R.color.color_ffedeb).into(this)
                        isClickable = false
                    }
                }
            }
            holder.setText(R.id.tvTaskMan, "责任人:${item.doctorName}")
            // The day view is always hidden in this layout.
            holder.getView<TextView>(R.id.tvTaskDay).gone()
            with(holder.getView<TextView>(R.id.tvTaskFinState)) {
                sizeDrawable(
                    SizeUtils.dp2px(16f), R.drawable.icon_item_task
                )
                // Example: `passTotal` 3 and `validTotal` 12 give a 4-character prefix plus
                // "3/12", length 8. The range is then 4..(8-1-2)=4..5, so it starts at the passed
                // count and its upper bound is the slash's index.
                val desc =
                    "事项通过${item.matterStatistics.passTotal}/${item.matterStatistics.validTotal}"
                // highlight the passed count before the slash
                colorSpan(desc, IntRange(
                    4, desc.length - 1 - item.matterStatistics.validTotal.toString().length
                ), Color.parseColor("#1C71AE"))

            }
            // The second note pass re-shows `qRlTask` and always writes `childTaskTit`, even when
            // `matterName` is empty.
            item.workOrderNote?.let { it ->
                holder.setGone(R.id.qRlTask, false)
                holder.setGone(io.rong.imlib.R.id.divider, true)
                holder.setText(R.id.childTaskTit, it.matterName)
                holder.setText(R.id.childTaskTime, it.createTime)
                with(holder.getView<QMUISpanTouchFixTextView>(R.id.tvTaskSchedule)) {
                    setMovementMethodDefault()
                    // Null `noteExplain` or `noteLink` turn into the text "null" in the template.
                    // The offset sum below uses the same string conversion, so the offsets still
                    // line up with this content.
                    var content =
                        "${it.createByUserName}${it.noteExplain}${it.noteLink}"
                    // With a link, the link span runs from after the name plus explanation to the
                    // end. For example, parts of length 2, 2 and 2 give offsets 4 and 6.
                    text = (if (it.noteLink.isNullOrEmpty()) content else MatterNoteExtraUtils.dispatchDetail(
                        this.context,
                        content,
                        (it.createByUserName + it.noteExplain).length,
                        content.length,
                        it.noteType,
                        it.extend,
                        it.noteContent,
                        it.matterId,
                        it.matterTaskNoteId,
                        it.handled,
                        null,
                        item.role,
                        item.workOrderId
                    ))
                }
            } ?: run {
                // With no note, the block is hidden and the library-provided divider is shown
                // instead.
                holder.setGone(R.id.qRlTask, true)
                holder.setGone(io.rong.imlib.R.id.divider, false)
            }

        }


    }
}
