/*
 * Binds member query records to selectable rows with pagination support, showing name, code,
 * phone, selection state and membership details. The selected flag drives both the border colour
 * and the check icon. After selection changes, the row must be bound again for both to update.
 */
package com.garvefen.healthdoctor.intention.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.bean.MultiQueryMemberBean

class VipMemberAdapter(
    layoutId: Int = R.layout.vip_memeber_item,
    data: MutableList<MultiQueryMemberBean.Record>
) :
    BaseQuickAdapter<MultiQueryMemberBean.Record, BaseViewHolder>(layoutId, data), LoadMoreModule {


    override fun convert(holder: BaseViewHolder, item: MultiQueryMemberBean.Record) {
        holder.setText(R.id.tvName, item.customerRealName)
        holder.setText(R.id.tvVipCard, item.customerCode)
        holder.setText(R.id.tvVipPhone, item.telNumber)


        val view = holder.getView<QMUILinearLayout>(R.id.body)
        // Only selected equal to 1 counts as chosen. Any other value, including 0, shows a white
        // border and the unchecked icon.
        if (item.selected == 1) {
            view.setBorderColor(view.resources.getColor(R.color.color_1c71ae))
        } else {
            view.setBorderColor(view.resources.getColor(R.color.white))
        }

        if (item.selected==1){
            holder.setImageResource(R.id.imSelectState,R.drawable.icon_task_checked)
        }else{
            holder.setImageResource(R.id.imSelectState,R.drawable.icon_task_unchecked)
        }

        // Builds membership name, state label and remaining days, for example A(激活期30天) for state
        // 0 and 30 days. Family-account totals appear only when loveAccountPower is 1, and a null
        // membership shows placeholders.
        item.membership?.apply {
            holder.setText(R.id.tvVipMemberShip, "${membershipName}(${getStateStr(state)}${residueValidDay}天)")
            if (loveAccountPower==1){
                holder.setText(R.id.tvKinshipAccount, "共${loveAccountNum}次，剩余${residueLoveAccountNum}次")
            }else{
                holder.setText(R.id.tvKinshipAccount, "无权限")
            }

        } ?: let {
            holder.setText(R.id.tvVipMemberShip, "失效")
            holder.setText(R.id.tvKinshipAccount, "无权限")
        }
    }


    /**
     * Returns 激活期 for state 0 and 有效期 for any other value.
     */
    private fun getStateStr(state: Int):String{
        return if (state==0){
            "激活期"
        }else{
            "有效期"
        }
    }


}
