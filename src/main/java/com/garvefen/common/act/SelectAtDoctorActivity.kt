/*
 * Lets the user pick doctors to remind by SMS. initView reads the customerId and is_service extras
 * and, only when customerId is present, builds the view models, the loading popup and a Done
 * button that sends the chosen phone numbers. initData observes the SMS result and the doctor
 * list, then requests that list. The loaded doctors, minus the current user, are shown as a
 * tap-to-toggle list backed by selectUsers. After a successful send, selectUsers is posted on the
 * ActionSendAt event bus channel and the screen finishes.
 */
package com.garvefen.common.act

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.observeState
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.im.bean.Doctor
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.DoctorVM
import com.garvefen.common.vm.FdtVM

/**
 * 选择提醒的人
 */
class SelectAtDoctorActivity : TitleBarActivity() {
    companion object {
        /**
         * Event bus key that carries the selected doctor list after the SMS is sent.
         */
        const val ActionSendAt = "ActionSendAt"
    }

    lateinit var fdtVM: FdtVM
    var customerId: String = ""
    lateinit var doctorVM: DoctorVM
    var isService = false
    lateinit var stateLayout: StateLayout
    /**
     * Ticked doctors, matched by doctorId rather than object identity, so the toggle and the tick
     * icon agree even when Doctor objects differ.
     */
    val selectUsers = ArrayList<Doctor>()
    lateinit var loadingPopupView: LoadingPopupView

    override fun getBodyLayout(): Int {
        return R.layout.activity_select_at_doctor
    }

    override fun initView() {
        super.initView()
        customerId = intent.getStringExtra("customerId") ?: ""
        isService = intent.getBooleanExtra("is_service", false)
        // Without a customerId the rest is skipped, and initData returns on the same check, so the
        // lateinit fields are never read.
        if (customerId.isEmpty()) {
            return
        }

        //发送短信
        loadingPopupView = XPopup.Builder(this).asLoading("正在发送短信")

        fdtVM = getVM(FdtVM::class.java)
        doctorVM = getVM(DoctorVM::class.java)
        titleBar().setup(title = "选择提醒的人", rightText = "完成")
        titleBar().rightTextView().click {
            if (selectUsers.isNotEmpty()) {
                // mapNotNull drops doctors with no phone number, so fewer numbers than selections
                // can be sent; an empty selection sends nothing.
                doctorVM.sendAtSms(selectUsers.mapNotNull { it.phoneNumber?.toString() })
            }
        }

    }

    override fun initData() {
        if (customerId.isEmpty()) {
            return
        }
        // On success the selection is posted and the screen closes; on error the screen stays open
        // and keeps the selection.
        loadingPopupView.observeState(
            this,
            doctorVM.sendAtSmsData.state,
            success = {
                ToastUtils.make().setGravity(17, 0, 0)
                    .show("发送短信成功")
                LiveEventBus.get<MutableList<Doctor>>(ActionSendAt).post(selectUsers)
                finish()
            },
            error = {
                ToastUtils.make().setGravity(17, 0, 0)
                    .show("短信提醒失败")
            })
        // Only a successful result with non-null data builds the list; every other status is
        // ignored.
        fdtVM.fdtData.observe(this) { res ->
            when (res.status) {
                Status.SUCCESS -> {
                    res.data?.apply {
                        initSuccess(this)
                    }
                }

                else -> {
                }
            }
        }
        // customerId is passed only when the current user is a doctor; otherwise null is sent.
        fdtVM.getFdt(isService, if (AppVm.isDoctor()) customerId else null)
    }

    private fun initSuccess(data: MutableList<Doctor>) {

        val allUsers = ArrayList<Doctor>()
        // The current user's own doctor entry is left out, so they cannot remind themselves.
        allUsers.addAll(data.filter { it.doctorId != AppVm.user.value?.doctor_id })

        findViewById<RecyclerView>(R.id.rvPeoples).vertical()
            .divider(Color.parseColor("#eeeeee"), AdaptScreenUtils.pt2Px(1F))
            .bindData<Doctor>(allUsers, R.layout.adapter_select_doctor) { holder, t, p ->
                holder.getView<TextView>(R.id.tvFirstName).text = "${t.doctorName?.get(0)}"

                // Gender 2 gets one avatar fill colour and every other value gets the other.
                if (t.gender == 2) {
                    holder.getView<ShapeTextView>(R.id.tvFirstName)
                        .setMSolid(Color.parseColor("#FFC9D0"))
                } else {
                    holder.getView<ShapeTextView>(R.id.tvFirstName)
                        .setMSolid(Color.parseColor("#C9EAFF"))
                }
                holder.getView<TextView>(R.id.tvName).text = "${t.doctorName}"
                // Each rebind checks selectUsers, so the icon follows the current selection after
                // every refresh.
                if (selectUsers.any { it.doctorId == t.doctorId }) {
                    holder.getView<ImageView>(R.id.ivSelect)
                        .setBackgroundResource(R.mipmap.ic_at_selected)
                } else {
                    holder.getView<ImageView>(R.id.ivSelect)
                        .setBackgroundResource(R.mipmap.ic_at_unselect)
                }

            }
            .itemClick { items, _, p ->
                if (selectUsers.any { it.doctorId == items[p].doctorId }) {
                    // Tapping a selected doctor removes every entry with that id; otherwise the
                    // doctor is added, so each id is held once.
                    selectUsers.removeAll { it.doctorId == items[p].doctorId }
                } else {
                    selectUsers.add(items[p])
                }
                // A full refresh redraws all tick icons from selectUsers.
                findViewById<RecyclerView>(R.id.rvPeoples).adapter?.notifyDataSetChanged()
            }
    }
}
