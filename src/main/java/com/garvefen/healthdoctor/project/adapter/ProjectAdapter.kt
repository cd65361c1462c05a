/*
 * Shows each project record as a list row with its cover image, title and an unread-count badge.
 * BaseQuickAdapter calls convert for each row it binds, handing in the row's holder and the record
 * at that position.
 */
package com.garvefen.healthdoctor.project.adapter

import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.util.DensityUtil
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.project.bean.ProjectNetBean

class ProjectAdapter(
    @LayoutRes layoutId: Int = R.layout.item_project_list,
    data: MutableList<ProjectNetBean.Record>
) :
    BaseQuickAdapter<ProjectNetBean.Record, BaseViewHolder>(layoutId, data) {
    override fun convert(holder: BaseViewHolder, item: ProjectNetBean.Record) {
        holder.getView<ImageView>(R.id.iv_img)
            .load(
                item.smallCoverImage, 0, 0, false, false,
                DensityUtil.dip2px(context, 4f), false
            )
        holder.getView<TextView>(R.id.tv_title)
            .text = item.title
        val unReadNumText = holder.getView<TextView>(R.id.tv_red_num)
        // A positive count shows the badge with its number, so 3 displays "3"; zero or less hides
        // it. Both branches set visibility because row views are reused between items.
        if (item.unReadNum > 0) {
            unReadNumText.visible()
            unReadNumText.text = item.unReadNum.toString()
        } else {
            unReadNumText.gone()
        }
    }
}
