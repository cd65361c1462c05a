/*
 * Binds each MatterDetailBean.Task into a card with title and status text, a divider and status
 * badge styled by task state, and the duty doctor, time and remark. It can also show a progress
 * block with the first task note, and an attachment button appears only when materials exist.
 * Clicks on the more, attachment and action buttons go to the adapter's child-click listener
 * rather than being handled here. A note with a link gets a clickable span built by
 * TaskNoteExtraUtils, which receives the host fragment and the task's role.
 */
package com.garvefen.healthdoctor.taskBoard.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.layout.QMUIRelativeLayout
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.TaskNoteExtraUtils
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean

class EventProAdapter(
    layoutResId: Int = R.layout.event_pro_item,
    data: MutableList<MatterDetailBean.Task>,
    var fragment: QMUIFragment,
    var matterState: Int
) :
    BaseQuickAdapter<MatterDetailBean.Task, BaseViewHolder>(layoutResId, data) {
    /**
     * Registering these ids lets a listener set with setOnItemChildClickListener receive taps on
     * the three buttons; an id left out of this list gets no callback.
     */
    init {
        //注册子控件点击事件
        addChildClickViewIds(R.id.btnTaskScheduleMore, R.id.btnTaskAnnex, R.id.btnTaskAction)
    }

    override fun convert(holder: BaseViewHolder, item: MatterDetailBean.Task) {



        holder.setText(R.id.tvTaskScheduleTitle, item.matterTaskName)
        holder.setText(R.id.tvTaskScheduleStatus, item.stateName)

        //显示操作按钮
        holder.setGone(R.id.btnTaskAction, false)

        //根据任务状态设置分割线和状态标签的颜色
        when (item.state) {
            // States 0 to 3 show the divider and give it and the badge matching colours. Any value
            // outside 0 to 4 matches no branch, so a recycled row keeps the divider and badge
            // style from the item it showed before.
            0 -> {

            holder.getView<View>(R.id.vDivider).background = holder.getView<View>(R.id.vDivider).resources.getDrawable(R.color.color_bfbfbf)
            holder.getView<View>(R.id.vDivider).visibility = View.VISIBLE

                val tvTaskScheduleStatus = holder.getView<TextView>(R.id.tvTaskScheduleStatus)
                tvTaskScheduleStatus.setTextColor(Color.parseColor("#BFBFBF"))
                CxydRoundBackground.with(tvTaskScheduleStatus.context)
                    .corner(4, 0, 4, 0)
                    .solid(R.color.color_f5f5f5)
                    .into(tvTaskScheduleStatus)
            }

            1 -> {
                holder.getView<View>(R.id.vDivider).background = holder.getView<View>(R.id.vDivider).resources.getDrawable(R.color.color_fc8c00)
                holder.getView<View>(R.id.vDivider).visibility = View.VISIBLE

                holder.setBackgroundColor(R.id.vDivider, Color.parseColor("#FC8C00"))
                val taskScheduleStatus = holder.getView<TextView>(R.id.tvTaskScheduleStatus)
                taskScheduleStatus.setTextColor(Color.parseColor("#FC8C00"))
                CxydRoundBackground.with(taskScheduleStatus.context)
                    .corner(4, 0, 4, 0)
                    .solid(R.color.color_fff7ea)
                    .into(taskScheduleStatus)
            }
            2 -> {
                holder.getView<View>(R.id.vDivider).background = holder.getView<View>(R.id.vDivider).resources.getDrawable(R.color.color_00af26)
                holder.getView<View>(R.id.vDivider).visibility = View.VISIBLE

                val taskStatus = holder.getView<TextView>(R.id.tvTaskScheduleStatus)

                taskStatus.setTextColor(Color.parseColor("#00AF26"))
                CxydRoundBackground.with(taskStatus.context)
                    .corner(4, 0, 4, 0)
                    .solid(R.color.color_e6ffe8)
                    .into(taskStatus)
            }
            3 -> {
                holder.getView<View>(R.id.vDivider).background = holder.getView<View>(R.id.vDivider).resources.getDrawable(R.color.color_e92000)
                holder.getView<View>(R.id.vDivider).visibility = View.VISIBLE

                val taskScheduleStatus = holder.getView<TextView>(R.id.tvTaskScheduleStatus)

                taskScheduleStatus.setTextColor(Color.parseColor("#E92000"))
                CxydRoundBackground.with(taskScheduleStatus.context)
                    .corner(4, 0, 4, 0)
                    .solid(R.color.color_ffedeb)
                    .into(taskScheduleStatus)

            }
            // State 4 has no divider and uses white badge text on its own fill.
            4 -> {//不展示分割线
                holder.getView<View>(R.id.vDivider).visibility = View.GONE
                val taskScheduleStatus = holder.getView<TextView>(R.id.tvTaskScheduleStatus)

                taskScheduleStatus.setTextColor(Color.parseColor("#FFFFFF"))
                CxydRoundBackground.with(taskScheduleStatus.context)
                    .corner(4, 0, 4, 0)
                    .solid(R.color.color_3d4)
                    .into(taskScheduleStatus)
            }
        }

        holder.setText(R.id.tvTaskDutyName, item.doctorName)
        holder.setText(R.id.tvTaskTime, item.createTime)
        holder.setText(R.id.tvTaskContent, item.remark)

        //如果子任务没记录，任务进度布局隐藏
        if (item.matterTaskNoteList.isNotEmpty()) {
            //隐藏底部分割线
            holder.setGone(R.id.bottomDivider,true)

            // Only the first entry of matterTaskNoteList is shown, and the bottom divider is
            // hidden while this block is visible.
            holder.setGone(R.id.llSchedule,false)
            //取第一条进行展示
            val noteBean: MatterDetailBean.MatterTaskNote = item.matterTaskNoteList[0]
            holder.setText(R.id.childTaskTime, noteBean.createTime)

            val mContentText: QMUISpanTouchFixTextView = holder.getView(R.id.tvTaskScheduleAction)
            // Without this movement method the clickable span set below would not react to taps.
            mContentText.setMovementMethodDefault()
            // The text is the name, explanation and link joined together, and orEnd marks where
            // the link starts. For example, a 2-character name and a 5-character explanation give
            // orEnd 7, so the span covers index 7 up to allContent.length.
            val allContent = noteBean.createByUserName + noteBean.noteExplain + noteBean.noteLink
            val orEnd = (noteBean.createByUserName+noteBean.noteExplain).length
            // The clickable version is built only when the link's string form is non-empty;
            // otherwise the plain joined text is shown.
            mContentText.text =
                if (noteBean.noteLink.toString().isEmpty().not()) {
                    //链接部分可点击
                    TaskNoteExtraUtils.dispatchDetail(
                        fragment,
                        allContent,
                        orEnd,
                        allContent.length,
                        noteBean.noteType,
                        noteBean.extend,
                        noteBean.noteContent,
                        noteBean.matterId,
                        noteBean.matterTaskNoteId,
                        noteBean.handled,
                        matterRole=item.role,
                    )
                } else {
                    allContent
                }
        }else{

            //显示底部分割线
            holder.setGone(R.id.bottomDivider, false)

            // With no notes the progress block is hidden and the bottom divider is shown instead.
            holder.setGone(R.id.llSchedule,true)
        }



        //有附件时显示附件按钮
        val btnAttachButton = holder.getView<ShapeTextView>(R.id.btnTaskAnnex)
        if (item.materials.isNullOrEmpty())
            btnAttachButton.gone()
        else
            btnAttachButton.visible()
        // The 20dp icon is set whether or not the button is visible, so a recycled row that later
        // shows the button already has it.
        btnAttachButton.sizeDrawable(
            SizeUtils.dp2px(20f), drawableId = R.drawable.icon_annex
        )

        // Runs after all the visibility decisions above, so it can override the divider shown in
        // the empty-notes branch. The bottom divider is hidden when the attachment button, the
        // progress block and the action button are all GONE.
        if(holder.getView<ShapeTextView>(R.id.btnTaskAnnex).visibility==View.GONE&&holder.getView<QMUIRelativeLayout>(R.id.llSchedule).visibility==View.GONE&&holder.getView<ShapeTextView>(R.id.btnTaskAction).visibility==View.GONE){
            holder.setGone(R.id.bottomDivider,true)
        }


    }
}
