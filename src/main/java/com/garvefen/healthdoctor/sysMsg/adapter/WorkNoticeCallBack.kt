package com.garvefen.healthdoctor.sysMsg.adapter

import androidx.recyclerview.widget.DiffUtil
import com.blankj.utilcode.util.LogUtils
import com.garvefen.healthdoctor.sysMsg.bean.MessageListBean

/**
 * 工作提醒消息列表的差异比较
 */
class WorkNoticeCallBack : DiffUtil.ItemCallback<MessageListBean.Record>() {
    /**
     * 如果messageId 相同才会认为是同一条消息
     */
    override fun areItemsTheSame(oldItem: MessageListBean.Record, newItem: MessageListBean.Record): Boolean {
        return oldItem.messageId ==newItem.messageId
    }

    /**
     * 如果 readFlag同样，才会认为是同一内容
     */
    override fun areContentsTheSame(oldItem: MessageListBean.Record, newItem: MessageListBean.Record): Boolean {
        LogUtils.e("获取旧数据的已读状态"+oldItem.readFlag+",新数据的已读状态"+newItem.readFlag)
        return oldItem.readFlag==newItem.readFlag
    }
}
