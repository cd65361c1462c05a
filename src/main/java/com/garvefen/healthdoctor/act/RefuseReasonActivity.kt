package com.garvefen.healthdoctor.act

import android.text.TextUtils
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.vm.AppointOrderVM
import kotlinx.android.synthetic.main.activity_refuse_reason.*

/**
 * 拒绝预约单：填写拒绝原因后提交（AppointOrderVM.sendReason），成功后关闭
 */
class RefuseReasonActivity : TitleBarActivity() {
    var id: Long = 0
    var doctor_id: Long = 0
    private var appoint_id: Long = 0
    private lateinit var appointOrderVM: AppointOrderVM

    override fun getBodyLayout(): Int = R.layout.activity_refuse_reason

    override fun initView() {
        super.initView()
        appoint_id = intent.getLongExtra("appoint_id", 0)
        doctor_id = intent.getLongExtra("doctor_id", 0)
        id = intent.getLongExtra("id", 0)
        appointOrderVM = getVM(AppointOrderVM::class.java)

        titleBar().setup(title = "拒绝原因", rightText = "提交")
        titleBar().rightTextView().click {
            if (TextUtils.isEmpty(etReason.text.toString())) {
                ToastUtils.showShort("请输入拒绝原因")
            } else {
                appointOrderVM.sendReasonState.clearState()
                appointOrderVM.sendReason(appoint_id, doctor_id, id, etReason.text.toString())
            }
        }
    }

    override fun initData() {
        appointOrderVM.sendReasonState.state.observe(this, Observer {
            if (it == StateLiveData.State.Success) {
                ToastUtils.showShort("提交成功")
                finish()
            } else if (it == StateLiveData.State.Error) {
                ToastUtils.showShort(appointOrderVM.sendReasonState.errMsg)
            }
        })
    }
}
