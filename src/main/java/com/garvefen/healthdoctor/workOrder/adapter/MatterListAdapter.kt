/*
 * Binds each PostEventProBean to one row, putting its matter name, creation time and remark into
 * three text views. The action view is registered so that taps on it reach the child-click
 * listener instead of the row click.
 */
package com.garvefen.healthdoctor.workOrder.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.PostEventProBean

/**
 * 任务列表
 */
class MatterListAdapter(layoutResId: Int = R.layout.work_order_matter_create_item,
                        data:MutableList<PostEventProBean>
                        ): BaseQuickAdapter<PostEventProBean, BaseViewHolder>(layoutResId,data){
    init {
        addChildClickViewIds(R.id.tvWaitTaskAction)
    }

    override fun convert(holder: BaseViewHolder, item: PostEventProBean) {
        holder.setText(R.id.tvWaitTaskTit,item.matterName)
        holder.setText(R.id.tvWaitCreateTime,item.createTime)
        holder.setText(R.id.tvWaitTaskDesc,item.remark)
    }
}
