package com.garvefen.common.act

import android.annotation.SuppressLint
import android.text.TextUtils
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.qmuiteam.qmui.layout.QMUIRelativeLayout
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.goto
import com.garvefen.common.androidktx.core.horizontal
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.User
import com.garvefen.common.im.bean.Doctor
import com.garvefen.common.im.bean.ImProjectInfoBean
import com.garvefen.common.vm.ChatVM
import com.garvefen.common.vm.PlayState

class ChatActivity : TitleBarActivity() {

    lateinit var chatVM: ChatVM

    var isPrivate: Boolean = false

    var isProject: Boolean = false

    private val doctorListData = ArrayList<Doctor>()

    @SuppressLint("NotifyDataSetChanged")
    private fun onUserInfoLoaded(act: ChatActivity, it: User?) {
        // "1" and "3" show the banner with a close button that opens the dialog; "2" shows it
        // without one; null or any other value hides the banner.
        when (it?.block_msg) {
            "1" , "3" -> {
                act.findViewById<RelativeLayout>(R.id.rl_block).visible()
                act.findViewById<TextView>(R.id.tv_block_close).visible()
                act.findViewById<TextView>(R.id.tv_block_title).text =
                    "您已开启了免打扰\n您暂时无法发送消息给该联系人"
                act.findViewById<TextView>(R.id.tv_block_close).click {
                    showBlockDialog(
                        "您已开启了\n对该联系人的免打扰",
                        "您暂时无法发送消息给该联系人",
                        "保持开启",
                        "关闭免打扰"
                    )
                }
            }
            "2" -> {
                act.findViewById<RelativeLayout>(R.id.rl_block).visible()
                act.findViewById<TextView>(R.id.tv_block_close).gone()
                act.findViewById<TextView>(R.id.tv_block_title).text =
                    "该联系人已开启了免打扰\n您暂时无法发送消息给该联系人"
            }
            else -> {
                act.findViewById<RelativeLayout>(R.id.rl_block).gone()
            }
        }

        // A null block_msg leaves the previous blockMsg in place; the BlockMsgSend handler reads
        // that stored value.
        if (it?.block_msg != null) {
            act.chatVM.blockMsg = it.block_msg!!
        }

        // Remarks replace customer_name as the title only in a private chat with show_type 1 and
        // non-empty remarks.
        if (act.isPrivate) {
            if (it?.show_type != null) {
                if (it.show_type == 1L) {
                    if (!TextUtils.isEmpty(it.remarks)) {
                        act.titleBar().setup(text = it.remarks!!)
                    } else {
                        act.titleBar().setup(text = act.customer_name)
                    }
                } else {
                    act.titleBar().setup(text = act.customer_name)
                }
            } else {
                act.titleBar().setup(text = act.customer_name)
            }
        } else {
            act.titleBar().setup(text = act.customer_name)
        }

        act.chatAdapter.showType = it?.show_type!!
        act.chatAdapter.remarksDesc = it.remarks!!
        // showType and remarksDesc affect every row, so the whole list is redrawn.
        act.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onPlayStateChanged(act: ChatActivity, it: PlayState) {
        // Any play state change redraws every row.
        act.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }

    private fun onLoadingChanged(act: ChatActivity, it: Boolean) {
        if (it) act.loadingPopupView.show()
        else act.loadingPopupView.dismiss()
    }

    @SuppressLint("SetTextI18n")
    private fun initConfigDoctorView(
        doctorListOri: List<Doctor>? = null,
        doctorListEntry: ImProjectInfoBean.Project? = null
    ) {
        // The doctor list is bound only when it was filled during this call
        var toDoctorDetail = true
        findViewById<RelativeLayout>(R.id.doctorBody).visible()
        if (doctorListEntry != null) {
            //作为项目医生
            if (doctorListData.size == 0) {
                // Filled only once: a later call with another project or doctor list keeps the
                // first list.
                doctorListEntry.doctorList.forEach { doctorListData.add(it) }
                toDoctorDetail = false
            }
            // The 44dp bottom padding applies only in project mode and is reset to 0 in the other
            // branch.
            findViewById<RecyclerView>(R.id.rvDoctors).setPadding(0, 0, 0, SizeUtils.dp2px(44F))
            findViewById<QMUIRelativeLayout>(R.id.rlProject).visible()
            findViewById<QMUIRadiusImageView2>(R.id.imProThumb)
                .load(doctorListEntry.smallCoverImage)
            findViewById<TextView>(R.id.tvProTitle).text = doctorListEntry.title
            findViewById<TextView>(R.id.tvProBuyTime).text =
                "购买时间：" + TimeUtils.millis2String(doctorListEntry.buyTime)
            // doctorChatTimes is one field read two ways. With chat type 1 it is shown as
            // remaining count, otherwise as the expiry.
            if (doctorListEntry.doctorChatType == 1) {
                findViewById<TextView>(R.id.tvProTitle).text = doctorListEntry.title
                findViewById<TextView>(R.id.tvProChatTime).text =
                    "剩余次数：" + doctorListEntry.doctorChatTimes
            } else {
                findViewById<TextView>(R.id.tvProChatTime).text =
                    "有效期至：" + doctorListEntry.doctorChatTimes
                findViewById<TextView>(R.id.tvProTitle).text = doctorListEntry.title
            }
        } else {
            //作为普通医生
            findViewById<QMUIRelativeLayout>(R.id.rlProject).gone()
            findViewById<RecyclerView>(R.id.rvDoctors).setPadding(0, 0, 0, 0)
            if (doctorListData.size == 0) {
                (doctorListOri ?: ArrayList()).forEach { doctorListData.add(it) }
                toDoctorDetail = false
            }
        }

        // Binding runs only when doctorListData was empty on entry. Later calls leave the adapter
        // from the first bind in place, so the doctor list is never replaced.
        if (!toDoctorDetail) {
            findViewById<RecyclerView>(R.id.rvDoctors)
                .horizontal()
                .bindData(doctorListData, R.layout.adapter_chat_doctors) { holder, doctor, _ ->
                    holder.setText(R.id.tvName, doctor.name)
                }
                .itemClick<Doctor> { datas, _, position ->
                    goto<DoctorDetailActivity>("doctorId" to datas[position].doctorId)
                }
        }
    }

    private fun initConfigEventListener() {
        // Observers are tied to this activity's lifecycle and stop with it.
        LiveEventBus.get("SendSummaryMsg").observe(this) {
            // The payload is cast to Map<String, String>. A missing "title" or "content" key is
            // inserted as the text "null".
            val it = it as Map<String, String>
            chatVM.sendMsg("${it["title"]}\n${it["content"]}", "summary")
            findViewById<EditText>(R.id.etChat).setText("")
        }

        LiveEventBus.get("ActionClickEmoji").observe(this) {
            findViewById<EditText>(R.id.etChat).append(it as String)
            // Inserting text switches the input from voice to the text field.
            findViewById<ShapeTextView>(R.id.tvVoice).gone()
            findViewById<EditText>(R.id.etChat).visible()
        }

        LiveEventBus.get("ActionSendCommonWord").observe(this) {
            findViewById<EditText>(R.id.etChat).append(it as String)
            findViewById<ShapeTextView>(R.id.tvVoice).gone()
            findViewById<EditText>(R.id.etChat).visible()
        }

        LiveEventBus.get("ClearMsg").observe(this) {
            // Events carry a customer id, so only the chat for that customer reacts.
            if (TextUtils.equals(chatVM.customerId, it as String)) {
                chatVM.clearAllMessage()
            }
        }

        LiveEventBus.get("SetRemarksInfo").observe(this) {
            if (chatVM.isProject) {
                // Project chats compare the numeric customerId and reload the project detail,
                // which carries the remarks. Other chats reload the contract.
                if (TextUtils.equals(customerId.toString(), it as String)) {
                    //需要重新获取项目信息来设置备注
                    projectVM.getProjectDoctorTermChatDetail(chatVM.groupId, termId)
                }
            } else {
                if (TextUtils.equals(chatVM.customerId, it as String)) {
                    memberVM.getContractGet(chatVM.customerId)
                }
            }
        }

        LiveEventBus.get("BlockMsg").observe(this) {
            if (TextUtils.equals(chatVM.customerId, it as String)) {
                memberVM.getContractGet(chatVM.customerId)
            }
        }

        LiveEventBus.get("BlockMsgSend").observe(this) {
            if (TextUtils.equals(chatVM.customerId, it as String)) {
                // The dialog text depends on which side enabled do-not-disturb. Any other blockMsg
                // value shows nothing.
                when (chatVM.blockMsg) {
                    "1",  "3" -> {
                        showBlockDialog("您已开启了\n对该联系人的免打扰", "您暂时无法发送消息给该联系人", "保持开启", "关闭免打扰")
                    }
                    "2" -> {
                        showBlockDialog(
                            "该联系人\n已开启了免打扰",
                            "您暂时无法发送消息给该联系人",
                            "我知道了",
                            ""
                        )
                    }
                }
            }
        }

        LiveEventBus.get("BeginService").observe(this) { onBeginService(this, it) }
        LiveEventBus.get("EndService").observe(this) { onEndService(this, it) }
    }
}
