package com.garvefen.healthdoctor.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.LogUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITab
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.garvefen.common.App
import com.garvefen.common.androidktx.core.bindFragmentBeHavior
import com.garvefen.common.androidktx.core.doOnceInDay
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.putBoolean
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.util.DirManager
import com.garvefen.common.androidktx.widget.TabBar
import com.garvefen.common.base.NewBaseActivity
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.UpdateVM
import com.garvefen.common.vm.fetchToken
import com.garvefen.common.widget.UpdatePopup
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.fragment.DoctorCommunityFragment
import com.garvefen.healthdoctor.fragment.NewHomeFragment
import com.garvefen.healthdoctor.fragment.RoomMeetCenterFragment
import com.garvefen.healthdoctor.sysMsg.vm.MessageViewModel
import com.garvefen.healthdoctor.utils.RouterUtil
import com.garvefen.healthdoctor.vm.DoctorVM
import com.garvefen.healthdoctor.vm.MessageVm
import kotlinx.android.synthetic.main.activity_main_decotor.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivityII : NewBaseActivity() {
    // Tab order must match the order of fragments, because the tabs and pager pages are paired by
    // index.
    val list: MutableList<TabBar.Tab> = mutableListOf()
    private lateinit var doctorCommunityFragment:DoctorCommunityFragment
    private lateinit var roomMeetCenterFragment:RoomMeetCenterFragment
    lateinit var newHomeFragment:NewHomeFragment
    private val fragments: MutableList<Fragment> = mutableListOf()
    lateinit var messageVm:MessageVm
    // the pager opens on tab 1 (initBottomBar) and onPageSelected fires only on a change
    var pageSelectPosition = 1
    lateinit var mMessageViewModel: MessageViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_decotor)
        DirManager.init(App.context)
        initView()
        initData()
    }
    fun initView(){
        list.add(TabBar.Tab("顾问社区",R.drawable.icon_doctor_commity_normal,R.drawable.icon_doctor_commity_select))
        list.add(TabBar.Tab("工作台",R.drawable.icon_work_platform_normal,R.drawable.icon_work_platform_select))
        list.add(TabBar.Tab("会议",R.drawable.icon_meet_unselect,R.drawable.icon_meet_select))
        doctorCommunityFragment = DoctorCommunityFragment.newInstance()
        newHomeFragment = NewHomeFragment.newInstance()
        roomMeetCenterFragment = RoomMeetCenterFragment.newInstance()
        fragments.add(doctorCommunityFragment)
        fragments.add(newHomeFragment)
        fragments.add(roomMeetCenterFragment)
        // Index 1 opens the activity on the 工作台 tab (NewHomeFragment), not the first tab.
        initBottomBar(list, fragments,1)
    }
    //底部tab
    private fun initBottomBar(tabs: List<TabBar.Tab>,fragments: List<Fragment>, currentIndex: Int = 0) {
        //设置ViewPager
        pager.offscreenPageLimit = fragments.size
        // With the limit equal to the page count, all three fragments stay alive while switching
        // tabs.
        pager.bindFragmentBeHavior(supportFragmentManager, fragments)
        pager.currentItem = currentIndex
        val builder = mBottomTabSegment.tabBuilder()
        mBottomTabSegment.reset()
        for (tab in tabs) {
            mBottomTabSegment.addTab(
                builder.setText(tab.text)
                    .setNormalDrawable(ContextCompat.getDrawable(this, tab.normalIconRes))
                    .setSelectedDrawable(ContextCompat.getDrawable(this, tab.selectedIconRes))
                    .setDynamicChangeIconColor(false)
                    .setIconPosition(QMUITab.ICON_POSITION_TOP)
                    .skinChangeNormalWithTintColor(false)
                    .skinChangeSelectedWithTintColor(false)
                    .setTextSize(
                        QMUIDisplayHelper.sp2px(this@MainActivityII, 10),
                        QMUIDisplayHelper.sp2px(
                            this@MainActivityII,
                            10
                        )
                    )
                    .setColor(
                        Color.parseColor("#242532"),
                        Color.parseColor("#1C71AE")
                    )
                    .setSignCountMarginInfo(
                        2, QMUIDisplayHelper.dp2px(
                            this@MainActivityII,
                            -12
                        ), 2, QMUIDisplayHelper.dp2px(
                            this@MainActivityII,
                            -15
                        )
                    )
                    .build(this@MainActivityII)
            )
        }
        mBottomTabSegment.setMode(QMUITabSegment.MODE_FIXED)
        // Passing false keeps the tabs built above rather than taking titles from the pager
        // adapter.
        mBottomTabSegment.setupWithViewPager(pager, false)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The RoomVideoMsg handler reads this to decide whether tab 1 should show a badge.
                pageSelectPosition = position
            }
        })
        LiveEventBus.get<Any>("RoomVideoMsg").observe(this){
            // The badge on tab 1 is only shown while another tab is selected. While tab 1 is open,
            // the badge is always cleared.
            if(pageSelectPosition != 1){
                // The count is stored per user id, or 0 when there is no user, so each account has
                // its own badge count.
                val msgNum = sp("chat_sp_group").getInt("${AppVm.user.value?.nowId ?: 0}_room_video_num",0)
                if(msgNum > 0){
                    mBottomTabSegment.showSignCountView(this,1,msgNum)
                }else{
                    mBottomTabSegment.clearSignCountView(1)
                }
            }else{
                mBottomTabSegment.clearSignCountView(1)
            }
            // Runs after every RoomVideoMsg event, whichever badge branch was taken.
            AppVm.setDesktopRed()
        }
    }
    fun initData(){
        DoctorVM.init(this)
        mMessageViewModel = getVM(MessageViewModel::class.java)
        messageVm = getVM(MessageVm::class.java)
        messageVm.initData(this)
        UpdateVM.getUpdateInfo(packageName)
        UpdateVM.updateInfo.observe(this){
            try{
                // Versions are compared as dot-stripped integers. For example, "3.2.0" becomes
                // 320, which is greater than 314, so an update is offered. A null version or
                // non-numeric text throws a RuntimeException, which the catch below logs.
                val netVerInt =it!!.version!!.replace(".","").toInt()
                val beUpdate = "3.1.4".replace(".","").toInt() < netVerInt
                // Written on every response, so a false result overwrites an earlier true.
                sp("system_group").putBoolean("is_update",beUpdate)
                if(beUpdate){
                    val forceUpdateVersionsList = it.forceUpdateVersionsList
                    var beForceUpdate = false
                    if(forceUpdateVersionsList != null && forceUpdateVersionsList.isNotEmpty()){
                        for (nnow in forceUpdateVersionsList){
                            // The update is forced only when the running version string appears in
                            // the server's list.
                            if(TextUtils.equals("3.1.4",nnow)){
                                beForceUpdate = true
                            }
                        }
                    }
                    if(beForceUpdate){
                        // A forced update popup is shown on every response and cannot be closed
                        // with back or an outside tap.
                        XPopup.Builder(this)
                            .dismissOnBackPressed(false)
                            .dismissOnTouchOutside(false)
                            .asCustom(UpdatePopup(this,true,it))
                            .show()
                    }else{
                        // An optional update is prompted at most once per day.
                        doOnceInDay {
                            XPopup.Builder(this)
                                .dismissOnBackPressed(false)
                                .dismissOnTouchOutside(false)
                                .asCustom(UpdatePopup(this,false,it))
                                .show()
                        }
                    }
                }
            }catch (e:RuntimeException){
                LogUtils.e("版本更新失败："+e.localizedMessage)
            }

        }
        // Handles routing for the launching intent. Later intents to this instance go through
        // onNewIntent.
        RouterUtil.routerActivity(intent, this)
        AppVm.getRemindCstData()
        AppVm.getRemindData()
        DoctorVM.getAllMemberSimpleCst()
        DoctorVM.getAllMembers()
        AppVm.user.observe(this, {
            // A null user is ignored. Both fragments were assigned in initView, which runs before
            // initData.
            it ?: return@observe
            doctorCommunityFragment.resetDoctorInfo(it)
            newHomeFragment.resetDoctorInfo(it)
            // With a user loaded and the IM not yet connected (0 is CONNECTED), fetch the IM token and connect.
            if (AppVm.connectData.value != 0) lifecycleScope.launch(Dispatchers.IO) { fetchToken() }
        }, true)
        //获取系统消息的信的信息
        mMessageViewModel.messageStatisticLiveData.observe(this){
            when(it.status){
                Status.SUCCESS -> {
                    it.data?.let {
                        // The unread total is stored under the user-id key before the broadcast,
                        // so listeners can read the new value.
                        sp("chat_sp_group").putInt("${AppVm.user.value?.nowId ?: 0}_intention_message_num",it.unReadTotal)
                        LiveEventBus.get<Any>("IntentionSystemMessage").broadcast(true)
                    }
                }
                else -> {}
            }
        }
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        RouterUtil.routerActivity(intent, this)
    }
    override fun onResume() {
        super.onResume()
        newHomeFragment.activityResume = true
        // Message statistics, user info and messages are refetched each time the activity comes to
        // the foreground.
        mMessageViewModel.getMessageStatistic()
        AppVm.updateUser()
        messageVm.loadMessageData()
    }

    override fun onBackPressed() {
        // Back moves the task behind the home screen instead of finishing this activity.
        val home = Intent(Intent.ACTION_MAIN)
        home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }
}
