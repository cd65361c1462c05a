package com.garvefen.healthdoctor.sysMsg.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.common.androidktx.core.load
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.sysMsg.bean.MessageControlBean

class MessageControlAdapter(layoutResId: Int = R.layout.message_control_item, data: MutableList<MessageControlBean>) :
    BaseQuickAdapter<MessageControlBean, BaseViewHolder>(layoutResId,data) {

    override fun convert(holder: BaseViewHolder, item: MessageControlBean) {
        if(item.icon>0){
            holder.setImageResource(R.id.ImMsgControl,item.icon)
        }else{
            holder.getView<ImageView>(R.id.ImMsgControl).load(item.portraitUrl)
        }
        holder.setText(R.id.tvMsgTit,item.tit)
        holder.setText(R.id.tvMsgContent,item.lastMsg)
        holder.setText(R.id.tvMsgTime,item.lastTime)
        holder.setText(R.id.tvMsgUnReadNum,if(item.unReadNum>99) "99+"  else "${item.unReadNum}")
        if(item.unReadNum>0){
            holder.setVisible(R.id.tvMsgUnReadNum,true)
        }else{
            holder.setVisible(R.id.tvMsgUnReadNum,false)
        }
    }
}
