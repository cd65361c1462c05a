/*
 * Binds share-invite history records to rows with pagination support, showing time, info text and
 * state name. The state label's colours come from the adapter-wide type property, not from the
 * record, so all rows share one scheme. Changing type only affects rows bound after the change.
 */
package com.garvefen.healthdoctor.intention.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.bean.ShareHistoryBean

class InviteAdapter(
    layoutId: Int = R.layout.invite_his_item,
    data: MutableList<ShareHistoryBean.Record>,
    var type: Int,
) :
    BaseQuickAdapter<ShareHistoryBean.Record, BaseViewHolder>(layoutId, data), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: ShareHistoryBean.Record) {

        holder.setText(R.id.tvTime, item.inviteTime)
        holder.setText(R.id.tvContent, item.inviteInfo)
        val view = holder.getView<ShapeTextView>(R.id.tvState)
        view.setText(item.stateName)
        var solid: Int
        // type 0 selects the color_bfbfbf text on a color_f5f5f5 fill, and any other type selects
        // the color_1c71ae and color_ebf6fe pair.
        if (type == 0) {
            view.setTextColor((view.context.resources.getColor(R.color.color_bfbfbf)))
            solid = view.resources.getColor(R.color.color_f5f5f5)
        } else {
            view.setTextColor((view.context.resources.getColor(R.color.color_1c71ae)))
            solid = view.resources.getColor(R.color.color_ebf6fe)
        }
        view.setMSolid(solid)
    }


}
