/*
 * Handles a tap on a chat message's sender. A doctor sender opens the doctor detail screen. Any
 * other sender opens the member health screen, unless the adapter is in project mode, where the
 * tap does nothing. The ExtraInfo is read through its Ref at tap time, so it reflects whatever
 * element the ref holds then.
 */
package com.garvefen.common.adapter

import android.app.Activity
import android.content.Intent
import android.view.View
import com.garvefen.common.act.DoctorDetailActivity
import com.garvefen.common.act.MemberHealthActivity
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.im.bean.ExtraInfo
import kotlin.jvm.internal.Ref

internal class OpenDoctorOrMemberClick(
    private val extraInfo: Ref.ObjectRef<ExtraInfo>,
    private val adapter: ChatAdapter
) : Function1<View, Unit> {
    /**
     * Both checks dereference user with !!, so a null user throws before either screen opens.
     */
    override fun invoke(v: View) {
            // A sender with a doctor id and no customer id is a doctor; otherwise open the member's health page
            if (extraInfo.element.user!!.doctor_id != 0L && extraInfo.element.user!!.customer_id == 0L) {
                val pairs = arrayOf<Pair<String, Any?>>("doctorId" to extraInfo.element.user?.doctor_id)
                val context = v.context
                val intent = Intent(context, DoctorDetailActivity::class.java)
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // otherwise Android refuses the launch.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtras(pairs.toBundle()!!)
                context.startActivity(intent)
            } else {
                // In project mode a tap on a non-doctor sender opens nothing.
                if (!adapter.isProject()) {
                    // Ids are passed as strings, so customer id 42 becomes "42". The send-message
                    // button is always hidden on this screen, and the service flag is copied from
                    // the adapter.
                    val pairs = arrayOf<Pair<String, Any?>>(
                        "member_id" to extraInfo.element.user!!.customer_id.toString(),
                        "group_id" to extraInfo.element.user!!.groupImId.toString(),
                        "is_show_send_msg_btn" to false,
                        "is_service" to adapter.isService()
                    )
                    val context = v.context
                    val intent = Intent(context, MemberHealthActivity::class.java)
                    if (context !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    intent.putExtras(pairs.toBundle()!!)
                    context.startActivity(intent)
                }
            }
    }
}
