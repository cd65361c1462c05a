/*
 * Runs the doctor home screen. It wires the header, order, upload, article and message entries to
 * their activities, and it fades in a compact top bar as the page scrolls. initData gets the view
 * models, observes their LiveData (greeting, user, banners, unread counts, order counts, project
 * terms) and then starts the first loads. Pull-to-refresh starts the same loads again, and most
 * observers call finishRefresh to end the spinner. Event-bus listeners react to new appointments,
 * system messages and remind changes. Two of them start a Handler loop that sends a group message
 * or a notice to each ID in the GlobalParams lists, one ID at a time, 300 ms apart.
 */
package com.garvefen.healthdoctor.home.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.jeremyliao.liveeventbus.LiveEventBus
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.garvefen.common.App
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getObject
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.bean.ProjectBean
import com.garvefen.common.im.bean.FileInfo
import com.garvefen.common.im.bean.User
import com.garvefen.common.util.AppUtils
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ChatVM
import com.garvefen.common.vm.ProjectVM
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.act.ArticleActivity
import com.garvefen.healthdoctor.act.FdtListActivity
import com.garvefen.healthdoctor.act.TermActivity
import com.garvefen.healthdoctor.act.UploadFileActivity
import com.garvefen.healthdoctor.act.UploadFileConfirm
import com.garvefen.healthdoctor.act.ZXOrderActivity
import com.garvefen.healthdoctor.fragment.ZXOrderFragment
import com.garvefen.healthdoctor.home.ImageAdapter
import com.garvefen.healthdoctor.home.vm.DoctorHomeVM
import com.garvefen.healthdoctor.sysMsg.act.MessageActivity
import com.garvefen.healthdoctor.vm.AppointOrderVM
import com.garvefen.healthdoctor.vm.DoctorVM
import com.garvefen.healthdoctor.vm.MessageVm
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import kotlinx.android.synthetic.main.doctor_home_frament.*

class HomeFragment : NewBaseFragment() {

    // Starts true and is cleared in the first onResume, so that first resume skips loadMessageData
    // and every later resume reloads messages.
    var fragmentFirstCreate = true
    lateinit var appointOrderVM: AppointOrderVM
    lateinit var projectVM: ProjectVM
    private lateinit var messageVm: MessageVm
    // -1 means no doctor id is known yet. The user observer sets it, falling back to -1 when
    // doctor_id is null, and pull-to-refresh skips order counts while it is -1.
    var doctorId = -1L

    override fun getLayoutViewId() = R.layout.doctor_home_frament

    // Holds the last status-bar mode that onScroll applied: 0 after light mode was switched on
    // past the threshold, 1 after it was switched off. BarUtils is called only when the scroll
    // crosses the threshold. Because it starts at 0, the first scroll below the threshold switches
    // light mode off.
    private var titleType = 0

    lateinit var mContext: Context

    override fun initView(rootView: View) {

        mContext = requireContext()

        iv_head_img.click { }

        iv_head_img_top.click { }

        tv_user_name_top.click { }

        tv_service_team.click {
            activity?.startActivity<FdtListActivity>("is_service" to true)
        }

        rl_service_chat.click { }

        tv_my_team.click {
            activity?.startActivity<FdtListActivity>("is_service" to false)
        }

        rl_all_depart_chat.click { }

        //查看待确认的订单
        tvWaitConfirm.click {
            activity?.startActivity<ZXOrderActivity>("state" to ZXOrderFragment.STATE_CODE_WAIT_CONFIRM)
        }
        //查看待执行的订单
        tvWaitExe.click {
            activity?.startActivity<ZXOrderActivity>("state" to ZXOrderFragment.STATE_CODE_WAIT_EXE)
        }
        //查看已完成的订单
        tvOver.click {
            activity?.startActivity<ZXOrderActivity>("state" to ZXOrderFragment.STATE_CODE_COMPLETE)
        }

        // When "is_not_prompt" is true in preferences, the upload page opens directly. Otherwise
        // UploadFileConfirm opens first with the material upload protocol type.
        llUploadPlatform.click {
            if (sp().getBoolean("is_not_prompt", false)) {
                activity?.startActivity<UploadFileActivity>()
            } else {
                activity?.startActivity<UploadFileConfirm>("xy_type" to UploadFileConfirm.MATERIAL_UPLOAD_PROTOCOL)
            }
        }

        llPostArticle.click {
            activity?.startActivity<ArticleActivity>()
        }

        //系统消息
        rl_official_message.click {
            activity?.startActivity<MessageActivity>()
        }

        val statusBarHeight = AppUtils.getStatusBarHeight(App.context)

        // The top padding is the status bar height plus 8dp, so the bar's content sits below the
        // status bar. The bottom padding is 11dp.
        llUserInfoTop.setPadding(
            0, statusBarHeight + DensityUtil.dip2px(App.context, 8f), 0, DensityUtil.dip2px(App.context, 11f)
        )

        // This is the scroll distance in pixels at which the compact top bar becomes fully opaque
        // and the status-bar mode flips.
        val tabBarHeight = DensityUtil.dip2px(App.context, 88f)
        scrollView.setOnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->

            onScroll(tabBarHeight, v, scrollX, scrollY, oldScrollX, oldScrollY)
        }

        //下拉刷新订单
        homeRefresh.setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            // Load-more does nothing; only pull-down refresh starts work.
            override fun onLoadMore(refreshLayout: RefreshLayout) {
            }

            //下拉刷新
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Refresh asks again for banners, project terms and the greeting. It asks for
                // order counts only when the user observer has already set a doctor id.
                doctorHomeVM.getBanners_2()
                projectVM.getProjectDoctorTermAll()
                if (doctorId != -1L) {
                    appointOrderVM.getOrderMsgCnt(doctorId)
                }
                doctorHomeVM.getGreetingsGet()
            }
        })

        // The fixed hours are shown when there is no user or the user has no serviceTime.
        day_zx_time.text =
            "日常咨询回复(${AppVm.user.value?.serviceTime ?: "09:00-21:00"})"

        iv_uploading.click2 { }
    }

    /**
     * 状态栏文字颜色
     */
    private fun onScroll(
        tabBarHeight: Int,
        v: NestedScrollView?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {

        // requireActivity and requireView throw IllegalStateException when the fragment is not
        // attached, so a scroll event at that point is only logged.
        try {

            // percent = scrollY / tabBarHeight, capped at 1. For example, with tabBarHeight 264 px
            // (88dp at 3x density), scrollY 132 gives alpha 0.5, and any scrollY of 264 or more
            // gives 1.0.
            val percent: Float = if (scrollY >= tabBarHeight) {
                if (titleType == 1) {
                    titleType = 0
                    // 切换颜色
                    BarUtils.setStatusBarLightMode(requireActivity(), true)
                }
                1.0f
            } else {
                val p = scrollY * 1.0f / tabBarHeight
                if (titleType == 0) {
                    titleType = 1
                    // 恢复颜色
                    BarUtils.setStatusBarLightMode(requireActivity(), false)
                }
                p
            }

            requireView().findViewById<LinearLayout>(R.id.llUserInfoTop).alpha = percent

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Each message handles one recipient. what=1 sends the group text and images to
    // gmIdList[gmPos]; what=2 sends a notice to pnIdList[pnPos]. The handler then advances the
    // position and reposts itself through sendMsg until the list is used up. It never resets gmPos
    // or pnPos, so it starts from whatever value they already hold.
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                // If the position is already at or past the end of the list, the message is
                // dropped and the loop stops.
                if (GlobalParams.gmPos < GlobalParams.gmIdList.size) {
                    val content = msg.obj as String
                    val id = GlobalParams.gmIdList[GlobalParams.gmPos]
                    // An empty text is not sent, but the images below still go to the same
                    // recipient.
                    if (content.isNotEmpty()) {
                        chatMsgVM.sendTextMsg(id, content)
                    }
                    // Every entry in gmImgList goes out as its own "image" message, carrying the
                    // url, local path and a FileInfo built from the file name and size.
                    if (!GlobalParams.gmImgList.isNullOrEmpty()) {
                        for (file in GlobalParams.gmImgList!!) {
                            chatMsgVM.sendTextMsg(
                                id,
                                file.url,
                                "image",
                                file.path,
                                file_info = FileInfo(file.fileName, file.fileSize)
                            )
                        }
                    }

                    // For example, with 3 IDs and gmPos 0: the first pass sends to ID 0 and sets
                    // pos to 1, then reposts. Later passes do the same for IDs 1 and 2. After ID
                    // 2, pos is 3 and no further message is posted.
                    GlobalParams.gmPos++
                    if (GlobalParams.gmPos < GlobalParams.gmIdList.size) {
                        val mesg = Message()
                        mesg.what = 1
                        mesg.obj = content
                        sendMsg(mesg)
                    }
                }
            } else if (msg.what == 2) {
                if (GlobalParams.pnPos < GlobalParams.pnIdList.size) {
                    val title = msg.obj as String
                    val id = GlobalParams.pnIdList[GlobalParams.pnPos]
                    // Each recipient gets the same fixed text as a "notice" subtype, with the
                    // notice title carried in sub_desc.
                    chatNoticeVM.sendTextMsg(
                        id,
                        "您的项目管理团队发布了一条新公告，请点击查看",
                        sub_type = "notice",
                        sub_title = "发布公告",
                        sub_desc = title
                    )

                    GlobalParams.pnPos++
                    if (GlobalParams.pnPos < GlobalParams.pnIdList.size) {
                        val mesg = Message()
                        mesg.what = 2
                        mesg.obj = title
                        sendMsg(mesg)
                    }
                }
            }

        }
    }

    lateinit var doctorHomeVM: DoctorHomeVM
    // chatMsgVM serves the group-message loop and chatNoticeVM the notice loop. Each gets its
    // termId and user when its own event arrives.
    lateinit var chatMsgVM: ChatVM
    lateinit var chatNoticeVM: ChatVM

    override fun initData() {

        // The view models are assigned here before any observer or load below uses them. The
        // refresh listener set up in initView also reads them, but only when a refresh actually
        // fires.
        appointOrderVM = getVM()
        projectVM = getVM()
        doctorHomeVM = getVM()
        messageVm = getVM()
        messageVm.initData(requireActivity())
        // These two observers use the activity as lifecycle owner. They show only the first
        // conversation of each list, in red when at_me is set and grey otherwise. An empty list
        // leaves the previous text in place.
        messageVm.serviceConversationData.observe(requireActivity()) {
            if (it.size > 0) {
                val conversation = it[0]
                tv_msg_service_content.text = conversation.content

                if (conversation.at_me) {
                    tv_msg_service_content.setTextColor(Color.parseColor("#E02020"))
                } else {
                    tv_msg_service_content.setTextColor(Color.parseColor("#9092A5"))
                }

                tv_service_time.text = conversation.time
            }
        }
        messageVm.zxConversationData.observe(requireActivity()) {
            if (it.size > 0) {
                val conversation = it[0]
                tvMsgContent.text = conversation.content
                if (conversation.at_me) {
                    tvMsgContent.setTextColor(Color.parseColor("#E02020"))
                } else {
                    tvMsgContent.setTextColor(Color.parseColor("#9092A5"))
                }
                tvTime.text = conversation.time
            }
        }

        doctorHomeVM.greetingsGetData.observe(this, Observer {
            homeRefresh.finishRefresh()
            // A missing or empty greeting keeps whatever text the view already shows.
            if (!it.data?.content.isNullOrEmpty()) {
                tv_greetings.text = it.data?.content
            }
        })
        doctorHomeVM.getGreetingsGet()

        AppVm.user.observe(
            this, Observer { user ->
                run {
                    homeRefresh.finishRefresh()
                    if (user == null) return@Observer
                    val defaultImgId: Int
                    val backUpImgId: Int
                    // Gender 2 selects the icon_new_wm and icon_wm pair. Any other value,
                    // including null, selects the man pair. If the image fails to load, the first
                    // icon goes to iv_head_img and the second to iv_head_img_top.
                    if (user.gender != null && user.gender == 2) {
                        defaultImgId = R.mipmap.icon_new_wm
                        backUpImgId = R.mipmap.icon_wm
                    } else {
                        defaultImgId = R.mipmap.icon_new_man
                        backUpImgId = R.mipmap.icon_man
                    }
                    // A CustomTarget lets one Glide load fill both avatar views with the same
                    // drawable.
                    Glide.with(App.context).load(user.head_portrait)
                        .into(object : CustomTarget<Drawable>() {
                            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                iv_head_img.setImageDrawable(resource)
                                iv_head_img_top.setImageDrawable(resource)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                iv_head_img.setImageResource(defaultImgId)
                                iv_head_img_top.setImageResource(backUpImgId)
                            }
                        })
                    val name = user.doctor_name ?: ""
                    tv_user_name.text = name + "老师，您好！"
                    tv_user_name_top.text = name + "老师，您好！"
                    doctorId = user.doctor_id ?: -1L
                    // The order-count request goes out on every user update, with 0 passed when
                    // doctor_id is null.
                    appointOrderVM.getOrderMsgCnt(user.doctor_id ?: 0)
                    // 服务管理团
                    if (AppVm.user.value?.showService!!) {
                        ll_service_title.visible()
                        rl_service_chat.visible()
                    } else {
                        ll_service_title.gone()
                        rl_service_chat.gone()
                    }
                    if (AppVm.user.value?.showAllDepart!!) {
                        ll_all_depart_title.visible()
                        rl_all_depart_chat.visible()
                    } else {
                        ll_all_depart_title.gone()
                        rl_all_depart_chat.gone()
                    }
                    if (AppVm.user.value?.showSpecial!!) {
                        ll_special_title.visible()
                        ll_special_list.visible()
                    } else {
                        ll_special_title.gone()
                        ll_special_list.gone()
                    }
                    // 健康保障
                    if (AppVm.user.value?.showHealth!!) {
                        ll_health_title.visible()
                        ll_health_list.visible()
                    } else {
                        ll_health_title.gone()
                        ll_health_list.gone()
                    }
                    // 项目列表
                    if (AppVm.user.value?.showProject!!) {
                        ll_project_title.visible()
                        rv_project_list.visible()
                    } else {
                        ll_project_title.gone()
                        rv_project_list.gone()
                    }
                }
            }, true
        )

        // The banner is as wide as the screen minus 32dp, and its height is that width times
        // 0.36151603. For example, a 1080 px screen at 3x density gives 984 px, which yields a
        // height of 355.
        val width = ScreenUtils.getScreenWidth() - DensityUtil.dip2px(mContext, 32F)
        requireView().findViewById<Banner<*, *>>(R.id.topBannerV).layoutParams.height =
            (width * 0.36151603F).toInt()

        doctorHomeVM.banners.observe(this, Observer {
            val list = it.data
            if (!list.isNullOrEmpty()) {
                homeRefresh.finishRefresh()
                topBannerV.visible()
                // addBannerLifecycleObserver ties the banner's auto-play to this fragment's
                // lifecycle. Slides advance every 5000 ms with a circle indicator.
                topBannerV.addBannerLifecycleObserver(this)
                    .setAdapter(ImageAdapter(mContext, list))
                    .setLoopTime(5000)
                    .setIndicator(CircleIndicator(App.context))
                topBannerV.start()
            } else {
                topBannerV.gone()
            }
        })
        doctorHomeVM.getBanners_2()

        // The service badge is hidden at 0, but its text is updated every time.
        DoctorVM.unreadServiceData.observe(requireActivity(), Observer {
            if (it > 0) {
                tv_msg_service_num.visible()
            } else {
                tv_msg_service_num.gone()
            }
            tv_msg_service_num.text = it.toString()
        }, true)

        DoctorVM.unreadGroupData.observe(requireActivity(), Observer {
            if (it > 0) {
                tvMsgNum.visible()
                tvMsgNum.text = it.toString()
            } else {
                tvMsgNum.gone()
            }
            // Each group unread update resets AppVm.doctorUnreadAllNum to 0 and redraws the
            // project list so its rows bind again.
            AppVm.doctorUnreadAllNum = 0
            requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_project_list)
                .adapter?.notifyDataSetChanged()
        })

        //获取待确认、待执行订单数量
        appointOrderVM.orderMsgCnt.observe(this, Observer { msg ->
            homeRefresh.finishRefresh()
            // A zero count makes the badge invisible rather than gone, so the layout keeps its
            // space. The combined confirm plus exec total is saved under "unread_number_order"
            // before setDesktopRed runs.
            if (msg.confirm == 0) {
                tvWaitConfirmNum.invisible()
            } else {
                tvWaitConfirmNum.text = msg.confirm.toString()
                tvWaitConfirmNum.visible()
            }
            if (msg.exec == 0) {
                tvWaitExeNum.invisible()
            } else {
                tvWaitExeNum.text = msg.exec.toString()
                tvWaitExeNum.visible()
            }
            //存储
            sp().putInt("unread_number_order", msg.confirm + msg.exec)
            AppVm.setDesktopRed()
        })

        // The project list sits inside the NestedScrollView. With nested scrolling off, the outer
        // view does all the scrolling.
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_project_list).setHasFixedSize(true)
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_project_list).setNestedScrollingEnabled(false)
        projectVM.projectDoctorTermAllData.observe(this, Observer {
            homeRefresh.finishRefresh()
            try {
                val showList = ArrayList<ProjectBean.ProjectTermBean>()
                showList.clear()
                if (!it.isNullOrEmpty()) {
                    // The groupImIds of every term are appended to AppVm.projectGroupImIdsList.
                    // This code does not clear that list first, so each update adds to it.
                    for (termBean in it) {
                        val groupImIds = termBean.groupImIds
                        if (groupImIds != null && groupImIds.isNotEmpty()) {
                            AppVm.projectGroupImIdsList.addAll(groupImIds)
                        }
                    }
                    showList.addAll(it)
                    // handlerProject runs only after the group IDs are collected, and only for a
                    // non-empty result.
                    messageVm.handlerProject()
                }
                // The list binds on every update; a null or empty result binds an empty list. A
                // row click opens TermActivity with that term's termId, termName and teamId.
                rv_project_list.vertical().bindData(showList, R.layout.item_project_list) { holder, t, _ ->
                    holder.setText(R.id.tv_title, t.termName)
                }.itemClick { data, _, position ->
                    activity?.startActivity<TermActivity>("termId" to data[position].termId, "termName" to data[position].termName, "teamId" to data[position].teamId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        projectVM.getProjectDoctorTermAll()

        chatMsgVM = getVM()
        // Both chat view models are marked isProject before either send loop can run.
        chatMsgVM.isProject = true

        chatNoticeVM = getVM()
        chatNoticeVM.isProject = true

        AppVm.logAdd(type = 2, versionNum = "3.1.4", key = "login")

        // The official-message badge is read once here, and again on each "SystemMessage" event.
        setSystemMessageData()

        addImReceiverListener()

    }


    override fun onResume() {
        super.onResume()
        // The first resume after creation skips the reload; every later resume refreshes the
        // message data.
        if (!fragmentFirstCreate) {
            messageVm.loadMessageData()
        }
        fragmentFirstCreate = false
    }

    private fun addImReceiverListener() {
        // Each "DoctorNewAppoint" event requests order counts for the current doctorId. It also
        // registers an orderMsgCnt observer that applies the same badge and storage steps as
        // initData.
        LiveEventBus.get<Any>("DoctorNewAppoint").observe(this) {
            //新预约
            appointOrderVM.getOrderMsgCnt(doctorId)
            appointOrderVM.orderMsgCnt.observe(this, Observer { msg ->
                //获取待确认、待执行订单数量
                homeRefresh.finishRefresh()
                if (msg.confirm == 0) {
                    tvWaitConfirmNum.invisible()
                } else {
                    tvWaitConfirmNum.text = msg.confirm.toString()
                    tvWaitConfirmNum.visible()
                }
                if (msg.exec == 0) {

                    tvWaitExeNum.invisible()
                } else {
                    tvWaitExeNum.text = msg.exec.toString()
                    tvWaitExeNum.visible()
                }
                //存储
                sp().putInt("unread_number_order", msg.confirm + msg.exec)
                AppVm.setDesktopRed()
            })
        }
        LiveEventBus.get<Any>("SystemMessage").observe(this) {
            setSystemMessageData()
        }
        LiveEventBus.get<Any>("fdtChangeImRemind").observe(this) {
            AppVm.getRemindData_2()
        }
        LiveEventBus.get<Any>("cstChangeImRemind").observe(this) {
            AppVm.getRemindCstData_2()
        }
        // The event payload is the message text, which the handler casts to String. termId and
        // user are set before the first send. That first message is posted without delay; later
        // steps wait 300 ms each through sendMsg.
        LiveEventBus.get<Any>("ClassSendGroupMsg").observe(this) {

            chatMsgVM.termId = GlobalParams.gmTermId
            // the sends go out as the signed-in doctor, the user ChatActivity reads too
            chatMsgVM.user = sp("user_group").getObject<User>("user")!!

            val mesg = Message()
            mesg.what = 1
            mesg.obj = it
            mHandler.sendMessage(mesg)
        }
        // This works the same way as the group-message event, but the payload is the notice title
        // and the loop uses what=2 over pnIdList.
        LiveEventBus.get<Any>("PublishNotice").observe(this) {

            chatNoticeVM.termId = GlobalParams.pnTermId
            chatNoticeVM.user = sp("user_group").getObject<User>("user")!!

            val mesg = Message()
            mesg.what = 2
            mesg.obj = it
            mHandler.sendMessage(mesg)
        }
    }

    // The 300 ms delay spaces out the sends to successive recipients in the Handler loop.
    fun sendMsg(msg: Message) {
        mHandler.sendMessageDelayed(msg, 300)
    }

    /**
     * 系统通知数量
     */
    private fun setSystemMessageData() {
        // The count is read from the "chat_sp_group" preferences under a per-user key. For
        // example, nowId 42 gives "42_official_message_num", and with no user the key uses 0. A
        // count above 0 shows the badge with the number; anything else hides it.
        val id = AppVm.user.value?.nowId ?: 0
        val num = sp("chat_sp_group")
            .getInt("${id}_official_message_num", 0)
        if (num > 0) {
            requireView().findViewById<View>(R.id.tv_official_message_num).visible()
            requireView().findViewById<ShapeTextView>(R.id.tv_official_message_num).text = num.toString()
        } else {
            requireView().findViewById<View>(R.id.tv_official_message_num).gone()
        }
        AppVm.setDesktopRed()
    }
}
