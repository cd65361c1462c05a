/*
 * Binds a matter record into a task card: name and remark, a latest-note panel, a state badge with
 * a coloured dot, the start time, and two statistics lines with coloured number spans. The note
 * panel is handled in two passes over matterNote. The second pass runs after the state and
 * statistics code, so its visibility settings are the ones left on the card. Rows are recycled, so
 * a branch that leaves a view untouched keeps whatever the previous binding set there. The
 * fragment handed to TaskNoteExtraUtils comes from BaseTaskAdapter.
 */
package com.garvefen.healthdoctor.taskBoard.adapter

import android.graphics.Color
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.qqface.QMUIQQFaceView
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView
import com.garvefen.common.androidktx.core.colorSpan
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.common.widget.background.GradientColor
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.TaskNoteExtraUtils
import com.garvefen.healthdoctor.taskBoard.bean.MatterListBean

/**
 * Takes layoutResId, data and fragment only to forward them to BaseTaskAdapter and adds no state
 * of its own.
 */
class TaskAdapter(
        layoutResId: Int,
        data: MutableList<MatterListBean.Record>,
        fragment: QMUIFragment
) : BaseTaskAdapter(layoutResId, data, fragment) {

    override fun convert(holder: BaseViewHolder, item: MatterListBean.Record) {
        holder.setText(R.id.tvName, item.matterName)
        holder.getView<QMUIQQFaceView>(R.id.tvTaskContent).text = item.remark
        //设置通知列表
        item.matterNote?.apply {
            holder.setGone(R.id.qRlTask, false)
            // A null or empty taskName hides both the child title and its divider. Otherwise both
            // are shown and the title is filled.
            if (item.matterNote!!.taskName.isNullOrEmpty()) {
                holder.setGone(R.id.taskDivider, true)
                holder.setGone(R.id.childTaskTit, true)
            } else {
                holder.setGone(R.id.childTaskTit, false)
                holder.setGone(R.id.taskDivider, false)
                holder.setText(R.id.childTaskTit, item.matterNote!!.taskName)
            }
            holder.setText(R.id.childTaskTime, item.matterNote!!.createTime)
            //设置最新通知的背景圆角和渐变色
            holder.getView<TextView>(R.id.tvTag).apply {
                // The tag's rounded corners and its gradient from color_a6ceff to color_b4dbff at
                // angle 180 are rebuilt on every bind.
                CxydRoundBackground.with(context)
                        .corner(0, 6, 4, 0)
                        .gradient(GradientColor.Builder.with(context, -1).startColor(R.color.color_a6ceff)
                                .endColor(R.color.color_b4dbff)
                                .angle(180)
                                .build()
                        )
                        .into(this)
            }

        } ?: holder.setGone(R.id.qRlTask, true)


        //设置任务状态背景点和文字状态
        holder.setText(R.id.tvTaskState, item.stateName)
        // stateName fills the badge first, and only state 1 with taskSate other than 1 overwrites
        // it. Each handled state sets dot colour, text colour and badge fill together and leaves
        // the badge unclickable. Other states change nothing.
        when (item.state) {
            0 -> {
                holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#BFBFBF"))
                holder.getView<TextView>(R.id.tvTaskState)
                        .apply {
                            setTextColor(Color.parseColor("#BFBFBF"))
                            CxydRoundBackground.with(context)
                                    .corner(4)
                                    .solid(R.color.color_f5f5f5)
                                    .into(this)
                            isClickable = false
                        }
            }
            1 -> {
                // 显示为未开启
                if (item.taskSate != 1) {
                    holder.setText(R.id.tvTaskState, "未开启")
                    holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#BFBFBF"))
                    holder.getView<TextView>(R.id.tvTaskState)
                            .apply {
                                setTextColor(Color.parseColor("#BFBFBF"))
                                CxydRoundBackground.with(context)
                                        .corner(4)
                                        .solid(R.color.color_f5f5f5)
                                        .into(this)
                                isClickable = false


                            }
                } else {
                    holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#FC8C00"))
                    holder.getView<TextView>(R.id.tvTaskState)
                            .apply {
                                setTextColor(Color.parseColor("#FC8C00"))
                                CxydRoundBackground.with(context)
                                        .corner(4)
                                        .solid(R.color.color_fff7ea)
                                        .into(this)
                                isClickable = false
                            }
                }
            }
            2 -> {
                holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#00AF26"))
                holder.getView<TextView>(R.id.tvTaskState)
                        .apply {
                            setTextColor(Color.parseColor("#00AF26"))
                            CxydRoundBackground.with(context)
                                    .corner(4)
                                    .solid(R.color.color_e6ffe8)
                                    .into(this)
                            isClickable = false
                        }
            }
            3 -> {
                holder.setBackgroundColor(R.id.imPoint, Color.parseColor("#E92000"))
                holder.getView<TextView>(R.id.tvTaskState)
                        .apply {
                            setTextColor(Color.parseColor("#E92000"))
                            CxydRoundBackground.with(context)
                                    .corner(4)
                                    .solid(R.color.color_ffedeb)
                                    .into(this)
                            isClickable = false
                        }
            }
            else -> {
            }
        }
        //设置任务开始时间
        holder.setText(R.id.tvFirstTime, item.createTime)
        //设置任务耗费时间
        holder.getView<TextView>(R.id.tvTaskDay).apply {
            sizeDrawable(SizeUtils.dp2px(16f), R.drawable.icon_item_time)
            // taskStatistics must be non-null here, or the !! throws. With takeUpTime 12 the text
            // is "花费12天", length 5, so colorSpan gets 2..4, starting at the number.
            val text = "花费${item.taskStatistics!!.takeUpTime}天"
            colorSpan(text, 2..text.length - 1, Color.parseColor("#1C71AE"))

        }

        //设置任务完成数量
        holder.getView<TextView>(R.id.tvTaskFinState).apply {
            sizeDrawable(SizeUtils.dp2px(16f), R.drawable.icon_item_task)
            val text = "任务完成${item.taskStatistics!!.completeTotal}/${item.taskStatistics!!.total}"
            // The range starts after the four-character prefix and ends one plus the length of
            // total before the end. With completeTotal 3 and total 10 the text is "任务完成3/10",
            // length 8, giving 4..5.
            colorSpan(text, 4..text.length - 1 - item.taskStatistics?.total.toString().length, Color.parseColor("#1C71AE"))
        }
        // 设置任务最新动态

        item.matterNote?.apply {
            holder.setGone(R.id.qRlTask, false)
            holder.setGone(R.id.divider, true)
            holder.setText(R.id.childTaskTit, item.matterNote!!.taskName)
            holder.setText(R.id.childTaskTime, item.matterNote!!.createTime)
            val tvContent = holder.getView<QMUISpanTouchFixTextView>(R.id.tvTaskSchedule)

            tvContent.setMovementMethodDefault()
            val span = item.matterNote!!.createByUserName + item.matterNote!!.noteExplain + item.matterNote!!.noteLink
            // The link range covers only noteLink, from the end of author plus explanation up to
            // span.length.
            val substring = (item.matterNote!!.createByUserName + item.matterNote!!.noteExplain).length
            tvContent.text = if (item.matterNote!!.noteLink.isNotEmpty()) {
                // Unlike the schedule list, this call also passes the view's context, the record's
                // role and its matterId.
                TaskNoteExtraUtils.dispatchDetail(fragment, span, substring, span.length, item.matterNote!!.noteType, item.matterNote!!.extend, item.matterNote!!.noteContent, item.matterNote!!.matterId, item.matterNote!!.matterTaskNoteId, item.matterNote!!.handled, tvContent.context, item.role, item.matterId)
            } else {
                span
            }
        } ?: run {
            // Without a note the panel is hidden and the card's divider is shown, the reverse of
            // the branch above.
            holder.setGone(R.id.qRlTask, true)
            holder.setGone(R.id.divider, false)
        }

    }
}
