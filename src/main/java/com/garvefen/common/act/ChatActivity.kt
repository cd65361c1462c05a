/*
 * Runs one IM chat screen for plain, service, private and project (term) chats, picking the mode
 * from Intent extras and the cached login user. initView copies the extras into fields and ChatVM,
 * then attaches the per-mode observers on ImServiceViewModel, FdtVM or ProjectVM and wires the
 * input bar, message list and title bar. initData then subscribes to the message list, contact
 * info, event-bus topics, player state and upload state, and starts ChatVM.initChatData.
 * Consultation cards (welcome text and the start button) are inserted only after both the remote
 * quota config and the first message list have arrived, which bindConsultView checks through
 * configFromNetInit and listMessageInit. The input panel (keyboard, image/camera menu, emoji and
 * voice recording) shares menuHeight, userHide and menuFragment across its click handlers and
 * keyboard callbacks.
 */
package com.garvefen.common.act

import androidx.fragment.app.Fragment
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.R
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.im.adapter.ChatAdapter
import com.garvefen.common.im.bean.ChatTimeBean
import com.garvefen.common.im.bean.Doctor
import com.garvefen.common.im.bean.User
import com.garvefen.common.im.vm.ImServiceViewModel
import com.garvefen.common.vm.ChatVM
import com.garvefen.common.vm.FdtVM
import com.garvefen.common.vm.MemberVM
import com.garvefen.common.vm.ProjectVM
import java.util.ArrayList
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getObject
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.navigate
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActForResult
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.course.act.ClassNoticeActivity
import com.garvefen.common.course.act.ClassPlanActivity
import com.garvefen.common.course.act.ClassPublishPlanActivity
import com.garvefen.common.course.act.ClassSignInHistoryActivity
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import kotlinx.android.synthetic.main.activity_chat.*
import kotlinx.coroutines.delay
import androidx.lifecycle.Observer
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.startActivityForResult
import com.garvefen.common.bean.ProjectBean
import com.garvefen.common.course.act.ClassDataActivity
import com.garvefen.common.course.act.ClassSignInActivity
import com.garvefen.common.im.bean.ImProjectInfoBean
import com.garvefen.common.network.model.Resource
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.garvefen.common.androidktx.widget.ShapeLinearLayout
import com.garvefen.common.course.act.ClassStudentsInfoActivity
import androidx.activity.viewModels
import com.blankj.utilcode.util.TimeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.garvefen.common.androidktx.core.drawable
import com.garvefen.common.androidktx.core.putLong
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.im.bean.ConsultStateBean
import com.garvefen.common.vm.FriendListVM
import com.garvefen.common.vm.PlayerVM
import java.util.Calendar
import android.annotation.SuppressLint
import android.text.TextUtils
import android.widget.EditText
import com.blankj.utilcode.util.SizeUtils
import com.qmuiteam.qmui.layout.QMUIRelativeLayout
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.goto
import com.garvefen.common.androidktx.core.horizontal
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.vm.PlayState
import com.garvefen.common.Util
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.core.toast
import com.garvefen.common.course.act.ClassTeamActivity
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.garvefen.common.androidktx.core.animateHeight
import com.garvefen.common.androidktx.core.replace
import com.garvefen.common.androidktx.core.scrollToEnd
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.im.fragment.EmojiFragment
import com.garvefen.common.im.fragment.FdtFragment
import com.garvefen.common.im.fragment.ImageCameraFragment
import com.garvefen.common.util.MDialog
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import com.blankj.utilcode.util.LogUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.im.widget.VoiceView
import com.garvefen.common.record.AmrAudioRecorder
import java.util.Date
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.launch
import java.io.File

/**
 * IM 聊天页。
 *
 * 承载普通聊天、服务聊天与私聊；传入 `term_id`(项目期) 时进入项目模式。
 */
open class ChatActivity : TitleBarActivity() {

    /**
     * Assigned in initView before any mode config runs; fdtData feeds the doctor strip, and for
     * member project chats projectInfoLiveData carries the project card and quota data.
     */
    lateinit var fdtVM: FdtVM
    /**
     * Created only when the term_id extra is above 0, so only project-mode paths read it: the term
     * detail, the team record and the SetRemarksInfo refresh.
     */
    lateinit var projectVM: ProjectVM
    /**
     * Assigned in initData; used for contact lookups, unblocking, and the re-fetch after adding a
     * friend.
     */
    lateinit var memberVM: MemberVM
    /**
     * Holds the message list, group id, String member id and the mode flags copied in from the
     * Intent; every send, delete and clear on this screen goes through it.
     */
    lateinit var chatVM: ChatVM
    /**
     * Built in initView from chatVM.listData's current value and globalUser, then given the mode
     * flags, term id and click callbacks; later observers refresh it with notifyDataSetChanged.
     */
    lateinit var chatAdapter: ChatAdapter
    lateinit var progressPopup: LoadingPopupView
    /**
     * Upload dialog that cannot be dismissed by the user; onLoadingChanged shows and dismisses it
     * as chatVM's uploading LiveData changes.
     */
    lateinit var loadingPopupView: LoadingPopupView


    /**
     * IM-side copy of the cached login user, built in initView and passed with !! to the adapter
     * and chatVM.initChatData, so both of those rely on initView having assigned it.
     */
    var globalUser: User? = null
    /**
     * Numeric member id, written from the doctor's term detail; separate from chatVM.customerId,
     * which holds the String member_id extra. Project-mode remark events and the private-chat
     * launch use this one.
     */
    var customerId:Long = 0
    var isOneOK = false
    var isTwoOK = false
    /**
     * This flag and listMessageInit gate bindConsultView: cards are only added once the quota
     * config and the first list update have both arrived, whichever comes second.
     */
    var configFromNetInit = false
    var listMessageInit = false
    /**
     * Consultation quota and flags: taken directly from the customer-service times result, or
     * built from project info in initConfigEquity. NewCall reads startIm from it and the
     * start-success observer reads times.
     */
    var chatTimeBean:ChatTimeBean? = null
    /**
     * Project term id from the term_id extra; any value above 0 switches on project mode. The term
     * detail, team record and project info responses overwrite it later.
     */
    var termId:Long = 0
    //团队id
    var teamId:Long = 0
    /**
     * True when a consultation is already open; it decides whether bindConsultView adds only the
     * welcome card or the welcome card plus a start button, and whether llBottom is shown.
     */
    var isHasChat = false

    /**
     * Id of the start-button message that was tapped; NewCall.onOpenClick stores it and the start
     * observer deletes that message on success or on error code -11.
     */
    private var messageId = 0
    //是否是计划聊天
    var isProject = false
    //是否是私人助理
    var isPrivate = false
    var isService = false
    var orderId:Long =0
    lateinit var imServiceModel: ImServiceViewModel

    /**
     * The fragment currently placed in flMenu; the add and emoji buttons check its type to decide
     * between swapping panels and toggling keyboard versus panel.
     */
    lateinit var menuFragment:Fragment
    /**
     * Request codes checked in onActivityResult: a result with data under code_sign_in sends a
     * check-in message, under code_publish_plan a plan message.
     */
    val code_sign_in = 10001
    val code_publish_plan = 10002
    /**
     * True when the user hid the keyboard themselves or the keyboard reported height 0;
     * keyboardHeightChanged leaves the menu panel open in that case instead of collapsing it.
     */
    private var userHide = false
    /**
     * True only while the list is in SCROLL_STATE_DRAGGING; the list observer then skips its jump
     * to the last message.
     */
    var isUserScrolling = false
    var customer_name = ""
    //菜单键盘高度
    var menuHeight = 0

    /**
     * Remaining consultation count from the last consult-state result; it is sent as
     * card_last_times with the end-service card.
     */
    private var unusedTimes = 0
    /**
     * Layout for the title-bar activity's body; every synthetic view property and findViewById
     * lookup in this class assumes its ids.
     */
    override fun getBodyLayout(): Int {
        return R.layout.activity_chat
    }

    var isAddBtn = true
    /**
     * Lets isShowEndServiceInfo do its work only once per activity instance, on the first list
     * update; it flips to false before the time check runs.
     */
    var isAddServiceTip = true
    // 私聊入口传给 PrivateChatActivity 的服务 id（由启动方以 extra 传入）
    private val service_id by lazy { intent.getStringExtra("service_id") ?: "" }
    /**
     * Backing list of the horizontal doctor strip; it is filled only while empty, so repeated fdt
     * or project responses never append the same doctors twice.
     */
    private val doctorListData:ArrayList<Doctor> = ArrayList<Doctor>()

    companion object{
        const val offServiceTip = "世界上最温暖的莫过于有人惦记~很抱歉，现在是非工作时间，您的专属健康顾问还未在线，您可以选择留下信息，我们会第一时间与您联系。如果您有任何紧急服务需要帮助，请致电会员专线：4000-000-000。"
        const val onServiceTip = "心有所盼，定有回响，欢迎您，我的好朋友！在这里，您的专属健康顾问会及时回复您的问题，陪伴您使用健康医疗服务权益，给我留言吧！"
        // serviceOnDiff is 3*60*60*1000 = 10,800,000 ms (3 h) and serviceOffDiff is 30*60*1000 =
        // 1,800,000 ms (30 min): the minimum time since the last on-duty or off-duty tip before
        // the same tip is inserted again.
        const val serviceOnDiff = 3*60*60*1000
        const val serviceOffDiff = 30*60*1000
        const val UpdateConversation = "UpdateConversation"
        const val SendSummaryMsg = "SendSummaryMsg"
        const val UpdateConversationFriend = "UpdateConversationFriend"
    }

    private val sharpfmtText by lazy { "<br/>①本次询服务包括文字的所有消息。<br/>\n②本次咨询服务结束后，会话内容仍保留在IM中，可正常查阅，但无法再发消息或接入客户，可正常删除IM消息。<br/>\n③咨询服务有效期30天，过期则服务不可用。" }
    private var customerName: String? = null
    private var t2: Long = 0
    private var customerAvatar: String? = ""
    private var nickname: String? = null

    private var customerState = 0
    private var canStopChat = false
    private var hasChat = false
    private var customerCardType = false

    /**
     * Copies Intent extras into fields and ChatVM, chooses project or plain configuration from
     * term_id, then wires the input panel, send button, pull-to-refresh, message list and title
     * bar, and finally the plain-chat quota or end-button setup.
     */
    override fun initView() {
        super.initView()

        // Neither the back key nor an outside touch dismisses this dialog, so it closes only when
        // the uploading LiveData turns false.
        loadingPopupView = XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asLoading("正在上传")
        // Cached login user read under key user from sp("user_group"); the !! means this screen
        // throws if it is opened before a user has been cached.
        val user = sp("user_group").getObject<com.garvefen.common.bean.User>("user")!!
        globalUser = User(
            user.customer_name,
            user.doctor_name,
            user.gender,
            user.head_portrait,
            user.doctor_id,
            user.customer_id,
            user.groupImId,
            user.fdtId,
            user.is_customer_service_doctor
        )

        chatVM = getVM(ChatVM::class.java)
        imServiceModel = getVM(ImServiceViewModel::class.java)
        fdtVM = getVM(FdtVM::class.java)

        // Missing String extras fall back to an empty string, so groupId, customerId and groupName
        // are never null but may be empty.
        chatVM.groupId = intent.getStringExtra("group_id") ?: ""
        isService = intent.getBooleanExtra("is_service", false)
        isPrivate = intent.getBooleanExtra("is_private", false)
        customer_name = intent.getStringExtra("customer_name") ?: ""
        // term_id defaults to 0; only a value above 0 selects project mode below.
        termId = intent.getLongExtra("term_id", 0L)

        chatVM.apply {
            isService = this@ChatActivity.isService
            customerId = intent.getStringExtra("member_id") ?: ""
            isPrivate = this@ChatActivity.isPrivate
            groupName = intent.getStringExtra("group_name") ?: ""
        }

        // Default panel height until the soft-input callback in onWindowFocusChanged reports the
        // real keyboard height.
        menuHeight = AdaptScreenUtils.pt2Px(280f)
        progressPopup = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()
        // Doctors get the end-service button setup plus the term detail; members load project
        // info, which also draws the doctor strip, the project card and the quota config.
        if (termId > 0) {
            isProject = true
            chatVM.isProject = true
            chatVM.termId = termId
            projectVM = getVM(ProjectVM::class.java)
            if (AppVm.isDoctor()) {
                configProjectDoctorPowerV2()
                // the term detail (order, member, team) the plan, check-in and member entries pass on
                configProjectDoctorPower()
            } else {
                configProjectMemberPowerV2()
            }
        } else {
            isProject = false
            chatVM.isProject = false
        }
        // Plain, service and private doctor chats get a title hint that opens the member's health
        // record; everyone else hides it, and only plain chats (no service, private or project
        // flag) load the fdt team, passing the member id only when a doctor is viewing.
        if (AppVm.isDoctor() && !chatVM.isProject) {
            tvHint.visible()
            tvHint.text = "会员档案"
            tvHint.click {
                navigate<MemberHealthActivity>(
                    "member_id" to chatVM.customerId,
                    "group_id" to chatVM.groupId,
                    "is_show_send_msg_btn" to false,
                    "is_service" to isService
                )
            }
        } else {
            tvHint.gone()
            if (!isService && !isPrivate && !isProject) {
                fdtVM.getFdt(isService, if (AppVm.isDoctor()) chatVM.customerId else null)
            }
        }
        // Builds the panel and its buttons before the text watcher and send button are wired.
        processKeyboard()
        etChat.addTextChangedListener(ChatTextWatcher())

        tvSend.gone()
        // Sends the field's raw text through chatVM.sendMsg, then clears the field; the watcher
        // hides tvSend again once the text is empty.
        tvSend.click {
            chatVM.sendMsg(etChat.text.toString())
            etChat.setText("")
        }
        // Pull-down runs chatVM.refresh; bottom load-more is off. Every touch on the container
        // hides the keyboard, and returning false lets the touch carry on scrolling.
        smartRefresh.apply {
            setEnableLoadMore(false)
            setEnableOverScrollDrag(true)
            setOnRefreshListener {
                chatVM.refresh()
            }
            setOnTouchListener { _, _ ->
                QMUIKeyboardHelper.hideKeyboard(etChat)
                false
            }
        }
        recyclerView.run {
            // No item animator, so the full notifyDataSetChanged refreshes used across this class
            // run without change animations.
            itemAnimator = null
        }
        chatAdapter = ChatAdapter(
            chatVM.listData.value!!, globalUser!!
        ).apply {
            isService(this@ChatActivity.isService)
            isPrivate(this@ChatActivity.isPrivate)
            isProject(this@ChatActivity.chatVM.isProject)
            termId = this@ChatActivity.termId
            // Plan, notice and check-in cards on either bubble side share handlers. Doctors
            // publish a plan or see member check-ins keyed by orderId; members open their plan or
            // their own check-in history keyed by termId.
            setMyOnClickListener {
                when (it.id) {
                    R.id.tv_right_plan_desc, R.id.tv_left_plan_desc -> {
                        if (AppVm.isDoctor()) {
                            // The result comes back under code_publish_plan (10002).
                            startActForResult<ClassPublishPlanActivity>(
                                code_publish_plan,
                                "termId" to this@ChatActivity.termId,
                                "orderId" to this@ChatActivity.orderId,
                                "customerId" to this@ChatActivity.customerId
                            )
                        } else {
                            it.context.navigate<ClassPlanActivity>("term_id" to this@ChatActivity.termId)
                        }
                    }
                    R.id.ll_right_notice, R.id.ll_left_notice -> {
                        navigate<ClassNoticeActivity>(
                            "title" to "项目公告",
                            "termId" to this@ChatActivity.termId
                        )
                    }
                    R.id.tv_right_signin_content, R.id.tv_left_signin_content -> {
                        if (AppVm.isDoctor()) {
                            navigate<ClassSignInHistoryActivity>(
                                "title" to "会员打卡", "id" to this@ChatActivity.orderId
                            )
                        } else {
                            navigate<ClassSignInHistoryActivity>(
                                "title" to "我的打卡记录", "id" to this@ChatActivity.termId
                            )
                        }
                    }
                }
            }
            // NewCall handles the start-consultation button and the service-upgrade link inside
            // message cards.
            setNewOnClickListener(NewCall())
        }
        recyclerView.vertical().adapter = chatAdapter


        // Records dragging so a list update does not pull the view to the bottom while the user is
        // scrolling.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                isUserScrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING
            }
        })

        // 列表滑动时收起键盘
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                QMUIKeyboardHelper.hideKeyboard(etChat)
                return super.onScroll(e1, e2, distanceX, distanceY)
            }
        })
        // Hands every touch to the gesture detector but never intercepts, so item clicks and
        // scrolling behave as usual while a scroll gesture still hides the keyboard.
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(e)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })



        // Title and menu depend on the mode flags, which are settled by this point.
        setTitle()
        // Only plain chats use the customer-service quota (members) or the consult end button
        // (doctors); service, private and project chats skip both.
        if (!isService && !isPrivate && !isProject) {
            if (AppVm.isDoctor()) {
                configDoctorPower()
            } else {
                configMemberPower()
            }
        }
    }

    // 会员端项目群：获取项目信息并配置权益
    private fun configProjectMemberPowerV2() {
        // On success the project's id replaces termId, the doctor strip and project card are
        // drawn, and the quota config is applied; loading and error results are ignored.
        fdtVM.projectInfoLiveData.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    val data = it.data
                    if (data != null) {
                        termId = data.project.projectId.toLong()
                        initConfigDoctorView(doctorListEntry = data.project)
                        initConfigEquity(data)
                    }
                }

                else -> {}
            }
        }
        // Project info is looked up by group id, not by term id.
        fdtVM.getProjectInfo(chatVM.groupId)
        // After a successful project chat start, processLiveData is set to 3 at once and posted as
        // 1 after 1100 ms inside the coroutine passed to chatVM.start.
        imServiceModel.projectChatStartLiveData.observe(this) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    resource.data?.let { session ->
                        session.run {
                            chatVM.processLiveData.value = 3
                            chatVM.start {
                                delay(1100)
                                chatVM.processLiveData.postValue(1)
                            }
                        }
                    }
                }

                Status.ERROR -> {
                    resource.exception?.showError()
                }
                else -> {}
            }
        }

    }

    /**
     * 项目服务结束的一些配置
     */
    private fun configProjectDoctorPowerV2() {
        // When the end call succeeds with true, an endService card carrying unusedTimes is sent
        // and the state is fetched again to decide whether the button stays; false or null data
        // does nothing. Error code -14 hides the button.
        imServiceModel.endProjectConsultLiveData.observe(this, Observer { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    val state = resource.data ?: return@Observer
                    if (state) {
                        chatVM.sendTextMsg(chatVM.groupId, "本次咨询服务完结",
                                card_last_times = "$unusedTimes", sub_type = "endService", sub_title = "完结本次服务", sub_desc = "本次咨询服务完结")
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
        // The button shows only when customerCardType is true and a chat can be stopped or is
        // open. E.g. canStopChat=false, hasChat=true, customerCardType=true shows it;
        // customerCardType=false hides it whatever the other two are. A null state hides it too.
        imServiceModel.projectConsultStateLiveData.observe(this, Observer { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    val consultState = resource.data
                    if (consultState == null) {
                        tv_end_service.gone()
                    } else {
                        unusedTimes = consultState.unusedTimes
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
        // The initial state request; the end flow and the BeginService or EndService events
        // request it again.
        imServiceModel.getProjectConsultState(chatVM.groupId)
    }

    /**
     * 从接口获取配置项
     */
    private fun initConfigEquity(data: ImProjectInfoBean) {
        // Set before the branch so that bindConsultView, called in both branches, can add cards if
        // the list has already arrived.
        configFromNetInit = true
        val doctorChatType = data.project.doctorChatType
        // doctorChatType 1 builds the bean with true and doctorChatTimes converted to Int; any
        // other type passes false and 0.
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

    /**
     * Member-side term setup keyed by team: copies the term, order and team ids from the team
     * record, sets the title and adapter term id, then wires the notice, materials and plan
     * entries on top and the upload and check-in entries below. Check-in is opened for a result so
     * onActivityResult can post the check-in message.
     */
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

    /**
     * Loads the term's chat detail by group and term, then overwrites the ids, title and adapter
     * display options. The top entries are relabelled for doctors as member materials, member
     * check-ins (keyed by orderId) and member record, and the bottom entry publishes a plan for a
     * result.
     */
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
            chatAdapter.setShowType(it?.showType)
            chatAdapter.setRemarksDesc(it.remarks)
            // Full refresh so rows already bound pick up the new term id, member id, show type and
            // remarks.
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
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

    /**
     * Member plain chat: the service-times result decides the input bar and cards. With a time
     * card, an open chat shows the bar, otherwise it stays hidden until a start succeeds. Without
     * a time card, start buttons and content cards are deleted and the bar is always shown. An
     * error hides the bar but still marks the config as loaded.
     */
    private fun configMemberPower(){
        imServiceModel.customerServiceTimesData.observe(this, Observer {
            when(it.status){
                Status.SUCCESS ->{
                    configFromNetInit = true
                    chatTimeBean = it.data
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
                            chatVM.listData.value!!.forEach { msg ->
                                when {
                                    // Matches on substrings of extra, so any extra containing
                                    // card_start_btn or card_content is removed; messages without
                                    // a message_id are skipped.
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
                    if (chatTimeBean?.times!! > 0){
                        chatVM.sendPersistedMsg(chatVM.groupId, "当前您还剩余${chatTimeBean?.times!! - 1}次咨询,现已开启本次咨询",
                            "text", "card_content", "","",false)
                        chatVM.sendTextMsg(chatVM.groupId,"用户开始了一次新的咨询","text",null,0,false, null, null,null,"beginService","开启本次咨询","用户开始了一次新的咨询" )
                    }
                    findViewById<RecyclerView>(R.id.recyclerView).postDelayed(ScrollToLatest(this), 300)
                }
                Status.ERROR ->{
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

    /**
     * Doctor plain chat: the same end-button flow as project mode, routed through the non-project
     * endConsult and getConsultState calls and their result handlers below.
     */
    private fun configDoctorPower(){
        imServiceModel.endConsultLiveData.observe(this) {
            onConsultEndResult(it)
        }
        imServiceModel.consultStateLiveData.observe(this) {
            onConsultStateResult(it)
        }
        imServiceModel.getConsultState(chatVM.groupId)
    }

    /**
     * Lets other code set or read which start-button message the start observer deletes.
     */
    fun setMessageId(messageId: Int) {
        this.messageId = messageId
    }

    fun getMessageId(): Int {
        return messageId
    }

    /**
     * The untyped data is cast to Boolean?; only true sends the endService card with unusedTimes
     * and reloads the state, while false or null does nothing. Error -14 hides the end button;
     * other statuses are ignored.
     */
    private fun onConsultEndResult(res: Resource<*>) {
        when (res.status) {
            Status.SUCCESS -> {
                (res.data as Boolean?)?.let {
                    if (it) {
                        chatVM.sendTextMsg(
                            chatVM.groupId,
                            "本次咨询服务完结",
                            sub_desc="本次咨询服务完结",
                            card_last_times = unusedTimes.toString(),
                            sub_type = "endService",
                            sub_title= "完结本次服务",
                        )
                        imServiceModel.getConsultState(chatVM.groupId)
                    }
                }
            }
            Status.ERROR -> {
                if (res.errorCode == -14) {
                    findViewById<ShapeTextView>(R.id.tv_end_service).gone()
                }
            }
            else -> {

            }
        }
    }

    /**
     * A null state payload hides the button and returns at once; only SUCCESS is handled, and
     * unusedTimes is stored before the visibility check.
     */
    private fun onConsultStateResult(res: Resource<*>) {
        when (res.status) {
            Status.SUCCESS -> {
                val data = res.data as ConsultStateBean? ?: run {
                    findViewById<ShapeTextView>(R.id.tv_end_service).gone()
                    return
                }
                unusedTimes = data.unusedTimes
                if ((data.canStopChat || data.hasChat) && data.customerCardType) {
                    findViewById<ShapeTextView>(R.id.tv_end_service).visible()
                    // Each successful state result sets the click handler again. setDoctorViewVar
                    // runs before endConsult.
                    findViewById<ShapeTextView>(R.id.tv_end_service).click {
                        showWarningDialog("完结咨询", "确定完结本次服务",
                            viewBlock = {
                                //进行完结操作
                                setDoctorViewVar()
                                imServiceModel.endConsult(chatVM.groupId)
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

    // 完结前先收起按钮，结果回来后由 getConsultState 重新决定是否显示
    private fun setDoctorViewVar() {
        findViewById<ShapeTextView>(R.id.tv_end_service).gone()
    }

    /**
     * Wraps MDialog.tip: only onOk runs viewBlock, while cancel and left do nothing. Cancel and
     * confirm labels default to the two strings shown.
     */
    internal fun showWarningDialog(
        title: String,
        content: String,
        cancelText: String = "取消",
        confirmText: String = "确定",
        viewBlock: () -> Unit
    ) {
        MDialog.tip(this, title, content, cancelText, confirmText, object : MDialog.MDialogCallBack {
            override fun onOk() {
                viewBlock()
            }

            override fun onCancel() {
            }

            override fun onLeft() {
            }
        })
    }

    /**
     * Member-side service chats only, once per instance. On-duty hours are 09:00 to 21:00 today by
     * device time; before 09:00 or after 21:00 counts as off duty. If the last message already
     * carries the matching tip, only the current time is stored; otherwise the tip is inserted
     * when the list is empty or the stored time is older than the gap. E.g. off duty, last stored
     * 40 min ago: 2,400,000 > 1,800,000, so a new off-duty tip goes in.
     */
    private fun isShowEndServiceInfo() {
        if (isService) {
            if (isAddServiceTip && !AppVm.isDoctor()) {
                isAddServiceTip = false
                val now = TimeUtils.getNowDate()
                // Both bounds keep today's date and the current seconds; only the hour and minute
                // are replaced.
                val c9 = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 9)
                    set(Calendar.MINUTE, 0)
                }
                val c21 = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 21)
                    set(Calendar.MINUTE, 0)
                }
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
                            sp("chat_sp_group").putLong(
                                "service_off_time",
                                TimeUtils.getNowMills()
                            )
                        } else if (TimeUtils.getNowMills() - sp("chat_sp_group").getLong(
                                "service_off_time",
                                0
                            ) > serviceOffDiff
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
                            ) > serviceOnDiff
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

    /**
     * Waits for both flags; callers are the quota results and the first member-side list update,
     * so whichever arrives second does the work. With an open chat, a welcome card is sent unless
     * some extra already contains card_content. Without one, every start button except a
     * last-position one is deleted, and if the last message is not a start button the welcome card
     * and a new start button are sent. E.g. [start, text, start]: the first is deleted, the last
     * kept, nothing sent.
     */
    private fun bindConsultView() {
        //当配置和消息历史及初始化完成时需要判断
        if (listMessageInit && configFromNetInit) {
            if (isHasChat) {
                var empty = true
                if (!chatVM.listData.value.isNullOrEmpty()) {
                    val listData = chatVM.listData.value!!
                    for (it in listData) {
                        if (it.extra?.contains("card_content") == true) {
                            empty = false
                        }
                    }
                }
                if (empty) {
                    chatVM.sendPersistedMsg(
                        chatVM.groupId,
                        "亲爱的会员您好，欢迎您进入在线咨询服务，请开始您的使用。", sub_type = "card_content"
                    )
                }
            } else {
                var empty = true
                if (!chatVM.listData.value.isNullOrEmpty()) {
                    val listData = chatVM.listData.value!!
                    for ((index, it) in listData.withIndex()) {
                        // 只保留位于最后一条的开启按钮，其余删除
                        if (it.extra?.contains("card_start_btn") == true) {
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
                        sub_type = "card_content"
                    )
                    chatVM.sendPersistedMsg(
                        chatVM.groupId,
                        "开启本次咨询",
                        sub_type = "card_start_btn"
                    )
                }
            }
        }
    }

    /**
     * Puts the icon at the start of the text at its intrinsic size and clears the other three
     * compound drawables.
     */
    fun setDrawable(tv: TextView, imgId: Int) {
        tv.setCompoundDrawablesWithIntrinsicBounds(drawable(imgId), null, null, null)
    }

    /**
     * Attaches the fdt, list, contact, player and upload observers and the event-bus handlers, and
     * starts chatVM.initChatData with globalUser, which initView must already have set.
     */
    override fun initData() {
        imServiceModel = getVM()

        fdtVM.fdtData.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    initConfigDoctorView(it.data)
                }
                else -> {

                }
            }
        }
        // Each list update ends the refresh (marking no more data when hasMore is false), redraws
        // all rows and, unless the user is dragging or history is loading, scrolls to the last
        // item after 100 ms. Members also run bindConsultView once, on the first update.
        chatVM.listData.observe(this) {
            if (chatVM.hasMore) {
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh()
            } else {
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefreshWithNoMoreData()
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            if (!isUserScrolling && !chatVM.isLoadHistory) {
                chatVM.isLoadHistory = false
                findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
                    findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(chatVM.listData.value!!.size - 1)
                }, 100)
            }
            isTwoOK = true
            //当有用户进入，且更新了最新列表时，先判断上次在这个界面的信息
            isShowEndServiceInfo()
            if (!listMessageInit && !AppVm.isDoctor()) {
                listMessageInit = true
                bindConsultView()
            }
        }
        chatVM.initChatData(this, globalUser!!)

        memberVM = getVM()
        // After a successful unblock, the friend list is reloaded and BlockMsg is posted with the
        // member id; this screen's own BlockMsg handler then fetches the contact again.
        memberVM.unblockData.state.observe(this) {
            if (it == StateLiveData.State.Success) {
                //发送广播让界面及时刷新拉黑状态
                FriendListVM.getAllMembers()
                LiveEventBus.get<Any>("BlockMsg").post(chatVM.customerId)
            }
        }
        // In private chats a contractStatus other than 1 brings up an add-friend prompt whose
        // confirm calls addContract.
        memberVM.getData.observe(this) {
            onUserInfoLoaded(this, it)
            if (isPrivate) {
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
        // Every player state change redraws all rows so voice bubbles update; tvVoiceTime is shown
        // while playing and hidden when idle, and other states leave it as it is.
        PlayerVM.state.observe(this) {
            onPlayStateChanged(this, it)
            when (it) {
                PlayState.Playing -> {
                    findViewById<View>(R.id.tvVoiceTime).visible()
                }
                PlayState.Idle -> {
                    findViewById<View>(R.id.tvVoiceTime).gone()
                }
            }
        }
        // While uploading the add button is disabled; on every change btnSend is made visible and
        // imgUpload hidden.
        chatVM.getUploadingData().observe(this) {
            onLoadingChanged(this, it)
            findViewById<View>(R.id.btnSend).visibility = View.VISIBLE
            findViewById<View>(R.id.imgUpload).gone()
            findViewById<View>(R.id.imgAdd).isEnabled = !it
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onUserInfoLoaded(act: ChatActivity, it: com.garvefen.common.bean.User?) {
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

        // Stored for the BlockMsgSend handler, which picks its dialog from this value.
        if (it?.block_msg != null) {
            act.chatVM.blockMsg = it.block_msg!!
        }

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
        act.chatAdapter.setRemarksDesc(it.remarks ?: "")
        act.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * Holder for mDialog's builder block; fields left unset stay empty strings and confirm
     * defaults to a no-op.
     */
    private class DialogOptions {
        var title = ""
        var content = ""
        var cancelText = ""
        var confirmText = ""
        var onConfirm: () -> Unit = {}
        fun confirm(block: () -> Unit) {
            onConfirm = block
        }
    }

    /**
     * Applies the block to fresh options and shows them through showWarningDialog, so only the
     * confirm button runs onConfirm.
     */
    private fun mDialog(block: DialogOptions.() -> Unit) {
        val options = DialogOptions().apply(block)
        showWarningDialog(options.title, options.content, options.cancelText, options.confirmText, options.onConfirm)
    }

    // 加为好友，成功后重新获取联系人信息
    private fun addContract() {
        // Posts friend_id as JSON and awaits the response before fetching contact info again, so
        // the refresh runs after the add call returns; the response body is not inspected.
        lifecycleScope.launch {
            "contract/add".http().postJson<HttpResult<String>>(
                Gson().toJson(mapOf("friend_id" to chatVM.customerId))
            ).await()
            memberVM.getContractGet(chatVM.customerId)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onPlayStateChanged(act: ChatActivity, it: PlayState) {
        act.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * true shows the upload dialog and false dismisses it.
     */
    private fun onLoadingChanged(act: ChatActivity, it: Boolean) {
        if (it) act.loadingPopupView.show()
        else act.loadingPopupView.dismiss()
    }

    // 服务开始/结束（事件带群 id）时重新获取咨询状态，刷新完结按钮
    private fun onBeginService(act: ChatActivity, it: Any?) = onEndService(act, it)

    /**
     * The event's payload must be a String equal to this chat's group id; any other type casts to
     * null and never matches. Project chats reload project consult state, the rest the plain
     * consult state.
     */
    private fun onEndService(act: ChatActivity, it: Any?) {
        if (TextUtils.equals(act.chatVM.groupId, it as? String)) {
            if (act.isProject) act.imServiceModel.getProjectConsultState(act.chatVM.groupId)
            else act.imServiceModel.getConsultState(act.chatVM.groupId)
        }
    }

    /**
     * Given a project entry, shows the project card with cover, title, buy time and either the
     * remaining count (doctorChatType 1) or a validity line, both built from doctorChatTimes;
     * otherwise hides the card and uses the fdt list. Doctors are copied into doctorListData only
     * while it is empty.
     */
    @SuppressLint("SetTextI18n")
    private fun initConfigDoctorView(
        doctorListOri: List<Doctor>? = null,
        doctorListEntry: ImProjectInfoBean.Project? = null
    ) {
        // The doctor list is bound only when it was filled during this call
        var listAlreadyFilled = true
        findViewById<RelativeLayout>(R.id.doctorBody).visible()
        if (doctorListEntry != null) {
            //作为项目医生
            if (doctorListData.size == 0) {
                doctorListEntry.doctorList.forEach { doctorListData.add(it) }
                listAlreadyFilled = false
            }
            // Project mode adds 44dp of bottom padding to the doctor strip; the plain branch
            // resets it to 0.
            findViewById<RecyclerView>(R.id.rvDoctors).setPadding(0, 0, 0, SizeUtils.dp2px(44F))
            findViewById<QMUIRelativeLayout>(R.id.rlProject).visible()
            findViewById<QMUIRadiusImageView2>(R.id.imProThumb)
                .load(doctorListEntry.smallCoverImage)
            findViewById<TextView>(R.id.tvProTitle).text = doctorListEntry.title
            findViewById<TextView>(R.id.tvProBuyTime).text =
                "购买时间：" + TimeUtils.millis2String(doctorListEntry.buyTime)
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
                listAlreadyFilled = false
            }
        }

        if (!listAlreadyFilled) {
            // Binds names in a horizontal list; tapping an item opens the doctor detail by that
            // doctor's id.
            findViewById<RecyclerView>(R.id.rvDoctors)
                .horizontal()
                .bindData(doctorListData, R.layout.adapter_chat_doctors) { holder, doctor, _ ->
                    holder.setText(R.id.tvName, doctor.doctorName)
                }
                .itemClick<Doctor> { datas, _, position ->
                    goto<DoctorDetailActivity>("doctorId" to datas[position].doctorId)
                }
        }
    }

    /**
     * Event-bus handlers for this screen; each casts its payload without a check, so senders must
     * post a Map for SendSummaryMsg and a String for the text and id events.
     */
    private fun initConfigEventListener() {
        // Title and content from the map are joined with a newline and sent as the summary type,
        // then the input field is cleared.
        LiveEventBus.get<Any>("SendSummaryMsg").observe(this) {
            val it = it as Map<String, String>
            chatVM.sendMsg("${it["title"]}\n${it["content"]}", "summary")
            findViewById<EditText>(R.id.etChat).setText("")
        }

        // Emoji and common-word events append text at the end of the field and switch from voice
        // mode back to the text field.
        LiveEventBus.get<Any>("ActionClickEmoji").observe(this) {
            findViewById<EditText>(R.id.etChat).append(it as String)
            findViewById<ShapeTextView>(R.id.tvVoice).gone()
            findViewById<EditText>(R.id.etChat).visible()
        }

        LiveEventBus.get<Any>("ActionSendCommonWord").observe(this) {
            findViewById<EditText>(R.id.etChat).append(it as String)
            findViewById<ShapeTextView>(R.id.tvVoice).gone()
            findViewById<EditText>(R.id.etChat).visible()
        }

        // Only the chat whose String member id equals the payload clears its messages.
        LiveEventBus.get<Any>("ClearMsg").observe(this) {
            if (TextUtils.equals(chatVM.customerId, it as String)) {
                chatVM.clearAllMessage()
            }
        }

        // Project chats compare the payload with the numeric customerId from the term detail and
        // reload that detail; others compare it with chatVM.customerId and reload the contact.
        LiveEventBus.get<Any>("SetRemarksInfo").observe(this) {
            if (chatVM.isProject) {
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

        LiveEventBus.get<Any>("BlockMsg").observe(this) {
            if (TextUtils.equals(chatVM.customerId, it as String)) {
                memberVM.getContractGet(chatVM.customerId)
            }
        }

        // Picks the dialog from chatVM.blockMsg: 1 or 3 offers to turn off this user's mute, 2
        // reports that the other side has muted them. showBlockDialog's confirm calls
        // getContractUnBlock.
        LiveEventBus.get<Any>("BlockMsgSend").observe(this) {
            if (TextUtils.equals(chatVM.customerId, it as String)) {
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

        LiveEventBus.get<Any>("BeginService").observe(this) { onBeginService(this, it) }
        LiveEventBus.get<Any>("EndService").observe(this) { onEndService(this, it) }
    }

    /**
     * Mode precedence is service, then project, then private, then plain, so a chat flagged both
     * service and project is laid out as service. In every mode doctors get an empty title and the
     * white more icon before the mode's menu is bound.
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

    /**
     * Member plain chat: coloured title bar and status bar, a back icon, a person icon and a more
     * menu. showPrivate is a local that stays true, so the person icon calls getGroupHidden with
     * its default argument.
     */
    private fun bindMemberDayChat() {
        titleBar().setup(title = "日常咨询服务")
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

        titleBar().setupRightImage(
            R.drawable.icon_white_more,
            SizeUtils.dp2px(10f)
        )
        titleBar().setupRightImage2(
            R.drawable.icon_person_x,
            SizeUtils.dp2px(10f)
        )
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
                // The attach list anchors to the tapped icon; position 0 opens the summary history
                // for this group, position 1 asks before clearing.
                XPopup.Builder(this)
                    .isDarkTheme(true)
                    .atView(it)
                    .asAttachList(
                        arrayOf("日常咨询小结", "清空聊天记录"),
                        intArrayOf(R.mipmap.ic_enter_zixun, R.mipmap.ic_clear_msg)
                    ) { position, _ ->
                        when (position) {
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

    /**
     * Member project menu with team management, usage notes and clearing; the team id comes from
     * the latest projectTeamData value and the usage title and text are read from sp() with
     * empty-string defaults.
     */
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

    /**
     * The person icon toggles a local flag captured by the click lambda: the first tap marks the
     * icon selected, shows a toast and opens PrivateChatActivity with the group, service id,
     * numeric customerId and group name; the next tap only resets the icon and the flag.
     */
    private fun bindMemberProjectV2() {

        //各种类型聊天的标题栏配色
        titleBar().setup(title = chatVM.groupName)
        titleBar().setBottomLine(0)
        findViewById<View>(R.id.titleDivider).gone()

        //是否显示私聊按钮
        var showPrivate:Boolean= false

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
                    val BtnText = titleBar().rightImageView2()
                    BtnText.background = this.drawable(R.drawable.icon_private_selected)
                    toast("私聊开启，仅自己可见！")
                    startActivity<PrivateChatActivity>(
                        "group_id" to chatVM.groupId,
                        "service_id" to service_id,
                        "friend_id" to customerId,
                        "groupName" to chatVM.groupName
                    )
                    showPrivate = true
                }else{
                    val BtnText = titleBar().rightImageView2()
                    BtnText.background = this.drawable(R.drawable.icon_private_default)
                    toast("私聊关闭！")
                    showPrivate = false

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
                            R.mipmap.ic_clear_msg
                        )
                    ) { position, _ ->
                        when (position) {
                            0 -> {

                                showClearMsgDialog()
                            }
                        }

                    }
                    .show()
            }
    }

    /**
     * Member service chat: a call icon that dials the configured service number with a permission
     * check, the title, and a menu with clear history only.
     */
    private fun bindMemberService() {
        titleBar().setupRightImage2(
            R.mipmap.icon_call_service_black,
            SizeUtils.dp2px(10f)
        )
        titleBar().rightImageView2()
            .click() {
                // This does nothing unless AppVm.config is loaded with a service_tel.
                AppVm.config.value?.service_tel?.let { tel ->
                    Util.callWithPermission(this, tel)
                }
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

    /**
     * Title is the passed customer_name; the right icon opens the contact's info page with its
     * send button hidden.
     */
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

    /**
     * Given to animateHeight so the list jumps to the newest message once the panel animation
     * ends.
     */
    inner class ScrollToEndListener : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            findViewById<RecyclerView>(R.id.recyclerView).scrollToEnd()
        }
    }

    /**
     * Doctor menu for private and plain chats: the health-advisor team screen or clear history.
     */
    private fun bindDoctorOtherType() {
        titleBar().rightImageView().click {

            XPopup.Builder(this)
                    .isDarkTheme(true)
                    .atView(it)
                    .asAttachList(
                            arrayOf("健康顾问团队", "清空聊天记录"),
                            intArrayOf(R.mipmap.ic_enter_fdt, R.mipmap.ic_clear_msg)
                    ) { position, text ->
                        when (position) {
                            0 -> {
                                // The team screen gets the chat's groupId, its member as "customerId"
                                // and the isService flag under "is_service".
                                FragContainerActivity.start("健康顾问团队", FdtFragment::class.java.name, Bundle().apply {
                                    putString("groupId", chatVM.groupId)
                                    putString("customerId", chatVM.customerId)
                                    putBoolean("is_service", isService)
                                })
                            }
                            1 -> {
                                showClearMsgDialog()
                            }
                        }
                    }.show()
        }
    }

    /**
     * Doctor project menu: clear history only.
     */
    private fun bindDoctorTitleProject() {
        titleBar().rightImageView().click {

            XPopup.Builder(this)
                    .isDarkTheme(true)
                    .atView(it)
                    .asAttachList(
                            arrayOf("清空聊天记录"),
                            intArrayOf(R.mipmap.ic_clear_msg)
                    ) { position, text ->
                        when (position) {
                            0 -> {
                                showClearMsgDialog()
                            }
                        }
                    }.show()
        }
    }

    /**
     * Doctor service menu: clear history only.
     */
    private fun bindDoctorTitleService() {
        titleBar().rightImageView().click {

            XPopup.Builder(this)
                    .isDarkTheme(true)
                    .atView(it)
                    .asAttachList(
                            arrayOf("清空聊天记录"),
                            intArrayOf(R.mipmap.ic_clear_msg)
                    ) { position, text ->
                        when (position) {
                            0 -> {
                                showClearMsgDialog()
                            }
                        }
                    }.show()
        }
    }

    /**
     * Confirm calls getContractUnBlock for this member; success is handled by the unblockData
     * observer in initData, which triggers the contact reload.
     */
    private fun showBlockDialog(title: String, msg: String, leftTxt: String, rightTxt: String) {

        MDialog.tip(this, title, msg, leftTxt, rightTxt, object : MDialog.MDialogCallBack {
            override fun onOk() {
                memberVM.getContractUnBlock(chatVM.customerId)
            }

            override fun onCancel() {
            }

            override fun onLeft() {
            }
        })
    }

    /**
     * Messages are cleared only after the user confirms.
     */
    private fun showClearMsgDialog() {
        XPopup.Builder(this)
                .asConfirm("提示", "您确定要清空聊天记录吗？") {
                    chatVM.clearAllMessage()
                }
                .show()
    }

    /**
     * Clears the unread count each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        chatVM.clearUnreadMsg()
    }

    /**
     * Starts with the image/camera panel placed in flMenu, which stays collapsed until opened. The
     * add and emoji buttons share one pattern: choosing a different panel type replaces the
     * fragment and opens the area if it is collapsed; choosing the same type again toggles between
     * keyboard and panel.
     */
    private fun processKeyboard() {

        menuFragment = ImageCameraFragment().apply {
            arguments = Bundle().apply {
                putBoolean("is_service", isService)
            }
        }
        replace(R.id.flMenu, menuFragment)

        //添加按钮
        findViewById<ImageView>(R.id.ivAdd).click {

            findViewById<ShapeTextView>(R.id.tvVoice).gone()
            findViewById<EditText>(R.id.etChat).visible()

            if (menuFragment !is ImageCameraFragment) {
                menuFragment = ImageCameraFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("is_service", isService)
                    }
                }
                replace(R.id.flMenu, menuFragment)

                // measuredHeight 0 means the area is collapsed; it opens to menuHeight over 200 ms
                // and then scrolls to the end.
                if (findViewById<FrameLayout>(R.id.flMenu).measuredHeight == 0) {
                    findViewById<FrameLayout>(R.id.flMenu).animateHeight(menuHeight, 200, ScrollToEndListener())
                }

                userHide = false
                return@click
            }
            run {
                //如果是菜单面板处于显示状态
                if (findViewById<FrameLayout>(R.id.flMenu).measuredHeight > 0) {
                    //输入框获取焦点
                    if (findViewById<EditText>(R.id.etChat).hasFocus()) {
                        findViewById<EditText>(R.id.etChat).clearFocus()
                        userHide = true
                        KeyboardUtils.hideSoftInput(this@ChatActivity)
                    } else {
                        findViewById<EditText>(R.id.etChat).requestFocus()
                        KeyboardUtils.showSoftInput(this@ChatActivity)
                        userHide = false
                    }
                } else {
                    findViewById<FrameLayout>(R.id.flMenu).animateHeight(menuHeight, 200, ScrollToEndListener())
                    userHide = false
                }
            }
        }

        //表情按钮
        findViewById<ImageView>(R.id.ivEmoji).click {

            findViewById<ShapeTextView>(R.id.tvVoice).gone()
            findViewById<EditText>(R.id.etChat).visible()

            if (menuFragment !is EmojiFragment) {
                // The emoji button shows the keyboard icon while the emoji panel is in front and
                // the emoji icon while the keyboard is up.
                findViewById<ImageView>(R.id.ivEmoji).setImageResource(R.mipmap.icon_keybord)
                menuFragment = EmojiFragment()
                replace(R.id.flMenu, menuFragment)

                if (findViewById<FrameLayout>(R.id.flMenu).measuredHeight == 0) {
                    findViewById<FrameLayout>(R.id.flMenu).animateHeight(menuHeight, 200, ScrollToEndListener())
                }

                userHide = false
                return@click
            }
            run {
                //如果是菜单面板处于显示状态
                if (findViewById<FrameLayout>(R.id.flMenu).measuredHeight > 0) {
                    //输入框获取焦点
                    if (findViewById<EditText>(R.id.etChat).hasFocus()) {
                        findViewById<EditText>(R.id.etChat).clearFocus()
                        userHide = true
                        KeyboardUtils.hideSoftInput(this@ChatActivity)
                        findViewById<ImageView>(R.id.ivEmoji).setImageResource(R.mipmap.icon_keybord)
                    } else {
                        findViewById<EditText>(R.id.etChat).requestFocus()
                        KeyboardUtils.showSoftInput(this@ChatActivity)
                        userHide = false
                        findViewById<ImageView>(R.id.ivEmoji).setImageResource(R.mipmap.ic_emoji)
                    }
                } else {
                    findViewById<FrameLayout>(R.id.flMenu).animateHeight(menuHeight, 200, ScrollToEndListener())
                    userHide = false
                    findViewById<ImageView>(R.id.ivEmoji).setImageResource(R.mipmap.icon_keybord)
                }
            }

        }

        //录音按钮
        findViewById<ImageView>(R.id.btnVoice).click {

            // Toggles between voice and text input; switching to voice hides the keyboard and the
            // field, then asks for microphone and storage permissions, and a denial switches back
            // to the text field.
            if (findViewById<ShapeTextView>(R.id.tvVoice).visibility == View.VISIBLE) {
                findViewById<ShapeTextView>(R.id.tvVoice).gone()
                findViewById<EditText>(R.id.etChat).visible()
                findViewById<ImageView>(R.id.btnVoice).setImageResource(R.mipmap.ic_voice)
            } else {
                findViewById<ImageView>(R.id.btnVoice).setImageResource(R.mipmap.icon_keybord)
                KeyboardUtils.hideSoftInput(this)
                findViewById<ShapeTextView>(R.id.tvVoice).visible()
                findViewById<EditText>(R.id.etChat).gone()


                PermissionUtils.permission("MICROPHONE", "STORAGE")
                        .callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                            }

                            override fun onDenied() {
                                ToastUtils.showLong("没有“麦克风”或“文件写入”权限，该功能无法正常使用")
                                findViewById<ShapeTextView>(R.id.tvVoice).gone()
                                findViewById<EditText>(R.id.etChat).visible()
                            }
                        })
                        .request()
            }
        }

        // One listener instance is made here; its init registers the recorder callback on the
        // shared recorder.
        findViewById<ShapeTextView>(R.id.tvVoice).setOnTouchListener(VoiceTouchListener())
    }

    /**
     * Positive keyboard heights become the new menuHeight and clear userHide; a height of 0 sets
     * userHide.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        KeyboardUtils.registerSoftInputChangedListener(this) { height ->
            if (height > 0) {
                menuHeight = height
                userHide = false
            } else {
                userHide = true
            }
        }
    }

    /**
     * Detaches this screen's recorder listener, stops any recording and resets PlayerVM, since the
     * recorder comes from getInstance and PlayerVM is shared rather than owned by this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        AmrAudioRecorder.getInstance().removeRecordListener()
        AmrAudioRecorder.getInstance().stopRecord()
        PlayerVM.reset()
    }

    /**
     * Only data != null is checked, not resultCode. The check-in message is today's date formatted
     * yyyy-MM-dd followed by the check-in suffix; the plan result sends a fixed plan card.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == code_sign_in && data != null) {
            val s = TimeUtils.date2String(Date(), "yyyy-MM-dd")
            chatVM.sendMsg(s + "打卡", sub_type = "sign_in", sub_title = "", sub_desc = s + "打卡")
        } else if (requestCode == code_publish_plan && data != null) {
            chatVM.sendMsg(
                "您的项目管理团队为您定制了专属计划，请点击查看",
                sub_type = "plan",
                sub_title = "",
                sub_desc = "为您定制了专属计划, 请点击查看"
            )
        }
    }


    /**
     * Quota used up: project chats get a dialog with only a cancel label; others get a buy button
     * that opens SinglePayFragment in FragmentCommonActivity with productId -1.
     */
    fun showTipDialog() {
        if (isProject) {
            MDialog.tip(this, "亲爱的会员您好，您所拥有的在线咨询服务次数已使用完毕。", "取消", "",
                object : MDialog.MDialogCallBack {
                    override fun onOk() {
                    }

                    override fun onCancel() {
                    }

                    override fun onLeft() {
                    }
                })
        } else {
            MDialog.tip(
                this, "亲爱的会员您好，您所拥有的在线咨询服务次数已使用完毕，您可以点击进行服务升级，也可联系您的健康管家协助为您解决。",
                "取消", "购买服务",
                object : MDialog.MDialogCallBack {
                    override fun onOk() {
                        //去服务升级
                        val bundle = Bundle()
                        bundle.putInt("productId", -1)
                        val intent = QMUIFragmentActivity.intentOf(
                            this@ChatActivity,
                            FragmentCommonActivity::class.java,
                            "com.garvefen.healthmgr.homeservice.fragment.SinglePayFragment",
                            bundle
                        )
                        startActivity(intent)
                    }

                    override fun onCancel() {
                    }

                    override fun onLeft() {
                    }
                })
        }
    }


    /**
     * Shows tvSend only when the trimmed text is non-empty; e.g. three spaces keep it hidden.
     */
    inner class ChatTextWatcher : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            if (findViewById<EditText>(R.id.etChat).text.toString().trim().isNotEmpty()) {
                findViewById<ShapeTextView>(R.id.tvSend).visible()
            } else {
                findViewById<ShapeTextView>(R.id.tvSend).gone()

            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }


    /**
     * Records while the button is held: DOWN stops playback, starts recording with 60 passed to
     * startRecord and shows the volume view; UP stops recording and fades the view out. send comes
     * from the release point: event.y must be above minY (-10 px, relative to the button). E.g.
     * releasing at y = -50 cancels, and y = -10 also cancels because the check is strict.
     */
    inner class VoiceTouchListener : View.OnTouchListener {
        val amrRecordInstance = AmrAudioRecorder.getInstance()
        var send = true
        var minY = -10

        init {

            amrRecordInstance.setRecordListener(object : AmrAudioRecorder.Callback {

                // Any result but true resets the volume view. A voice message is sent only when
                // success is true, send is set and the activity is neither destroyed nor
                // finishing; the duration is divided by 1000 and the file comes from the
                // recorder's path.
                override fun onCompletion(success: Boolean?) {
                    if (success != true) onRecordError(null)
                    if (this@ChatActivity.isDestroyed || this@ChatActivity.isFinishing || !send || success != true) {
                        return
                    }
                    chatVM.sendVoiceMessage(amrRecordInstance.duration / 1000, File(amrRecordInstance.path))
                }

                // Ignores volume updates once the activity is destroyed or finishing; otherwise
                // the decibel value is truncated to Int for the view.
                override fun onVoiceDb(db: Double) {
                    if (this@ChatActivity.isDestroyed || this@ChatActivity.isFinishing) {
                        return
                    }
                    findViewById<VoiceView>(R.id.voiceView).showVolumeChange(db.toInt())
                }

                override fun onSecondChange(second: Int) {
                }

                fun onRecordError(errMessage: String?) {
                    findViewById<VoiceView>(R.id.voiceView).showDefault()
                }
            })
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<ShapeTextView>(R.id.tvVoice).setup(solid = Color.DKGRAY)
                    findViewById<ShapeTextView>(R.id.tvVoice).setTextColor(Color.WHITE)
                    findViewById<ShapeTextView>(R.id.tvVoice).text = "松开结束"
                    // Stops audio playback first so a playing message does not overlap the new
                    // recording.
                    if (PlayerVM.state.value == PlayState.Playing) {
                        PlayerVM.stop()
                    }
                    // Skips startRecord if the recorder is already recording.
                    if (!amrRecordInstance.isRecoding) {
                        LogUtils.e("开始音频录制功能---")
                        amrRecordInstance.startRecord(60)
                    }
                    findViewById<VoiceView>(R.id.voiceView).visible()
                    findViewById<VoiceView>(R.id.voiceView).animate().alpha(1F).setDuration(150L)
                        .setListener(null)
                        .start()
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<ShapeTextView>(R.id.tvVoice).setup(solid = Color.parseColor("#ffffff"))
                    findViewById<ShapeTextView>(R.id.tvVoice).setTextColor(Color.parseColor("#242323"))
                    findViewById<ShapeTextView>(R.id.tvVoice).text = "按住说话"
                    send = event.y > minY
                    amrRecordInstance.stopRecord()
                    findViewById<VoiceView>(R.id.voiceView).animate().alpha(0F).setDuration(150L)
                        .setListener(
                            object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    findViewById<VoiceView>(R.id.voiceView).gone()
                                }
                            }
                        )
                        .start()
                }
                // Moving above minY switches the view to its cancel state, moving back below
                // switches it to the default state, matching the send decision on release.
                MotionEvent.ACTION_MOVE -> {
                    if (event.y < minY) {
                        findViewById<VoiceView>(R.id.voiceView).showCancel()
                    } else {
                        findViewById<VoiceView>(R.id.voiceView).showDefault()
                    }
                }
            }
            return true
        }
    }


    /**
     * The start button needs chatTimeBean.startIm to be true; false or a missing bean shows the
     * quota dialog. Project chats start by group id, plain chats through the customer-service
     * start, and the tapped message id is kept for deletion.
     */
    inner class NewCall : ChatAdapter.OnNewClickListener {
        override fun onOpenClick(message_id: Int) {

            //开放IM功能
            //有权限
            if (chatTimeBean?.startIm == true) {
                messageId = message_id
                if (isProject) {
                    imServiceModel.getProjectChatStart(chatVM.groupId)
                } else {
                    imServiceModel.getCustomerServiceChatStart()
                }
            } else {
                showTipDialog()
            }
        }

        /**
         * Opens the same purchase page as the tip dialog's buy button, with productId -1.
         */
        override fun onServiceUpdate() {

            val bundle = Bundle()
            bundle.putInt("productId", -1)
            val intent = QMUIFragmentActivity.intentOf(
                this@ChatActivity,
                FragmentCommonActivity::class.java,
                "com.garvefen.healthmgr.homeservice.fragment.SinglePayFragment",
                bundle
            )

            startActivity(intent)
        }
    }

    // Opens or closes the menu area when the keyboard height changes
    private fun keyboardHeightChanged(activity: ChatActivity, i: Int) {
        // A positive height is stored, flMenu opens to it, and 350 ms later the list scrolls to
        // the end if the field still has focus. A height of 0 collapses the panel only when the
        // field is empty and userHide is false, so typed text or a panel the user chose to keep
        // stays open.
        if (i > 0) {
            activity.menuHeight = i
            activity.findViewById<RecyclerView>(R.id.recyclerView).postDelayed(
                {
                    if (activity.findViewById<EditText>(R.id.etChat).hasFocus()) {
                        activity.findViewById<RecyclerView>(R.id.recyclerView).scrollToEnd()
                    }
                },
                350L
            )
            activity.findViewById<FrameLayout>(R.id.flMenu)
                .animateHeight(
                    activity.menuHeight,
                    200L,
                    activity.ScrollToEndListener()
                )
        } else {
            if (activity.findViewById<EditText>(R.id.etChat).text.isEmpty() && !activity.userHide) {
                activity.findViewById<FrameLayout>(R.id.flMenu).animateHeight(
                    0,
                    200L,
                    activity.ScrollToEndListener()
                )

            }
        }
    }

}
