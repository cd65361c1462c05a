/*
 * Opens a profile when an avatar is tapped. A user with a doctor_id and a zero customer_id opens
 * DoctorDetailActivity. Anyone else opens MemberHealthActivity with the member and group ids, but
 * only when adapter.isProject is false.
 */
package com.garvefen.common.im.adapter

import android.view.View
import com.garvefen.common.act.DoctorDetailActivity
import com.garvefen.common.act.MemberHealthActivity
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.im.bean.ExtraInfo

/**
 * 打开医生/患者资料
 */
internal class RightAvatarClick(
    private val extraInfo: ExtraInfo?,
    private val adapter: ChatAdapter
) : (View) -> Unit {
    override fun invoke(view: View) {
        // extraInfo and its user must be non-null; a user with both ids non-zero takes the member
        // branch.
        if (extraInfo?.user!!.doctor_id != 0L &&
            extraInfo?.user!!.customer_id == 0L) {

            view.context.startActivity<DoctorDetailActivity>(
                "doctorId" to extraInfo?.user?.doctor_id
            )

        } else {
            if (!adapter.isProject) {
                //项目交流不跳人健康
                view.context.startActivity<MemberHealthActivity>(
                    "member_id" to extraInfo?.user!!.customer_id.toString(),
                    "group_id" to extraInfo?.user!!.groupImId.toString(),
                    "is_show_send_msg_btn" to false,
                    "is_service" to adapter.isService
                )
            }
        }
    }
}
