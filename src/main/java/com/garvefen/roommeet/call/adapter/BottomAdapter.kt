/*
 * Fills one row per BottomAction, putting its title into tvAction and its resId image into
 * imAction; the layout defaults to bottom_action_item but can be swapped.
 */
package com.garvefen.roommeet.call.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.bean.BottomAction

class BottomAdapter(resId: Int = R.layout.bottom_action_item, data: MutableList<BottomAction>) : BaseQuickAdapter<BottomAction, BaseViewHolder>(resId, data) {
    override fun convert(holder: BaseViewHolder, item: BottomAction) {
        holder.setText(R.id.tvAction, item.title)
        holder.setImageResource(R.id.imAction, item.resId)
    }
}
