/*
 * Shows a chat contact's profile and lets the user toggle message blocking, edit remarks, clear
 * history and open a private chat. initView reads the Intent extras and wires the clicks. initData
 * then creates the view models, points chatVM at friendId, observes memberVM.friendData through
 * the state layout and requests the profile. Connected accounts get a rounded avatar, gender and a
 * masked phone number; other contacts get a circular avatar, remarks and the clear row. Block
 * state is kept in isBlock and synced through the view model's block/unblock results and
 * LiveEventBus events.
 */
package com.garvefen.common.act

import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.startActivityKTX
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.ChatVM
import com.garvefen.common.vm.FriendListVM
import com.garvefen.common.vm.MemberVM
import kotlinx.android.synthetic.main.activity_chat_user_info.*

class ChatUserInfoActivity : TitleBarActivity() {
    lateinit var stateLayout: StateLayout

    // Id of the contact shown here, from the friend_id extra; used for every request and for
    // filtering incoming events.
    var friendId = ""
    var customerName = ""

    lateinit var memberVM: MemberVM
    lateinit var chatVM: ChatVM

    //标记: 是否免打扰
    var isBlock = false


    // Both flags come from Intent extras in initView and decide which send button appears and
    // which profile layout friendData is drawn with.
    var isShowSendMsgBtn = false

    var isConnectedAccount = false


    override fun getBodyLayout() = R.layout.activity_chat_user_info

    override fun initView() {
        super.initView()
        titleBar().setup(
            titleString = ""
        )
        hideTitleDivider()

        // The content starts in the loading state; the same stateLayout is handed to the
        // friendData observer in initData.
        stateLayout = StateLayout(this).wrap(this).showLoading()

        // A missing extra falls back to an empty string, so friendId and customerName are never
        // null.
        friendId = intent.getStringExtra("friend_id") ?: ""

        customerName = intent.getStringExtra("customer_name") ?: ""

        //标记:    是否显示发送消息的按钮
        isShowSendMsgBtn = intent.getBooleanExtra("is_show_send_msg_btn", false)

        //标记:    是否是关联账号
        isConnectedAccount = intent.getBooleanExtra("is_connected_account", false)


        sl_remarks.setup(leftText = getString(R.string.remarks))
        sl_dnd.setup(leftText = getString(R.string.dnd))
        sl_clear.setup(leftText = getString(R.string.clear_msg))
        sl_remarks.click {
            // Values are read from the latest friendData when the row is clicked, not when the
            // screen opens.
            startActivityKTX<ChatRemarksActivity>(
                "id" to memberVM.friendData.value?.id.toString(),
                "friend_id" to memberVM.friendData.value?.friend_id.toString(),
                "remarks" to memberVM.friendData.value?.remarks.toString(),
                "show_type" to memberVM.friendData.value?.show_type
            )
        }

        // 标记：加入黑名单
        sl_dnd.click {
            // Only the request is sent here; isBlock and the switch icon change when the blockData
            // or unblockData observer in initData sees Success.
            if (isBlock){
                // 移出黑名单
                memberVM.getContractUnBlock(friendId)
            }else {
                // 加入黑名单
                memberVM.getContractBlock(friendId)
            }
        }


        // 标记：清空聊天记录
        sl_clear.click {
            showClearMsgDialog()
        }



        // When isShowSendMsgBtn is false, neither button is touched and both keep their layout
        // visibility; the two buttons open the same private chat.
        if(isShowSendMsgBtn){
            if(isConnectedAccount){
                tv_send_msg.gone()
                tv_send_msg_ca.visible()
            }else{
                tv_send_msg.visible()
                tv_send_msg_ca.gone()
            }
        }

        // 标记: 发信息
        tv_send_msg.click {
            startActivityKTX<ChatActivity>(
                "member_id" to friendId,
                "customer_name" to customerName,
                "is_private" to true
            )
        }
        tv_send_msg_ca.click {
            startActivityKTX<ChatActivity>(
                "member_id" to friendId,
                "customer_name" to customerName,
                "is_private" to true
            )
        }


        // 标记:显示发送信息按钮
        tv_show_send.click {
            try {
                // The target activity is looked up by name at runtime. If the class is absent, the
                // exception is only printed and no screen opens.
                val cls = Class.forName("com.garvefen.healthmgr.account.act.ConnectedAccountGivenActivity")
                val intent = Intent(this, cls)
                intent.putExtra("friend_id", friendId)
                startActivity(intent)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }

    }

    override fun initData() {
        memberVM = getVM(MemberVM::class.java)
        chatVM = getVM(ChatVM::class.java)

        // Marks chatVM as a private chat with this friend, which showClearMsgDialog relies on;
        // friendId was already read in initView.
        chatVM.isPrivate = true
        chatVM.customerId = friendId

        memberVM.friendData.observeWithStateLayout(this, stateLayout) {
            // Connected account: gender 2 picks the female placeholder, and any other value picks
            // the male one.
            if (isConnectedAccount){
                // 标记:关联账号

                val noLoadImageId = when(it.gender){
                    2 -> R.mipmap.icon_new_wm       // 女
                    else -> R.mipmap.icon_new_man   // 男
                }
                if (!it.head_portrait.isNullOrEmpty()) {
                    // Glide first loads the URL into a throwaway target. Only on success is the
                    // view loaded with the URL and an 8dp corner; on failure the gender
                    // placeholder is shown, so a bad URL still leaves an image.
                    Glide.with(this@ChatUserInfoActivity)
                        .load(it?.head_portrait)
                        .into(object : SimpleTarget<Drawable>() {
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                iv_user_head_img.load(noLoadImageId,cornerRadius = SizeUtils.dp2px(8f))
                            }
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable>?
                            ) {
                                iv_user_head_img.load(it?.head_portrait,cornerRadius = SizeUtils.dp2px(8f))
                            }
                        })
                } else {
                    iv_user_head_img.load(noLoadImageId,cornerRadius = SizeUtils.dp2px(8f))
                }


                tv_user_name.text = it?.customer_name

                // 隐藏备注
                sl_remarks.gone()

                // 隐藏清空聊天记录
                sl_clear.gone()

                // 标记:   显示性别
                sl_gender.visible()
                // Only 1 and 2 set text; any other gender leaves the row's right text unchanged.
                if (it.gender == 1){
                    sl_gender.setup(right_desc = "男")
                }else if (it.gender == 2){
                    sl_gender.setup(right_desc = "女")
                }

                // 标记:   显示手机号
                sl_phone.visible()

                var phone = it?.tel_number?:""

                // Masks digits 4–7. For example, "12345678901" becomes "123" + "xxxx" + "8901",
                // "12345" becomes "123xxxx", and three or fewer digits are shown as-is.
                if (phone.isNotEmpty()) {
                    if (phone.length > 3) {
                        if (phone.length > 7) {
                            val temp1 = phone.substring(0, 3)
                            val temp2 = phone.substring(7, phone.length)
                            phone = temp1 + "xxxx" + temp2
                        } else {
                            val temp1 = phone.substring(0, 3)
                            phone = temp1 + "xxxx"
                        }
                    }
                    sl_phone.setup(right_desc = phone)
                }

                // 标记:显示发送信息按钮
                if (it.show_send){
                    tv_show_send.visible()
                }else {
                    tv_show_send.gone()
                }
                
            }else{
                // Ordinary contact: the placeholder is passed to load as the error resource with a
                // circular crop, rather than being probed first with Glide.
                val noLoadImageId = when(it.gender){
                    2 -> R.mipmap.icon_wm       // 女
                    else -> R.mipmap.icon_man   // 男

                }

                iv_user_head_img.load(
                    it?.head_portrait,
                    errorRes = noLoadImageId,
                    isCircle = true
                )
                tv_user_name.text = "姓名:${it?.customer_name}"

                // 标记:   隐藏性别
                sl_gender.gone()

                // 标记:   隐藏手机
                sl_phone.gone()

                // 标记:   显示清空聊天记录
                sl_clear.visible()

                sl_remarks.visible()
                sl_remarks.setup(right_desc = it?.remarks?:"")
            }
            // A block_msg of "1" or "3" means blocked; any other value, null included, shows the
            // switch as off.
            if (TextUtils.equals("1", it?.block_msg) || TextUtils.equals("3", it?.block_msg)) {
                isBlock = true
                sl_dnd.setup(rightIconRes = R.mipmap.icon_switch_on)
            } else {
                isBlock = false
                sl_dnd.setup(rightIconRes = R.mipmap.icon_switch_off)
            }
        }

        // Requests the profile. The friendData observer above redraws the screen each time that
        // LiveData changes.
        memberVM.getChatUserInfo(friendId)

        // 标记: 加入黑名单
        memberVM.blockData.state.observe(this){state ->
            if (state == StateLiveData.State.Success){
                isBlock = true
                sl_dnd.setup(rightIconRes = R.mipmap.icon_switch_on)
                // After a successful block, the member list is refreshed and two events are
                // posted. BlockMsg carries the bare friendId, and BlockMsgChatUserInfo carries
                // friend_id and is_block as strings.
                FriendListVM.getAllMembers()
                LiveEventBus.get<Any>("BlockMsg").post(friendId)
                LiveEventBus.get<Any>("BlockMsgChatUserInfo").post(mapOf<String,String>(
                    "friend_id" to friendId,
                    "is_block" to isBlock.toString()
                ))
            }
        }

        // 标记: 移出黑名单
        memberVM.unblockData.state.observe(this){state ->
            if (state == StateLiveData.State.Success){
                // Mirrors the block branch with isBlock false, so listeners receive is_block
                // "false".
                isBlock = false
                sl_dnd.setup(rightIconRes = R.mipmap.icon_switch_off)
                FriendListVM.getAllMembers()
                LiveEventBus.get<Any>("BlockMsg").post(friendId)
                LiveEventBus.get<Any>("BlockMsgChatUserInfo").post(mapOf<String,String>(
                    "friend_id" to friendId,
                    "is_block" to isBlock.toString()
                ))
            }
        }

        LiveEventBus.get<Any>("SetRemarksInfo").observe(this) {
            // The payload must be a String or the cast throws. Only a matching friend id reloads
            // the profile, which reruns the friendData observer and shows the new remarks.
            val tmpFriendId = it as String
            if (TextUtils.equals(friendId,tmpFriendId)){
                memberVM.getChatUserInfo(friendId)
            }
        }

        LiveEventBus.get<Any>("BlockMsgChatUserInfo").observe(this) {
            // The cast to Map<String, String> is unchecked. An is_block value other than "true" or
            // "false" leaves the switch as it is. This activity's own posts also arrive here and
            // reapply the same state.
            val tmps = it as Map<String, String>
            if (TextUtils.equals(friendId,tmps["friend_id"])){
                if (TextUtils.equals("true",tmps["is_block"])){
                    isBlock = true
                    sl_dnd.setup(rightIconRes = R.mipmap.icon_switch_on)
                }else if (TextUtils.equals("false",tmps["is_block"])){
                    isBlock = false
                    sl_dnd.setup(rightIconRes = R.mipmap.icon_switch_off)
                }
            }

        }

    }

    // Confirming posts ClearMsg with friendId for other screens and clears messages through
    // chatVM, which initData set up for this friend; cancelling does nothing.
    fun showClearMsgDialog() {
        XPopup.Builder(this)
            .asConfirm(
                "提示",
                "您确定要清空聊天记录吗？"
            ) {
                LiveEventBus.get<Any>("ClearMsg").post(friendId)
                chatVM.clearAllMessage()
            }
            .show()
    }

}
