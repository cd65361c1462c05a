package com.garvefen.common.act

import android.view.View
import com.blankj.utilcode.util.SizeUtils
import com.lxj.xpopup.XPopup
import com.garvefen.common.R
import com.garvefen.common.Util
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.core.drawable
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.toast
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.course.act.ClassTeamActivity
import com.garvefen.common.vm.AppVm

/**
 * Chat screen whose title bar is chosen by chat type (service, project, private or daily) and by
 * whether the user is a doctor.
 */
class ChatActivity : TitleBarActivity() {
    /**
     * The type flags have private setters, so only this class can change them; setTitle reads them
     * in a fixed order.
     */
    var isPrivate = false
        private set

    companion object

    var isProject = false
        private set
    var isService = false
        private set
    /**
     * Must be assigned before bindMemberPrivate runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var customer_name: String
        private set

    /**
     * Order matters: isService wins over isProject, which wins over isPrivate, and the daily chat
     * is the fallback. For doctors, every branch first clears the title and sets the white "more"
     * icon, then hands off to a doctor-specific binder. Private and daily chats share
     * bindDoctorOtherType.
     */
    fun setTitle() {
        if (isService) {
            if (AppVm.isDoctor()) {
                titleBar().setup(title = "")
                titleBar().setupRightImage(
                    R.drawable.icon_white_more,
                    SizeUtils.dp2px(10f)
                )
                bindDoctorTitleService()
            }
            else {
                bindMemberService()
            }
        } else if (isProject) {
            if (AppVm.isDoctor()) {
                titleBar().setup(title = "")
                titleBar().setupRightImage(
                    R.drawable.icon_white_more,
                    SizeUtils.dp2px(10f)
                )
                bindDoctorTitleProject()
            }
            else {
                bindMemberProjectV2()
            }
        } else if (isPrivate) {
            if (AppVm.isDoctor()) {
                titleBar().setup(title = "")
                titleBar().setupRightImage(
                    R.drawable.icon_white_more,
                    SizeUtils.dp2px(10f)
                )
                bindDoctorOtherType()
            } else {
                bindMemberPrivate()
            }
        } else {
            if (AppVm.isDoctor()) {
                titleBar().setup(title = "")
                titleBar().setupRightImage(
                    R.drawable.icon_white_more,
                    SizeUtils.dp2px(10f)
                )
                bindDoctorOtherType()
            }
            else {
                bindMemberDayChat()
            }
        }
    }

    private fun bindMemberDayChat() {
        titleBar().setup(title = "日常咨询服务")
        titleBar().setBottomLine(0)
        // Hidden along with setBottomLine(0), so no separator shows under the colored bar.
        findViewById<View>(R.id.titleDivider).gone()
        //是否显示私聊按钮
        var showPrivate:Boolean= true

        //各种类型聊天的标题栏配色
        titleBar().setBackground(drawable(R.color.member_color_text_bg))
        titleBar().setTitleColor(color(R.color.white))
        // Status bar uses the same color as the title bar, so the top of the screen reads as one
        // band.
        setStatusBarBg(R.color.member_color_text_bg)
        titleBar().setupLeftImage(
            R.drawable.icon_white_back,
            SizeUtils.dp2px(10f)
        )

        titleBar().setupRightImage(
            R.drawable.icon_white_more,
            SizeUtils.dp2px(10f)
        )
        titleBar().setupRightImage2(
            R.drawable.icon_person_x,
            SizeUtils.dp2px(10f)
        )
        // showPrivate is captured by this closure, so each call to this method gets its own flag.
        titleBar().rightImageView2()
            .click() {
                if (!showPrivate) {
                    chatVM.getGroupHidden(false)
                } else {
                    chatVM.getGroupHidden()
                }
            }
        titleBar().rightImageView()
            .click2 {
                XPopup.Builder(this)
                    .isDarkTheme(true)
                    .atView(it)
                    .asAttachList(
                        arrayOf("日常咨询小结", "清空聊天记录"),
                        intArrayOf(R.mipmap.ic_enter_zixun, R.mipmap.ic_clear_msg)
                    ) { position, _ ->
                        when (position) {
                            // The position is the index into the label array above, so labels and
                            // cases must stay in the same order.
                            0 -> startActivity<SummaryHistoryActivity>(
                                "group_id" to chatVM.groupId
                            )
                            1 -> {
                                showClearMsgDialog()
                            }
                        }

                    }
                    .show()
            }
    }

    private fun bindMemberProject() {

        //各种类型聊天的标题栏配色
        titleBar().setup(title = chatVM.groupName)
        titleBar().setupRightImage(
            R.drawable.icon_more,
            SizeUtils.dp2px(10f)
        )
        titleBar().rightImageView()
            .click2 {
                XPopup.Builder(this)
                    .isDarkTheme(true)
                    .atView(it)
                    .asAttachList(
                        arrayOf("管理团队", "使用说明", "清空聊天记录"),
                        intArrayOf(
                            R.mipmap.icon_project_team,R.mipmap.icon_project_description, R.mipmap.ic_clear_msg
                        )
                    ) { position, _ ->
                        when (position) {
                            // teamId is null if projectTeamData has not loaded yet.
                            0 -> startActivity<ClassTeamActivity>(
                                "title" to "管理团队",
                                "teamId" to projectVM.projectTeamData.value?.teamId
                            )
                            1 -> WebNewActivity.start(
                                sp().getString("project_customer_use_intro_title",""),
                                content = sp().getString("project_customer_use_intro",""),
                                context = this
                            )
                            2 -> {
                                showClearMsgDialog()
                            }
                        }

                    }
                    .show()
            }
    }

    private fun bindMemberProjectV2() {

        //各种类型聊天的标题栏配色
        titleBar().setup(title = chatVM.groupName)
        titleBar().setBottomLine(0)
        findViewById<View>(R.id.titleDivider).gone()

        //是否显示私聊按钮
        var showPrivate:Boolean= true

        //各种类型聊天的标题栏配色
        titleBar().setBackground(drawable(R.color.member_color_text_bg))
        titleBar().setTitleColor(color(R.color.white))
        setStatusBarBg(R.color.member_color_text_bg)
        titleBar().setupLeftImage(
            R.drawable.icon_white_back,
            SizeUtils.dp2px(10f)
        )

        titleBar().setupRightImage2(
            R.drawable.icon_person_x,
            SizeUtils.dp2px(10f)
        )
        titleBar().rightImageView2()
            .click() {
                if(!showPrivate){
                    // Opening a private chat switches to the selected icon and starts
                    // PrivateChatActivity with the current group, service and customer ids.
                    val BtnText = titleBar().rightImageView2()
                    BtnText.background = this.drawable(R.drawable.icon_private_selected)
                    toast("私聊开启，仅自己可见！")
                    startActivity<PrivateChatActivity>(
                        "group_id" to chatVM.groupId,
                        "service_id" to service_id,
                        "friend_id" to customerId,
                        "groupName" to chatVM.groupName
                    )
                    // The flag is set after the launch, so the next tap takes the closing branch.
                    showPrivate = true
                }else{
                    val BtnText = titleBar().rightImageView2()
                    // Closing only resets the icon and shows a toast. It does not finish
                    // PrivateChatActivity.
                    BtnText.background = this.drawable(R.drawable.icon_private_default)
                    toast("私聊关闭！")

                }
            }
        titleBar().setupRightImage(
            R.drawable.icon_white_more,
            SizeUtils.dp2px(10f)
        )
        titleBar().rightImageView()
            .click2 {
                XPopup.Builder(this)
                    .isDarkTheme(true)
                    .atView(it)
                    .asAttachList(
                        arrayOf("清空聊天记录"),
                        intArrayOf(
                            R.mipmap.ic_enter_zixun, R.mipmap.ic_clear_msg
                        )
                    ) { position, _ ->
                        when (position) {
                            // Only one label is listed, so position 0 is the only case that can
                            // arrive.
                            0 -> {

                                showClearMsgDialog()
                            }
                        }

                    }
                    .show()
            }
    }

    private fun bindMemberService() {
        titleBar().setupRightImage2(
            R.mipmap.icon_call_service_black,
            SizeUtils.dp2px(10f)
        )
        titleBar().rightImageView2()
            .click() {
                // Requires AppVm.config to be loaded with a service_tel. Otherwise the !! throws
                // on tap.
                Util.callWithPermission(this, AppVm.config.value?.service_tel!!)
            }
        titleBar().setup(title = "健康管家")
        titleBar().setupRightImage(
            R.drawable.icon_more,
            SizeUtils.dp2px(10f)
        )
        titleBar().rightImageView()
            .click2 {
                XPopup.Builder(this)
                    .isDarkTheme(true)
                    .atView(it)
                    .asAttachList(
                        arrayOf("清空聊天记录"),
                        intArrayOf(R.mipmap.ic_clear_msg)
                    ) { position, _ ->
                        when (position) {
                            0 -> showClearMsgDialog()
                        }

                    }
                    .show()
            }
    }

    private fun bindMemberPrivate() {

        //各种类型聊天的标题栏配色
        titleBar().setup(title = customer_name)
        titleBar().rightImageView()
            .click {
                startActivity<ChatUserInfoActivity>(
                    "friend_id" to chatVM.customerId,
                    "customer_name" to customer_name,
                    "is_show_send_msg_btn" to false
                )
            }
    }
}
