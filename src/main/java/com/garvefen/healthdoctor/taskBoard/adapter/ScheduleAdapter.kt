/*
 * Renders TaskNote entries as a timeline, showing each note's time and a sentence built from
 * author, explanation and link. When a link is present, TaskNoteExtraUtils.dispatchDetail turns
 * that sentence into clickable content tied to the held fragment.
 */
package com.garvefen.healthdoctor.taskBoard.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.TaskNoteExtraUtils
import com.garvefen.healthdoctor.taskBoard.bean.TaskNote

class ScheduleAdapter(
        layoutResId: Int = R.layout.item_task_schedule,
        data: MutableList<TaskNote>,
        var fragment: QMUIFragment
) : BaseQuickAdapter<TaskNote, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: TaskNote) {

        // The divider is hidden for any note whose createLongTime equals the last item's, so notes
        // that share that timestamp also lose their divider.
        if (item.createLongTime == data[data.size - 1].createLongTime) {
            holder.setGone(R.id.divider, true)
        } else {
            holder.setGone(R.id.divider, false)
        }

        holder.setText(R.id.tvTime, item.createTime)


        val tvContent = holder.getView<QMUISpanTouchFixTextView>(R.id.tvContent)
        tvContent.setMovementMethodDefault()//启用链接点击
        val span = item.createByUserName + item.noteExplain + item.noteLink
        // The link range runs from the end of author plus explanation to the end of span: author
        // "Li", explanation "added" and link "view" give 7 to 11.
        val substring = (item.createByUserName + item.noteExplain).length
        tvContent.text = if (item.noteLink.toString().isNotEmpty()) {
            TaskNoteExtraUtils.dispatchDetail(fragment, span, substring, span.length, item.noteType, item.extend, item.noteContent, item.matterId, item.matterTaskNoteId, item.handled)
        } else {
            span
        }
    }
}
