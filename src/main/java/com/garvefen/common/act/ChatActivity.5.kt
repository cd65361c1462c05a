package com.garvefen.common.act

import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.drawable
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.putLong
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.im.bean.ConsultStateBean
import com.garvefen.common.im.bean.User
import com.garvefen.common.im.vm.ImServiceViewModel
import com.garvefen.common.network.Status
import com.garvefen.common.network.model.Resource
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ChatVM
import com.garvefen.common.vm.FriendListVM
import com.garvefen.common.vm.MemberVM
import com.garvefen.common.vm.PlayerVM
import java.util.Calendar

class ChatActivity : TitleBarActivity() {

    private var globalUser: User? = null

    private var isPrivate = false

    lateinit var imServiceModel: ImServiceViewModel

    val fdtVM: FdtVM by viewModels()
    val chatVM: ChatVM by viewModels()

    private val fdtAdapter by lazy { Fdt2Adapter() }
    private val sharpfmtText by lazy { "<br/>①本次询服务包括文字的所有消息。<br/>\n②本次咨询服务结束后，会话内容仍保留在IM中，可正常查阅，但无法再发消息或接入客户，可正常删除IM消息。<br/>\n③咨询服务有效期30天，过期则服务不可用。" }
    lateinit var memberVM: MemberVM
    var customerId = 0L
    private var customerName: String? = null
    private var t2: Long = 0
    private var customerAvatar: String? = ""
    private var nickname: String? = null

    private var customerState = 0
    private var canStopChat = false
    private var hasChat = false
    private var customerCardType = false

    private var messageId: Int = 0

    var twoOK: Boolean = false
    var listMessageInit: Boolean = false
    private var configFromNetInit: Boolean = false

    var unusedTimes: Int = 0
    private var isService = false
    private var isAddServiceTip = false

    private var isHasChat: Boolean = false
    var isUserScrolling: Boolean = false

    fun setMessageId(messageId: Int) {
        this.messageId = messageId
    }

    fun getMessageId(): Int {
        return messageId
    }

    private fun onConsultEndResult(res: Resource<*>) {
        when (res.status) {
            Status.SUCCESS -> {
                (res.data as Boolean?)?.let {
                    if (it) {
                        // On a true result, the end message is sent with unusedTimes as
                        // replyRemark. The state is then fetched again so the button visibility
                        // follows the server.
                        chatVM.sendTextMsg(
                            chatVM.groupId,
                            "本次咨询服务完结",
                            extra="本次咨询服务完结",
                            replyRemark = unusedTimes.toString(),
                            replyMessageKey = "endService",
                            pushDesc= "完结本次服务",
                        )
                        imServiceModel.getConsultState(chatVM.groupId)
                    }
                }
            }
            Status.ERROR -> {
                // Error code -14 hides the end-service button and leaves everything else
                // unchanged.
                if (res.errorCode == -14) {
                    findViewById<ShapeTextView>(R.id.tv_end_service).gone()
                }
            }
            else -> {

            }
        }
    }

    private fun onConsultStateResult(res: Resource<*>) {
        when (res.status) {
            Status.SUCCESS -> {
                // Null state data hides the button and stops here.
                val data = res.data as ConsultStateBean? ?: run {
                    findViewById<ShapeTextView>(R.id.tv_end_service).gone()
                    return
                }
                unusedTimes = data.unusedTimes
                // The button shows only for customerCardType together with either canStopChat or
                // hasChat.
                if ((data.canStopChat || data.hasChat) && data.customerCardType) {
                    findViewById<ShapeTextView>(R.id.tv_end_service).visible()
                    // Each successful state result sets the click handler again. setDoctorViewVar
                    // runs before postConsultEnd.
                    findViewById<ShapeTextView>(R.id.tv_end_service).click {
                        showWarningDialog("完结咨询".toResString(), "确定完结本次服务".toResString(),
                            viewBlock = {
                                //进行完结操作
                                setDoctorViewVar()
                                imServiceModel.postConsultEnd(customerId)
                            })
                    }
                } else {
                    findViewById<ShapeTextView>(R.id.tv_end_service).gone()
                }
            }
            else -> {

            }
        }
    }

    private fun isShowEndServiceInfo() {
        if (isService) {
            if (isAddServiceTip && !AppVm.isDoctor()) {
                // The flag is cleared first, so one request adds at most one tip, even though the
                // list observer fires on every list change.
                isAddServiceTip = false
                val now = TimeUtils.getNowDate()
                val c9 = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 9)
                    set(Calendar.MINUTE, 0)
                }
                val c21 = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 21)
                    set(Calendar.MINUTE, 0)
                }
                // The rest window is before 09:00 or after 21:00 today. Only hour and minute are
                // set, so seconds still come from the current time. For example, at 22:30
                // isState21 is true and the off-duty tip branch runs.
                val isState21 = now.after(c21.time)
                val isState9 = now.before(c9.time)
                if (isState9 || isState21) {
                    //休息时提示
                    if (!chatVM.listData.value.isNullOrEmpty()) {
                        // 最后一条已是休息提示时只记录时间，否则超过30分钟再提示
                        if (chatVM.listData.value!![chatVM.listData.value!!.size - 1].extra?.contains(
                                "card_content_service_off"
                            ) == true
                        ) {
                            // If the last message is already an off-duty card, only the time is
                            // stored. Otherwise a new tip is added once more than 30*60*1000 =
                            // 1,800,000 ms have passed. The default 0 means a first visit always
                            // passes the check.
                            sp("chat_sp_group").putLong(
                                "service_off_time",
                                TimeUtils.getNowMills()
                            )
                        } else if (TimeUtils.getNowMills() - sp("chat_sp_group").getLong(
                                "service_off_time",
                                0
                            ) > 30 * 60 * 1000
                        ) {
                            chatVM.insertServiceLocalMsg(false)
                        }
                    } else {
                        chatVM.insertServiceLocalMsg(false)
                    }
                } else {
                    //上班时提示
                    if (!chatVM.listData.value.isNullOrEmpty()) {
                        // 最后一条已是上班提示时只记录时间，否则超过3小时再提示
                        if (chatVM.listData.value!![chatVM.listData.value!!.size - 1].extra?.contains(
                                "card_content_service_on"
                            ) == true
                        ) {
                            sp("chat_sp_group").putLong(
                                "service_on_time",
                                TimeUtils.getNowMills()
                            )
                        } else if (TimeUtils.getNowMills() - sp("chat_sp_group").getLong(
                                "service_on_time",
                                0
                            ) > 180 * 60 * 1000
                        ) {
                            chatVM.insertServiceLocalMsg(true)
                        }
                    } else {
                        chatVM.insertServiceLocalMsg(true)
                    }
                }
            }
        }
    }

    private fun bindConsultView() {
        //当配置和消息历史及初始化完成时需要判断
        if (listMessageInit && configFromNetInit) {
            if (isHasChat) {
                var empty = true
                if (!chatVM.listData.value.isNullOrEmpty()) {
                    val listData = chatVM.listData.value!!
                    for (it in listData) {
                        if (it.extra!!.contains("card_content")) {
                            empty = false
                        }
                    }
                }
                // The welcome card is sent only when no message's extra contains "card_content",
                // so reopening the chat does not repeat it.
                if (empty) {
                    chatVM.sendPersistedMsg(
                        chatVM.groupId,
                        "亲爱的会员您好，欢迎您进入在线咨询服务，请开始您的使用。", extra = "card_content"
                    )
                }
            } else {
                var empty = true
                if (!chatVM.listData.value.isNullOrEmpty()) {
                    val listData = chatVM.listData.value!!
                    for ((index, it) in listData.withIndex()) {
                        // 只保留位于最后一条的开启按钮，其余删除
                        if (it.extra!!.contains("card_start_btn")) {
                            // Only a start button at the last index is kept. Earlier ones are
                            // deleted by message_id, and one with a null id stays. For example,
                            // buttons at index 2 and 5 of a six-item list: 2 is deleted, 5 is kept
                            // and nothing is re-sent.
                            if (index != listData.size - 1) {
                                val messageId = it.message_id
                                messageId?.let {
                                    chatVM.deleteMessages(it)
                                }
                            } else {
                                empty = false
                            }
                        }
                    }
                }
                if (empty) {
                    chatVM.sendPersistedMsg(
                        chatVM.groupId,
                        "亲爱的会员您好，欢迎您进入在线咨询服务，\n请点击[开启本次咨询]开始您的使用。",
                        extra = "card_content"
                    )
                    chatVM.sendPersistedMsg(
                        chatVM.groupId,
                        "开启本次咨询",
                        extra = "card_start_btn"
                    )
                }
            }
        }
    }

    fun setDrawable(tv: TextView, imgId: Int) {
        tv.setCompoundDrawablesWithIntrinsicBounds(drawable(imgId), null, null, null)
    }

    override fun initData() {
        imServiceModel = getVM()

        fdtVM.fdtData.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    initConfigDoctorView(it.data as List<Any>?)
                }
                else -> {

                }
            }
        }
        chatVM.listData.observe(this) {
            // hasMore decides whether pull-to-refresh ends normally or shows that no more data
            // exists.
            if (chatVM.hasMore) {
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh()
            } else {
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefreshWithNoMoreData()
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            // Auto-scroll to the newest message only when the user is not scrolling and no history
            // page is loading. The 100 ms delay lets the adapter lay out after
            // notifyDataSetChanged.
            if (!isUserScrolling && !chatVM.isLoadHistory) {
                chatVM.isLoadHistory = false
                findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
                    findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(chatVM.listData.value!!.size - 1)
                }, 100)
            }
            twoOK = true
            //当有用户进入，且更新了最新列表时，先判断上次在这个界面的信息
            isShowEndServiceInfo()
            // This runs on the first list emission only, and only for non-doctors.
            if (!listMessageInit && !AppVm.isDoctor()) {
                listMessageInit = true
                bindConsultView()
            }
        }
        // globalUser must be set before initData, or the !! throws.
        chatVM.initChatData(this, globalUser!!)

        memberVM = getVM()
        memberVM.unblockData.state.observe(this) {
            if (it == StateLiveData.State.Success) {
                //发送广播让界面及时刷新拉黑状态
                FriendListVM.getAllMembers()
                // After an unblock, the member list is reloaded and customerId is posted on
                // "BlockMsg" so other screens refresh their blocked state.
                LiveEventBus.get("BlockMsg").post(chatVM.customerId)
            }
        }
        memberVM.getData.observe(this) {
            if (isPrivate) {
                // Only private chats with contractStatus other than 1 are asked to add the friend.
                if (it.contractStatus != 1) {
                    //当非好友状态时，弹框提醒要不要加好友
                    mDialog {
                        title = getString(R.string.str_add_friend)
                        content = getString(R.string.txt_add_right_now)
                        cancelText = getString(R.string.str_no)
                        confirmText = getString(R.string.str_yes)
                        confirm {
                            addContract()
                        }
                    }
                }
            }
        }
        if (isPrivate) {
            memberVM.getContractGet(chatVM.customerId)
        }

        initConfigEventListener()
        PlayerVM.state.observe(this) {
            when (it) {
                PlayState.PLAYING -> {
                    findViewById<View>(R.id.tvVoiceTime).visible()
                }
                PlayState.STOP -> {
                    findViewById<View>(R.id.tvVoiceTime).gone()
                }
            }
        }
        chatVM.uploadingData.observe(this) {
            findViewById<View>(R.id.btnSend).visibility = View.VISIBLE
            findViewById<View>(R.id.imgUpload).gone()
            // The add button stays disabled while an upload is in progress.
            findViewById<View>(R.id.imgAdd).isEnabled = !it
        }
    }
}
