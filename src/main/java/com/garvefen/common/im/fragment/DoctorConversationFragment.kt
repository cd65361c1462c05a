/*
 * Fills in the chat screen's title bar for four kinds of conversation: project group, service,
 * daily consultation and one-to-one. Each override sets whether the top hint shows, sets the title
 * and wires the right icon. Groups show a dark popup menu attached to the tapped icon, while the
 * single chat opens the friend's info page directly. The menus use the inherited groupName,
 * groupId, memberId and customer_name values and the shared clear-messages dialog.
 */
package com.garvefen.common.im.fragment

import android.view.View
import com.garvefen.common.R
import com.garvefen.common.act.ChatUserInfoActivity
import com.garvefen.common.act.SummaryHistoryActivity
import com.garvefen.common.act.WebNewActivity
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActivity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnSelectListener
import kotlinx.android.synthetic.main.fragment_conversation.*

class DoctorConversationFragment:BaseConversationFragment() {

    override fun setProjetctTitle() {
        conversation_top.setTvHintVisiable(View.GONE)
        titleBar.setup(title = groupName)
        // Popup positions follow the order of the label array, and the icon array must stay the
        // same length and order.
        titleBar.rightImageView().click {
            //点开后更多功能
            XPopup.Builder(requireContext()).isDarkTheme(true).atView(it)
                .asAttachList(arrayOf("管理团队","使用说明","清空聊天记录"),
                    intArrayOf(R.mipmap.icon_project_team, R.mipmap.icon_project_description,R.mipmap.ic_clear_msg),
                    OnSelectListener { position, text ->
                        when (position) {
                            1 -> {
                                // The intro title and body come from shared preferences, and both
                                // are empty strings if they were never saved.
                                val title = sp().getString("project_doctor_use_intro_title", "")
                                val desc = sp().getString("project_doctor_use_intro", "")
                                WebNewActivity.start(title,null,desc,null,null,null,false,false,requireContext())
                            }
                            2 ->{
                                showClearMsgDialog()
                            }
                        }
                    })
                .show()
        }
        // Only the project chat binds extra content into the top area.
        conversation_top.bindProject(this)
    }

    override fun setServiceTitle() {
        conversation_top.setTvHintVisiable(View.GONE)
        // The service chat's title is fixed instead of coming from the group name.
        titleBar.setup(title = "健康管家")
        titleBar.rightImageView().click {
            //点开后更多功能
            XPopup.Builder(requireContext()).isDarkTheme(true).atView(it)
                .asAttachList(arrayOf("清空聊天记录"),
                    intArrayOf(R.mipmap.ic_clear_msg),
                    OnSelectListener { position, text ->
                        when (position) {
                            // This menu has a single entry, so clearing messages is position 0
                            // here, not 2 as in the project menu.
                            0 ->{
                                showClearMsgDialog()
                            }
                        }
                    })
                .show()
        }
    }

    override fun setDayChatTitle() {
        // Only the daily consultation chat shows the top hint, labelled with the health-record
        // text.
        conversation_top.setTvHintVisiable(View.VISIBLE,"健康档案")
        titleBar.setup(title = "日常咨询服务")
        titleBar.rightImageView().click {
            //点开后更多功能
            XPopup.Builder(requireContext()).isDarkTheme(true).atView(it)
                .asAttachList(arrayOf("日常咨询小结","清空聊天记录"),
                    intArrayOf(R.mipmap.ic_enter_zixun,R.mipmap.ic_clear_msg),
                    OnSelectListener { position, text ->
                        when (position) {
                            0 -> {
                                // The summary history is opened with the current group id.
                                startActivity<SummaryHistoryActivity>("group_id" to groupId)
                            }
                            1 ->{
                                showClearMsgDialog()
                            }
                        }
                    })
                .show()
        }
    }

    override fun setSingleChatTitle() {
        conversation_top.setTvHintVisiable(View.GONE)
        titleBar.setup(title = customer_name)
        titleBar.rightImageView().click {
            // The friend info page is opened with its send-message button turned off, since the
            // user is already in the chat.
            startActivity<ChatUserInfoActivity>("friend_id" to memberId,"customer_name" to customer_name,"is_show_send_msg_btn" to false)
        }
    }

}
