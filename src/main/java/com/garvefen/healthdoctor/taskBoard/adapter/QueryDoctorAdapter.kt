/*
 * Binds doctor search results into rows with an initial badge, name and phone number; the badge
 * fill colour depends on gender.
 */
package com.garvefen.healthdoctor.taskBoard.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean

class QueryDoctorAdapter(layoutResId: Int = R.layout.adapter_member_noindex, data: MutableList<QueryDoctorListBean.Record>):
    BaseQuickAdapter<QueryDoctorListBean.Record, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: QueryDoctorListBean.Record) {
        // Gender 2 gets one fill colour, and every other value gets the other.
        if (item.gender==2) {
            holder.getView<ShapeTextView>(R.id.tvFirstName).apply {
                       setMSolid(Color.parseColor("#FFC9D0"))
                   }
            }else{
            holder.getView<ShapeTextView>(R.id.tvFirstName).apply {

                setMSolid(Color.parseColor("#C9EAFF"))
            }
            }

        // The badge shows the first character of doctorName; a null or empty name makes this line
        // throw.
        holder.setText(R.id.tvFirstName,item.doctorName!![0].toString())
        //手机号
        holder.setText(R.id.tv_id_num,"手机号："+item.phoneNumber)
        //展示名字
        holder.setText(R.id.tvName,"${item.doctorName}")

    }

}
