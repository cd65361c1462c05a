/*
 * Binds each CommonUseListBean.Record into a member row. The gender picks the fill colour of the
 * avatar badge, which shows the first character of customerName, and the phone number and full
 * name fill two text views. isDoctor is a public var read on every bind, and its two branches set
 * the same three views to the same values.
 */
package com.garvefen.healthdoctor.taskBoard.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.CommonUseListBean

class QueryMemberAdapter(
        layoutResId: Int = R.layout.adapter_member_noindex,
        data: MutableList<CommonUseListBean.Record>,
        var isDoctor: Boolean = false
) : BaseQuickAdapter<CommonUseListBean.Record, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: CommonUseListBean.Record) {

        item.let {
            // Gender 2 gets the pink fill; every other value, including unset ones, gets the blue
            // fill.
            when (it.gender) {
                2 -> {
                    holder.getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#FFC9D0"))
                }
                else -> {
                    holder.getView<ShapeTextView>(R.id.tvFirstName).setMSolid(Color.parseColor("#C9EAFF"))
                }
            }
        }
        if (isDoctor) {
            // The avatar shows the first character of customerName, or nothing when it is null
            // or empty.
            holder.setText(R.id.tvFirstName, item.customerName?.firstOrNull()?.toString() ?: "")
            holder.setText(R.id.tv_id_num, "手机号：" + item.telNumber)
            // toString on a null customerName puts the text "null" here, while the badge above
            // stays empty.
            holder.setText(R.id.tvName, item.customerName.toString())
        } else {
            holder.setText(R.id.tvFirstName, item.customerName?.firstOrNull()?.toString() ?: "")
            holder.setText(R.id.tv_id_num, "手机号：" + item.telNumber)
            holder.setText(R.id.tvName, item.customerName.toString())
        }
    }
}
