package com.garvefen.healthdoctor.sysMsg.adapter

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.sysMsg.bean.MessageListBean

class NoticeMessageAdapter(layoutResId: Int = R.layout.notice_msg_item, data: MutableList<MessageListBean.Record>) :
    BaseQuickAdapter<MessageListBean.Record, BaseViewHolder>(layoutResId,data),LoadMoreModule {

    init {
        addChildClickViewIds(R.id.llMoreBody)
    }

    override fun convert(holder: BaseViewHolder, item: MessageListBean.Record) {
        holder.setVisible(R.id.imMsgState,item.readFlag==0)
        holder.setText(R.id.tvMsgTime,TimeUtils.millis2String(item.sendLongTime,"yyyy-MM-dd HH:mm"))
        holder.setText(R.id.tvMsgTitle,item.title)
        holder.setText(R.id.tvMsgContent,item.text)
        if(item.messageType=="TYPE_INTENTION_PROCESSING_REMINDER"){
            holder.setText(R.id.tvMsgTip,"查看详情")
            holder.setGone(R.id.imRightMore,false)
        }else{
            holder.setText(R.id.tvMsgTip,"我知道了")
            holder.setGone(R.id.imRightMore,true)
        }
    }
}
