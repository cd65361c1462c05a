/*
 * Fills the chat screen's title bar for four chat kinds (project group, service, single chat and
 * daily follow-up) by overriding one hook per kind. Each hook wires the right image, and sometimes
 * a second right image, to a dark popup menu anchored at the tapped view, or to opening another
 * screen. Popup clicks are handled by item index, so each `when` branch must stay in step with the
 * order of its label and icon arrays. The view getters use `view!!`, so the hooks only work while
 * the fragment's view exists.
 */
package com.garvefen.common.im.fragment

import android.view.View
import com.blankj.utilcode.util.SizeUtils
import com.lxj.xpopup.XPopup
import com.garvefen.common.R
import com.garvefen.common.Util
import com.garvefen.common.act.ChatUserInfoActivity
import com.garvefen.common.act.SummaryHistoryActivity
import com.garvefen.common.act.WebNewActivity
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.start
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.im.widget.ConversationTop
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ProjectVM

class MemberConversationFrament : BaseConversationFragment() {

    lateinit var projectVM: ProjectVM

    /**
     * Found again on every access; throws if read before the view is created or after it is
     * destroyed.
     */
    private val titleBar: TitleBar
        get() = view!!.findViewById(R.id.titleBar)

    private val conversation_top: ConversationTop
        get() = view!!.findViewById(R.id.conversation_top)

    override fun initView(rootView: View) {
        super.initView(rootView)
        conversation_top.setTvHintVisiable(View.GONE)
    }

    //项目群
    override fun setProjetctTitle() {
        titleBar.rightImageView().click {
            XPopup.Builder(
                requireContext()
            ).isDarkTheme(true).atView(it).asAttachList(
                arrayOf("管理团队", "使用说明", "清空聊天记录"),
                intArrayOf(R.mipmap.icon_project_team, R.mipmap.icon_project_description , R.mipmap.ic_clear_msg)
            ) { i, s ->
                when (i) {
                    // Index 1 is the second label; the page's title and body come from shared
                    // preferences and fall back to an empty string when the key is absent.
                    1 -> {
                        val  introTitle=sp().getString("project_customer_use_intro_title", "")
                        val  intro=sp().getString("project_customer_use_intro", "")

                        WebNewActivity.start(title = introTitle, content = intro, context = requireContext())
                    }

                    2->{
                        showClearMsgDialog()
                    }
                    else -> {

                    }
                }


            }.show()
        }
        // Binds the top widget to this fragment in project mode, after the menu is wired.
        conversation_top.bindProject(this)
    }

    override fun setServiceTitle() {

        titleBar.rightImageView().click {
            XPopup.Builder(
                requireContext()
            ).isDarkTheme(true).atView(it).asAttachList(
                arrayOf(  "清空聊天记录"),
                intArrayOf(R.mipmap.ic_clear_msg)
            ) { i, s ->
                when (i) {
                    // The menu has a single entry, so index 0 is the clear-history action.
                    0->{
                        showClearMsgDialog()
                    }
                    else -> {

                    }
                }


            }.show()
        }
        // Adds a second right image with a 10 dp value converted to pixels, then gives it a tap
        // handler.
        titleBar.setupRightImage2(R.mipmap.icon_call_service_black,SizeUtils.dp2px(10f))
        titleBar.rightImageView2().click {


          // This does nothing unless AppVm.config is loaded with a service_tel.
          AppVm.config.value?.service_tel?.let { tel ->
              Util.callWithPermission(requireContext(), tel)
          }


        }
    }

    override fun setSingleChatTitle() {
        titleBar.rightImageView().click {
            // Opens the user info screen for this chat's member with the send-message button
            // hidden.
            start<ChatUserInfoActivity>(
                "friend_id" to memberId,
                "customer_name" to customer_name,
                "is_show_send_msg_btn" to false
            )
        }
    }

    //日常随访
    override fun setDayChatTitle() {
        // Captured by the click lambda below, so the toggle keeps its state for as long as this
        // listener lives; it starts true to match the initial icon.
        var isShowDoctor=true

        titleBar.setupRightImage2(R.drawable.icon_person_x,SizeUtils.dp2px(10f))

        titleBar.rightImageView2().click {
            // Flips the flag and swaps between the two person icons; nothing else here reads the
            // flag.
            isShowDoctor=!isShowDoctor
            if (isShowDoctor){
                titleBar.setupRightImage2(R.drawable.icon_person_x,SizeUtils.dp2px(10f))
            }else{
                titleBar.setupRightImage2(R.drawable.icon_person,SizeUtils.dp2px(10f))
            }
        }


        titleBar.rightImageView().click {

            XPopup.Builder(requireContext())
                .isDarkTheme(true)
                .atView(it)
                .asAttachList(
                arrayOf("日常咨询记录","清空聊天记录"),
                intArrayOf(R.mipmap.ic_enter_zixun,R.mipmap.ic_clear_msg)
            ) { i, s ->
                when (i) {
                    0 -> {
                        start<SummaryHistoryActivity>("group_id" to groupId)
                    }
                    1 -> {
                        showClearMsgDialog()
                    }
                    else -> {

                    }
                }


            }.show()

        }
        // Binds the top widget using the service flag and `fdt_id`, once the title bar buttons are
        // wired.
        conversation_top.bindToConversation(this, isService, fdt_id)
    }

}
