package com.garvefen.common.act

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.startActivityForResult
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeLinearLayout
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.course.act.ClassDataActivity
import com.garvefen.common.course.act.ClassPublishPlanActivity
import com.garvefen.common.course.act.ClassSignInHistoryActivity
import com.garvefen.common.course.act.ClassStudentsInfoActivity
import com.garvefen.common.network.Status

class ChatActivity : TitleBarActivity() {

    private fun configProjectDoctorPower(){
        projectVM.projectDoctorTermChatDetailData.observe(this){
            termId = it.termId
            orderId = it.orderId
            customerId = it.customerId
            teamId = it.teamId
            titleBar().setup(title = it.termName)
            chatVM.groupName = it.termName
            chatVM.termId = it.termId
            chatAdapter.termId = it.termId
            chatAdapter.customerId = it.customerId
            chatAdapter.showType = it?.showType
            chatAdapter.remarksDesc = it.remarks
            // The adapter's term, customer, showType and remarks fields affect every row, so the
            // whole list is redrawn.
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
        // The request sends termId as it is now, before this response replaces it.
        projectVM.getProjectDoctorTermChatDetail(chatVM.groupId, termId)
        val llClassTop = findViewById<LinearLayout>(R.id.ll_class_top)
        llClassTop.visible()
        val tvClassNotice= findViewById<TextView>(R.id.tv_class_notice)
        tvClassNotice.text = "会员资料"
        findViewById<TextView>(R.id.tv_class_notice).apply {
            setDrawable(this, R.mipmap.icon_student_data)
        }
        val rlClassNotice= findViewById<RelativeLayout>(R.id.rl_class_notice)
        rlClassNotice.click {
            startActivity<ClassDataActivity>(
                "title" to "会员资料",
                "is_uploading" to false,
                "termId" to termId,
                "orderId" to orderId,
                "customerId" to customerId
            )
        }

        val tvClassData= findViewById<TextView>(R.id.tv_class_data)
        tvClassData.text = "会员打卡"
        findViewById<TextView>(R.id.tv_class_data).apply {
            setDrawable(this, R.mipmap.icon_student_sign_in)
        }
        val rlClassData= findViewById<RelativeLayout>(R.id.rl_class_data)
        rlClassData.click {
            startActivity<ClassSignInHistoryActivity>(
                "title" to "会员打卡",
                "id" to orderId
            )
        }
        val tvClassPlan= findViewById<TextView>(R.id.tv_class_plan)
        tvClassPlan.text = "会员档案"
        findViewById<TextView>(R.id.tv_class_plan).apply {
            setDrawable(this, R.mipmap.icon_student_info)
        }
        val rlClassPlan= findViewById<RelativeLayout>(R.id.rl_class_plan)
        rlClassPlan.click {
            startActivity<ClassStudentsInfoActivity>(
                "is_show_send_msg_btn" to false,
                "termId" to termId,
                "orderId" to orderId,
                "customerId" to customerId,
                "teamId" to teamId
            )
        }
        val llClassBottom= findViewById<LinearLayout>(R.id.ll_class_bottom)
        llClassBottom.visible()
        findViewById<ShapeLinearLayout>(R.id.ll_student_plan).visible()
        findViewById<ShapeLinearLayout>(R.id.ll_student_plan).click {
            startActivityForResult<ClassPublishPlanActivity>(
                code_publish_plan,
                "termId" to termId,
                "orderId" to orderId,
                "customerId" to customerId
            )
        }
    }

    private fun configMemberPower(){
        imServiceModel.customerServiceTimesData.observe(this, Observer {
            when(it.status){
                Status.SUCCESS ->{
                    // This flag is set on both success and error, so it records that the first
                    // request finished, not that it succeeded.
                    configFromNetInit = true
                    chatTimeBean = it.data
                    // In the time-card case, the input bar is shown only when hasChat is true.
                    // bindConsultView runs in both branches.
                    if (it.data?.timeCardType == true) {
                        isHasChat = it.data?.hasChat == true
                        if (isHasChat) {
                            isOneOK = true
                            bindConsultView()
                            findViewById<LinearLayout>(R.id.llBottom).visible()
                        } else {
                            findViewById<LinearLayout>(R.id.llBottom).gone()
                            bindConsultView()
                        }
                    } else {
                        isAddBtn = false
                        // 删除按钮消息卡片 和 时次卡片
                        if (chatVM.listData.value?.isNotEmpty() == true) {
                            // Messages are matched by a substring of extra, so any message whose
                            // extra merely contains either marker is removed too. Messages without
                            // a message_id are skipped.
                            chatVM.listData.value!!.forEach { msg ->
                                when {
                                    msg.extra?.contains("card_start_btn") == true -> {
                                        msg.message_id?.let { it1 -> chatVM.deleteMessages(it1) }
                                    }
                                    msg.extra?.contains("card_content") == true -> {
                                        msg.message_id?.let { it1 -> chatVM.deleteMessages(it1) }
                                    }
                                }
                            }
                        }
                        findViewById<LinearLayout>(R.id.llBottom).visible()
                    }
                }

                Status.ERROR ->{
                    configFromNetInit = true
                    findViewById<LinearLayout>(R.id.llBottom).gone()
                }
                else ->{}
            }
        })
        imServiceModel.getCustomerServiceTimes()
        //开启服务
        imServiceModel.customerServiceChatStartData.observe(this, Observer {
            when(it.status){
                Status.SUCCESS ->{
                    findViewById<LinearLayout>(R.id.llBottom).visible()
                    //删除开始按钮
                    chatVM.deleteMessages(messageId)
                    // The notice shows one less than the remaining count, because this consult
                    // uses one. For example, times 3 gives "还剩余2次". Nothing is sent when times is
                    // 0. Both calls need chatTimeBean and its times to be non-null.
                    if (chatTimeBean?.times!! > 0){
                        chatVM.sendPersistedMsg(chatVM.groupId, "当前您还剩余${chatTimeBean?.times!! - 1}次咨询,现已开启本次咨询",
                            null, "card_content", "","",false)
                        chatVM.sendTextMsg(chatVM.groupId,"用户开始了一次新的咨询",null,null,0,false, null, null,null,"beginService","开启本次咨询","用户开始了一次新的咨询" )
                    }
                    // The scroll runs 300 ms later, not within this callback.
                    findViewById<RecyclerView>(R.id.recyclerView).postDelayed(ScrollToLatest(this), 300)
                }
                Status.ERROR ->{
                    // Only codes -11 and -13 are handled. With -11 the start button is removed
                    // without opening a consult. Any other error leaves the screen unchanged.
                    if (it.errorCode == -11){
                        chatVM.deleteMessages(messageId)
                    }else if (it.errorCode == -13){
                        showTipDialog()
                    }
                }
                else ->{}
            }
        })
    }

    var unusedTimes = 0

    private fun configDoctorPower(){
        // Both observers are registered before getConsultState, so its result is handled here.
        imServiceModel.endConsultLiveData.observe(this) {
            onEndConsultResult(this, it)
        }
        imServiceModel.consultStateLiveData.observe(this) {
            onConsultStateResult(this, it)
        }
        imServiceModel.getConsultState(chatVM.groupId)
    }

}
