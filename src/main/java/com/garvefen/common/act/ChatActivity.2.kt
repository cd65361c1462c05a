package com.garvefen.common.act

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
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.course.act.ClassNoticeActivity
import com.garvefen.common.course.act.ClassPlanActivity
import com.garvefen.common.course.act.ClassPublishPlanActivity
import com.garvefen.common.course.act.ClassSignInHistoryActivity
import com.garvefen.common.im.adapter.ChatAdapter
import com.garvefen.common.im.bean.User
import com.garvefen.common.im.vm.ImServiceViewModel
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ChatVM
import com.garvefen.common.vm.FdtVM
import com.garvefen.common.vm.ProjectVM
import com.garvefen.common.R
import kotlinx.android.synthetic.main.chat_act_chat.*
import kotlinx.coroutines.delay

/**
 * IM 聊天页。
 *
 * 承载普通聊天、服务聊天与私聊；传入 `term_id`(项目期) 时进入项目模式。
 */
class ChatActivity : TitleBarActivity() {

    private var globalUser: User? = null
    var isPrivate = false
    var isService = false
    var customer_name = ""
        private set

    val code_publish_plan = 100
    private var menuHeight = 0

    override fun initView() {
        super.initView()

        loadingPopupView = XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asLoading("正在上传")
        // Throws if no user object is stored under "user" in the "user_group" preferences, so this
        // page can only open after that user has been saved.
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

        // Missing extras fall back to "", false or 0L; a missing term_id therefore means a
        // non-project chat.
        chatVM.groupId = intent.getStringExtra("group_id") ?: ""
        isService = intent.getBooleanExtra("is_service", false)
        isPrivate = intent.getBooleanExtra("is_private", false)
        customer_name = intent.getStringExtra("customer_name") ?: ""
        termId = intent.getLongExtra("term_id", 0L)

        chatVM.apply {
            service = this@ChatActivity.isService
            customerId = intent.getStringExtra("member_id") ?: ""
            isPrivate = this@ChatActivity.isPrivate
            groupName = intent.getStringExtra("group_name") ?: ""
        }

        // 280 pt converted to pixels for the current screen adaptation.
        menuHeight = AdaptScreenUtils.pt2Px(280f)
        progressPopup = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()
        // Any termId above 0 switches to project mode; ChatVM's isProject and termId are kept in
        // step with this activity's.
        if (termId > 0) {
            isProject = true
            chatVM.isProject = true
            chatVM.termId = termId
            projectVM = getVM(ProjectVM::class.java)
            if (AppVm.isDoctor()) {
                configProjectDoctorPowerV2()
            } else {
                configProjectMemberPowerV2()
            }
        } else {
            isProject = false
            chatVM.isProject = false
        }
        // The member-profile shortcut appears only for doctors outside project chats; every other
        // case hides it.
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
            // The fdt request runs only for plain chats; doctors pass the member's id, members
            // pass null.
            if (!isService && !isPrivate && !isProject) {
                fdtVM.getFdt(isService, if (AppVm.isDoctor()) chatVM.customerId else null)
            }
        }
        processKeyboard()
        etChat.addTextChangedListener(ChatTextWatcher())

        tvSend.gone()
        tvSend.click {
            chatVM.sendMsg(etChat.text.toString())
            // The input is cleared right after the text is handed to sendMsg.
            etChat.setText("")
        }
        smartRefresh.apply {
            setEnableLoadMore(false)
            setEnableOverScrollDrag(true)
            setOnRefreshListener {
                chatVM.refresh()
            }
            setOnTouchListener { _, _ ->
                QMUIKeyboardHelper.hideKeyboard(etChat)
                // Returning false leaves the touch unconsumed, so pull-to-refresh still works
                // after the keyboard is hidden.
                false
            }
        }
        recyclerView.run {
            // No item animations run on list inserts or changes.
            itemAnimator = null
        }
        chatAdapter = ChatAdapter(
            chatVM.listData.value!!, globalUser!!
        ).apply {
            isService(this@ChatActivity.isService)
            isPrivate(this@ChatActivity.isPrivate)
            isProject(this@ChatActivity.chatVM.isProject)
            termId = this@ChatActivity.termId
            setMyOnClickListener {
                when (it.id) {
                    // Left and right bubbles share one action, so either side opens the same
                    // screen.
                    R.id.tv_right_plan_desc, R.id.tv_left_plan_desc -> {
                        if (AppVm.isDoctor()) {
                            // The result comes back under code_publish_plan (100).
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
            setNewOnClickListener(NewCall())
        }
        recyclerView.vertical().adapter = chatAdapter


        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // True only while a finger is dragging; settling and idle both reset it to false.
                isUserScrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING
            }
        })

        // 列表滑动时收起键盘
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(
                e1: MotionEvent,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                // Any scroll gesture over the list hides the keyboard.
                QMUIKeyboardHelper.hideKeyboard(etChat)
                return super.onScroll(e1, e2, distanceX, distanceY)
            }
        })
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(e)
                // Never intercepts: the detector only watches events, so item clicks and scrolling
                // still receive them.
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })



        setTitle()
        // Plain-chat permissions apply only when no service, private or project mode is set;
        // project permissions were configured earlier in initView.
        if (!isService && !isPrivate && !isProject) {
            if (AppVm.isDoctor()) {
                configDoctorPower()
            } else {
                configMemberPower()
            }
        }
    }

    var isProject = false
    var termId = 0L

    // 会员端项目群：获取项目信息并配置权益
    private fun configProjectMemberPowerV2() {
        fdtVM.projectInfoLiveData.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    val data = it.data
                    if (data != null) {
                        // termId is replaced by the projectId from the server response.
                        termId = data.project.projectId
                        initConfigDoctorView(project = data.project)
                        initConfigEquity(data)
                    }
                }

                else -> {}
            }
        }
        // The observer is registered before the request, so the response is delivered to it.
        fdtVM.getProjectInfo(chatVM.groupId)
        imServiceModel.projectChatStartLiveData.observe(this) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    resource.data?.let { session ->
                        session.run {
                            // processLiveData is set to 3 at once, then 1 is posted after a 1100
                            // ms delay inside chatVM.start.
                            chatVM.processLiveData.value = 3
                            chatVM.start {
                                delay(1100)
                                chatVM.processLiveData.postValue(1)
                            }
                        }
                    }
                }

                Status.ERROR -> {
                    // Only errors are shown; loading and other statuses are ignored.
                    resource.exception?.showError()
                }
                else -> {}
            }
        }

    }

}
