package com.garvefen.healthdoctor.taskBoard.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.arch.QMUIFragment
import com.garvefen.healthdoctor.taskBoard.bean.MatterListBean

/**
 * Shared base for task lists. LoadMoreModule turns on the adapter's paging
 * footer.
 */
abstract class BaseTaskAdapter(
    val layoutResId: Int,
    data: MutableList<MatterListBean.Record>,
    val fragment: QMUIFragment
) : BaseQuickAdapter<MatterListBean.Record, BaseViewHolder>(layoutResId, data), LoadMoreModule {
}
