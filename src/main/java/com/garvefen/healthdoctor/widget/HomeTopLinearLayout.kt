/*
 * Inflates layout_home_top into itself as a vertical layout and fills in the parts of the header
 * it owns: the greeting comes from DoctorHomeVM, and the avatar and name come from
 * resetDoctorInfo. The host hands in the owner and the view models through the setters. setOwner
 * and setDoctorHomeVM must be called before initData, because both fields are lateinit and
 * initData reads them.
 */
package com.garvefen.healthdoctor.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopLinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.bean.User
import com.garvefen.common.network.Status
import com.garvefen.common.vm.ChatVM
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.home.vm.DoctorHomeVM
import com.garvefen.healthdoctor.vm.AppointOrderVM

/**
 * The top area of the workbench (NewHomeFragment): the doctor, the greeting of the day and the
 * work order counts, which NewHomeFragment fills in.
 */
class HomeTopLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : QMUIContinuousNestedTopLinearLayout(context, attrs) {

    private lateinit var owner: FragmentActivity
    private lateinit var appointOrderVM: AppointOrderVM
    private lateinit var doctorHomeVM: DoctorHomeVM
    private lateinit var chatMsgVM: ChatVM
    private lateinit var chatNoticeVM: ChatVM

    init {
        orientation = VERTICAL
        // With attachToRoot true the inflated views become children of this layout, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.layout_home_top, this, true)
    }

    fun setOwner(owner: FragmentActivity) {
        this.owner = owner
    }

    fun setAppointOrderVM(vm: AppointOrderVM) {
        appointOrderVM = vm
    }

    fun setDoctorHomeVM(vm: DoctorHomeVM) {
        doctorHomeVM = vm
    }

    fun setChatMsgVM(vm: ChatVM) {
        chatMsgVM = vm
    }

    /**
     * Throws UninitializedPropertyAccessException if read before setChatMsgVM has been called; the
     * same holds for getChatNoticeVM.
     */
    fun getChatMsgVM() = chatMsgVM

    fun setChatNoticeVM(vm: ChatVM) {
        chatNoticeVM = vm
    }

    fun getChatNoticeVM() = chatNoticeVM

    fun initData() {
        doctorHomeVM.greetingsGetData.observe(owner) {
            // An empty or null greeting keeps whatever text tv_greetings already shows.
            if (it.status == Status.SUCCESS && !it.data?.content.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_greetings).text = it.data?.content
            }
        }
        doctorHomeVM.getGreetingsGet()
    }

    fun resetDoctorInfo(user: User) {
        findViewById<ImageView>(R.id.iv_head_img).load(user.head_portrait, isCircle = true)
        // A null doctor_name still shows the suffix, giving just 老师，您好！.
        findViewById<TextView>(R.id.tv_user_name).text = "${user.doctor_name ?: ""}老师，您好！"
    }
}
