/*
 * Edits a remark or display name for either a contact or a project member. A positive "orderId"
 * extra selects the project path, and otherwise the contact path is used. The two rows switch
 * showType between 0 (name) and 1 (remark). "Done" sends the trimmed text and showType to
 * ProjectVM or MemberVM. Their state observers, set up in initData, post "SetRemarksInfo" and
 * close the screen on success, or show a toast on error.
 */
package com.garvefen.common.act

import android.text.TextUtils
import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData.State
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.FriendListVM
import com.garvefen.common.vm.MemberVM
import com.garvefen.common.vm.ProjectVM
import kotlinx.android.synthetic.main.activity_chat_remarks.*

class ChatRemarksActivity : TitleBarActivity() {

    // Wraps this activity's content so that both view models can drive its loading and error
    // display.
    lateinit var stateLayout: StateLayout
    lateinit var memberVM: MemberVM
    lateinit var projectVM: ProjectVM

    // The contact id that is sent to getContractRemark on the contact path.
    var id = ""

    //用来更新聊天备注
    var friendId = ""

    //备注
    var remarks = ""

    //控制项目与好友备注
    var orderId: Long = 0
    // The customer id that is sent on the project path and also posted on success, for example 42
    // is posted as "42".
    var customerId: Long = 0

    // The click handler reads this flag when it runs, so the assignment made further down is
    // already in place before any tap.
    var isProject = false

    //设置名称 还是 备注 0名称 1备注 默认名称
    var showType: Long = 0

    override fun getBodyLayout(): Int {
        return R.layout.activity_chat_remarks
    }

    override fun initView() {
        super.initView()

        id = intent.getStringExtra("id") ?: ""
        friendId = intent.getStringExtra("friend_id") ?: ""
        remarks = intent.getStringExtra("remarks") ?: ""
        showType = intent.getLongExtra("show_type", 0)

        orderId = intent.getLongExtra("orderId", 0)
        customerId = intent.getLongExtra("customerId", 0)


        stateLayout = StateLayout(this).wrap(this)

        titleBar().setup(title = "", rightText = "完成")
        titleBar().rightTextView().click {
            QMUIKeyboardHelper.hideKeyboard(et_remarks)
            if (isProject) {
                // Here showType is sent as an Int, while the contact path sends it as a String.
                projectVM.getProjectDoctorCustomerRemarks(
                    orderId,
                    customerId,
                    et_remarks.text.toString().trim(),
                    showType.toInt(),
                )
            } else {
                memberVM.getContractRemark(id, et_remarks.text.toString().trim(), showType.toString())
            }
        }
        // 判断是从哪里跳转过来
        if (orderId > 0) {
            isProject = true
            tv_setting.text = "设置会员备注"
        } else {
            isProject = false
            tv_setting.text = "设置联系人备注"
        }

        if (!TextUtils.isEmpty(remarks)) {
            et_remarks.setText(remarks)
            // Places the cursor after the prefilled text.
            et_remarks.setSelection(remarks.length)
        }
        // Shows the keyboard after a 500 ms delay.
        QMUIKeyboardHelper.showKeyboard(et_remarks, 500)

        // Any value other than 1, including the default 0, marks the name row as selected.
        if (showType == 1L) {
            iv_name.gone()
            iv_remarks.visible()
        } else {
            iv_name.visible()
            iv_remarks.gone()
        }

        rl_name.click {
            showType = 0
            iv_name.visible()
            iv_remarks.gone()
        }

        rl_remarks.click {
            showType = 1
            iv_name.gone()
            iv_remarks.visible()
        }
    }

    override fun initData() {
        memberVM = getVM(MemberVM::class.java)
        // The block is empty; the call only connects the request's state to stateLayout.
        memberVM.remarkData.observeWithStateLayout(this, stateLayout) {

        }
        memberVM.remarkData.state.observe(this) {
            when (it) {
                State.Success -> {
                    QMUIKeyboardHelper.hideKeyboard(et_remarks)
                    // Refreshes the member list before notifying listeners; friendId may be empty
                    // if the extra was missing.
                    FriendListVM.getAllMembers()
                    LiveEventBus.get<Any>("SetRemarksInfo")
                        .post(friendId)
                    finish()
                }

                State.Error -> {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show("设置失败")
                }
                else -> {
                }
            }
        }

        projectVM = getVM(ProjectVM::class.java)
        projectVM.projectDoctorCustomerRemarksData.observeWithStateLayout(this, stateLayout) {

        }
        projectVM.projectDoctorCustomerRemarksData.state.observe(this) {
            when (it) {
                State.Success -> {
                    QMUIKeyboardHelper.hideKeyboard(et_remarks)
                    LiveEventBus.get<Any>("SetRemarksInfo")
                        .post(customerId.toString())
                    finish()
                }

                State.Error -> {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show("设置失败")
                }
                else -> {
                }
            }
        }

    }

}
