/*
 * Renders a list of MatterNote progress entries. Each entry shows its time and a sentence built
 * from the author, the explanation and a link. The link part is handed to MatterNoteExtraUtils
 * together with the fragment and role held by the adapter.
 */
package com.garvefen.healthdoctor.workOrder.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.workOrder.MatterNoteExtraUtils
import com.garvefen.healthdoctor.workOrder.bean.MatterNote

/**
 * 进度
 */
class MatterScheduleAdapter(layoutResId: Int = R.layout.item_task_schedule,
                            data:MutableList<MatterNote>,
                            var fragment: QMUIFragment,
                            var role: Int
                            ): BaseQuickAdapter<MatterNote, BaseViewHolder>(layoutResId,data){

    /**
     * The divider is hidden for any item whose createLongTime equals the last item's, so the final
     * entry, and any entry sharing its timestamp, has no divider below it.
     */
    override fun convert(holder: BaseViewHolder, item: MatterNote) {
        //分割线
        if (item.createLongTime == data[data.size-1].createLongTime) {
            holder.setGone(io.rong.imlib.R.id.divider,true)
        }else{
            holder.setGone(io.rong.imlib.R.id.divider,false)
        }
        holder.setText(com.garvefen.roommeet.R.id.tvTime,item.createTime)
        val view = holder.getView<QMUISpanTouchFixTextView>(R.id.tvContent)
        view.setMovementMethodDefault()
        val mString = item.createByUserName+item.noteExplain+item.noteLink
        // endIndex marks where the link begins: with a 3-character name and a 5-character
        // explanation it is 8, and the link then runs from 8 to mString.length.
        val endIndex = (item.createByUserName+item.noteExplain).length
        val content = if (item.noteLink.toString().isNotEmpty()){
            MatterNoteExtraUtils.dispatchDetail(view.context,mString,endIndex,mString.length,
                item.noteType,item.extend,item.noteContent ?: "",
                item.matterId,item.matterTaskNoteId, item.handled,fragment,role )
        }else{
            mString
        }

        view.text = content

    }
}
