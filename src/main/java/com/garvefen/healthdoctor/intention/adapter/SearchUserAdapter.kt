/*
 * Binds search results that hold either a member or a doctor into one row layout, using the same
 * three label and value views for both. convert branches on whether member is null. Members get
 * fixed-width labels, identity fields and a membership section. Doctors get wrap-content labels,
 * hospital and department fields, and the membership rows hidden. Both branches set text, width
 * and visibility again because a recycled row may last have shown the other kind.
 */
package com.garvefen.healthdoctor.intention.adapter

import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.bean.SearchUserItemBean

/**
 * 搜索角色
 */
class SearchUserAdapter(
    layoutId: Int = R.layout.search_user_item,
    data: MutableList<SearchUserItemBean>
) :
    BaseQuickAdapter<SearchUserItemBean, BaseViewHolder>(layoutId, data), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: SearchUserItemBean) {
        // A non-null member takes priority even if doctor is also set, and then only the member's
        // data is shown.
        if (item.member != null) {
            holder.getView<TextView>(R.id.tvHospital).apply {
                text="姓名："
                var layoutParams=layoutParams
                // Reading layoutParams, changing the width and assigning it back makes the view
                // request a new layout. The 85dp width lines up the member labels, and the doctor
                // branch resets it to WRAP_CONTENT.
                layoutParams.width=SizeUtils.dp2px(85f)
                setLayoutParams(layoutParams)
            }

            holder.getView<TextView>(R.id.tvIdKey).apply {
                text="会员ID："
                var layoutParams=layoutParams
                layoutParams.width=SizeUtils.dp2px(85f)
                setLayoutParams(layoutParams)
            }

            holder.getView<TextView>(R.id.tvPhoneKey).apply {
                text="手机号："
                var layoutParams=layoutParams
                layoutParams.width=SizeUtils.dp2px(85f)
                setLayoutParams(layoutParams)
            }
            holder.setText(R.id.tvName, item.member?.customerRealName)
            holder.setText(R.id.tvVipCard, item.member?.customerCode)
            holder.setText(R.id.tvVipPhone, item.member?.telNumber)

            holder.setGone(R.id.llMemberShip,false)
            holder.setGone(R.id.llAccount,false)

            // With a membership, the line reads name(state label plus remaining days 天). For
            // example, name A with state 0 and residueValidDay 30 gives A(激活期30天). The
            // family-account line shows totals only when loveAccountPower is 1. Without a
            // membership, both lines show fixed placeholders.
            item.member?.membership?.let {
                holder.setText(R.id.tvMemberShipKey,"会籍情况：")
                holder.setText(R.id.tvAccountKey,"亲情账户：")
                holder.setText(R.id.tvVipMemberShip, "${it.membershipName}(${getStateStr(it.state)}${it.residueValidDay}天)")
                if (it.loveAccountPower==1){
                    holder.setText(R.id.tvKinshipAccount, "共${it.loveAccountNum}次，剩余${it.residueLoveAccountNum}次")
                }else{
                    holder.setText(R.id.tvKinshipAccount, "无权限")
                }
            } ?: let {
                holder.setText(R.id.tvVipMemberShip, "失效")
                holder.setText(R.id.tvKinshipAccount, "无权限")
            }



        } else {
            holder.getView<TextView>(R.id.tvHospital).apply {
                text="姓名："
                var layoutParams=layoutParams
                layoutParams.width=ViewGroup.LayoutParams.WRAP_CONTENT
                setLayoutParams(layoutParams)
            }

            holder.getView<TextView>(R.id.tvIdKey).apply {
                text="医院："
                var layoutParams=layoutParams
                layoutParams.width=ViewGroup.LayoutParams.WRAP_CONTENT
                setLayoutParams(layoutParams)
            }

            holder.getView<TextView>(R.id.tvPhoneKey).apply {
                text="科室："
                var layoutParams=layoutParams
                layoutParams.width=ViewGroup.LayoutParams.WRAP_CONTENT
                setLayoutParams(layoutParams)
            }
            holder.setGone(R.id.llMemberShip,true)
            holder.setGone(R.id.llAccount,true)

            holder.setText(R.id.tvName, item.doctor?.doctorName)
            holder.setText(R.id.tvVipCard, item.doctor?.hospitalName)
            holder.setText(R.id.tvVipPhone, item.doctor?.department)
        }

    }


    /**
     * State 0 maps to 激活期, and every other value, including unknown ones, maps to 有效期.
     */
    private fun getStateStr(state: Int): String {
        return if (state == 0) {
            "激活期"
        } else {
            "有效期"
        }
    }


}
