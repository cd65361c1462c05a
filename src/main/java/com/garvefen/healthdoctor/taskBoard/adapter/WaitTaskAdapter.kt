/*
 * Binds each waiting matter record to one list row by filling its title, creation time, remark and
 * task count, and passes the layout, data and fragment unchanged to BaseTaskAdapter.
 */
package com.garvefen.healthdoctor.taskBoard.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.arch.QMUIFragment
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.MatterListBean

class WaitTaskAdapter(layoutResId: Int, data: MutableList<MatterListBean.Record>, fragment: QMUIFragment) : BaseTaskAdapter(layoutResId, data,fragment) {


    init {
        // Registering this id lets taps on the action view reach the adapter's child-click
        // listener; without it, tapping that view reports nothing.
        addChildClickViewIds(R.id.tvWaitTaskAction)
    }
    override fun convert(holder: BaseViewHolder, item: MatterListBean.Record) {
        holder.setText(R.id.tvWaitTaskTit, item.matterName)
        holder.setText(R.id.tvWaitCreateTime, item.createTime)
        holder.setText(R.id.tvWaitTaskDesc, item.remark)
        // A total of zero or below shows "-", while a total of 3 shows "3".
        holder.setText(R.id.tvWaitTaskNum, if (item.taskStatistics.total > 0) item.taskStatistics.total.toString() else "-")


    }
}
