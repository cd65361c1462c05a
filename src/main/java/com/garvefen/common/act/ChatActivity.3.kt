package com.garvefen.common.act

import androidx.lifecycle.Observer
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.startActivityForResult
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.ProjectBean
import com.garvefen.common.course.act.ClassDataActivity
import com.garvefen.common.course.act.ClassNoticeActivity
import com.garvefen.common.course.act.ClassPlanActivity
import com.garvefen.common.course.act.ClassSignInActivity
import com.garvefen.common.im.bean.ChatTimeBean
import com.garvefen.common.im.bean.ImProjectInfoBean
import com.garvefen.common.network.Status
import com.garvefen.common.network.model.Resource

class ChatActivity : TitleBarActivity() {

    private var isOneOK = false
    private var configFromNetInit = false
    private var isHasChat = false
    var termId = 0L
    val code_sign_in: Int

    var chatTimeBean: ChatTimeBean? = null
        private set


    /**
     * 配置服务消息
     */
    private fun onMemberPowerV2(resource: Resource<*>) {
        when (resource.status) {
            Status.SUCCESS -> {
                llBottom.visible()
                chatVM.deleteMessages(messageId)
                // The shown count is one less than times because a successful call uses up one
                // chat; times 3 shows "剩余次数：2". The guard keeps the text from going negative.
                if (chatTimeBean != null && chatTimeBean!!.times > 0) {
                    val times = "剩余次数：${chatTimeBean!!.times - 1}"
                    tvProChatTime.text = times
                }
                // The refresh is posted on the list's queue to run 300 ms later, not run right
                // away.
                recyclerView.postDelayed(MessageRefreshTask(this), 300)
            }
            Status.ERROR -> {
                // -11 removes the pending message as success does, but leaves the input bar and
                // count alone. -13 shows the tip dialog, and any other code is ignored.
                if (resource.errorCode == -11) {
                    chatVM.deleteMessages(messageId)
                } else if (resource.errorCode == -13) {
                    showTipDialog()
                }
            }
            else -> {}
        }
    }

    /**
     * 项目服务结束的一些配置
     */
    private fun configProjectDoctorPowerV2() {
        imServiceModel.endProjectConsultLiveData.observe(this, Observer { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    // Null or non-Boolean data ends this callback with no action.
                    val state = resource.data as? Boolean ?: return@Observer
                    if (state) {
                        chatVM.sendTextMsg(chatVM.groupId, "本次咨询服务完结",
                                chatTime = "$unusedTimes", serviceType = "endService", title = "完结本次服务", des = "本次咨询服务完结")
                        // The state is queried again so the end-service button reflects the
                        // finished consult.
                        imServiceModel.getProjectConsultState(chatVM.groupId)
                    }
                }
                Status.ERROR -> {
                    if (resource.errorCode == -14) {
                        tv_end_service.gone()
                    }
                }
                else -> {}
            }
        })
        imServiceModel.projectConsultStateLiveData.observe(this, Observer { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    val consultState = resource.data
                    if (consultState == null) {
                        tv_end_service.gone()
                    } else {
                        unusedTimes = consultState.unusedTimes
                        // The button shows only for customerCardType, and then only if canStopChat
                        // or hasChat is true.
                        if ((consultState.canStopChat || consultState.hasChat) && consultState.customerCardType) {
                            tv_end_service.visible()
                            tv_end_service.click(ConsultEndClick(this))
                        } else {
                            tv_end_service.gone()
                        }
                    }
                }
                else -> {}
            }
        })
        // This runs after both observers are attached, so the first result reaches them.
        imServiceModel.getProjectConsultState(chatVM.groupId)
    }

    /**
     * 从接口获取配置项
     */
    private fun initConfigEquity(data: ImProjectInfoBean) {
        configFromNetInit = true
        val doctorChatType = data.project.doctorChatType
        // Only type 1 carries a chat count. Other types store 0, so onMemberPowerV2 never updates
        // the count text.
        chatTimeBean = if (doctorChatType == 1) {
            ChatTimeBean(data.hasChat, data.haveEquity, true, data.project.doctorChatTimes.toInt())
        } else {
            ChatTimeBean(data.hasChat, data.haveEquity, false, 0)
        }
        isHasChat = data.hasChat
        // 需要显示输入框
        if (isHasChat) {
            isOneOK = true
            bindConsultView()
            llBottom.visible()
        } else {
            llBottom.gone()
            bindConsultView()
        }

    }

    private fun configProjectMemberPower() {
        projectVM.projectTeamData.observe(this, Observer<ProjectBean.ProjectClassBean> { data ->
            termId = data.termId
            orderId = data.orderId
            teamId = data.teamId
            titleBar().setup(title = data.termName)
            chatVM.groupName = data.termName
            chatVM.termId = termId
            chatAdapter.setTermId(data.termId)
        })
        projectVM.getProjectTermTeam(termId)
        ll_class_top.visible()

        tv_class_notice.text = "项目公告"
        setDrawable(tv_class_notice, R.mipmap.icon_class_notice)
        // The click handlers read termId when tapped, so they use the value set by the team data.
        rl_class_notice.click {
            startActivity<ClassNoticeActivity>("title" to "我的项目公告", "termId" to termId)
        }

        tv_class_data.text = "课程资料"
        setDrawable(tv_class_data, R.mipmap.icon_class_data)
        rl_class_data.click {
            startActivity<ClassDataActivity>("title" to "我的项目资料", "is_uploading" to false, "termId" to termId, "orderId" to orderId)
        }

        tv_class_plan.text = "专属计划"
        setDrawable(tv_class_plan, R.mipmap.icon_class_plan)
        rl_class_plan.click {
            startActivity<ClassPlanActivity>("term_id" to termId)
        }

        ll_class_bottom.visible()
        ll_class_uploading.visible()
        ll_class_uploading.click {
            startActivity<ClassDataActivity>("title" to "上传资料", "is_uploading" to true, "termId" to termId, "orderId" to orderId)
        }
        ll_class_sign_in.visible()
        ll_class_sign_in.click {
            startActivityForResult<ClassSignInActivity>(code_sign_in, "termId" to termId, "orderId" to orderId)
        }
    }
}
