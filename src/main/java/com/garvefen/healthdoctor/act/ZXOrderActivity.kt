/*
 * Reads the order state from the intent, titles the screen after it and shows one ZXOrderFragment
 * for that state and the signed-in doctor in R.id.container.
 */
package com.garvefen.healthdoctor.act

import com.garvefen.common.androidktx.core.replace
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.fragment.ZXOrderFragment

/**
 * 咨询订单：按"state"（待确认、待执行、已完成）显示当前医生的ZXOrderFragment
 */
class ZXOrderActivity : TitleBarActivity() {

    override fun getBodyLayout(): Int = R.layout.activity_frag_container

    override fun initView() {
        super.initView()
        // A missing "state" extra falls back to STATE_CODE_WAIT_CONFIRM; it and any unknown code
        // get the wait_confirm title through the else branch.
        val state = intent.getIntExtra("state", ZXOrderFragment.STATE_CODE_WAIT_CONFIRM)
        titleBar().setup(
            title = getString(
                when (state) {
                    ZXOrderFragment.STATE_CODE_WAIT_EXE -> R.string.wait_exe
                    ZXOrderFragment.STATE_CODE_COMPLETE -> R.string.order_over
                    else -> R.string.wait_confirm
                }
            )
        )
        val fragment = ZXOrderFragment()
        fragment.state = state
        fragment.doctorID = AppVm.user.value?.doctor_id
        fragment.setOrderCallBack(object : ZXOrderFragment.OrderCallBack {
            // Re-fetches through the fragment's own appointOrderVM, sending 0 when no doctor id is
            // known; nothing happens while appointOrderVM is null.
            override fun refresh() { fragment.appointOrderVM?.getAppointOrderData(fragment.doctorID ?: 0) }
        })
        replace(R.id.container, fragment)
    }

    override fun initData() {
    }
}
