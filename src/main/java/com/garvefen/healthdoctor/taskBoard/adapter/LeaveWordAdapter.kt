/*
 * Binds message records into rows showing content, time, author name and avatar. Each row also has
 * an attachment label whose count comes from parsing the record's extend field as a JSON list of
 * Material. Taps on that label reach the adapter's child-click listener.
 */
package com.garvefen.healthdoctor.taskBoard.adapter

import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.LeaveWordBean
import com.garvefen.healthdoctor.taskBoard.bean.Material

class LeaveWordAdapter(layoutResId: Int = R.layout.leave_word_item, data: MutableList<LeaveWordBean.Record>):
    BaseQuickAdapter<LeaveWordBean.Record, BaseViewHolder>(layoutResId, data) {

    init {
        addChildClickViewIds(R.id.tvAnnex)
    }

    override fun convert(holder: BaseViewHolder, item: LeaveWordBean.Record) {

        holder.setText(R.id.tvContent, item.noteContent)
        holder.setText(R.id.tvTime, item.createTime)
        holder.setText(R.id.tvName, item.createByUserName)

        // A null avatar URL shows the bundled default image instead.
        if (item.createByHeadPortrait == null) {
            holder.getView<ImageView>(R.id.imgUser).load(R.mipmap.icon_man)
        } else
            holder.getView<ImageView>(R.id.imgUser).load(item.createByHeadPortrait.toString())

        // A null or empty extend hides the label without parsing anything.
        if(item.extend.isNullOrEmpty()) {
            holder.setGone(R.id.tvAnnex,true)

        }else {
            // Parsing runs on every bind, and text that is not valid JSON makes Gson throw.
            val attachList = GsonUtils.fromJson<List<Material>>(
                item.extend,
                object : TypeToken<List<Material>>() {}.type
            )

            // An empty list hides the label the same way a blank extend does.
            if(attachList.isEmpty()){
                holder.setGone(R.id.tvAnnex,true)
            }
            else{
                // 显示附件数量
                holder.setGone(R.id.tvAnnex,false)
                val attachTextView = holder.getView<TextView>(R.id.tvAnnex)
                attachTextView.sizeDrawable(
                    SizeUtils.dp2px(20f), drawableId = R.drawable.icon_annex
                )
                // For three attachments the label reads 附件(3).
                attachTextView.text = "附件(${attachList.size})"

            }
        }
    }
}
