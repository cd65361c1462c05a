/*
 * Shows the room's members in two MemberFragment pages (index 0 and 1) in a ViewPager under two
 * text tabs. It opens as a bottom sheet in portrait or a right-side panel in landscape. The
 * selected page is kept in the shared DialogConstant.memberCurrentIndex, so it outlives this
 * dialog: onCreate restores it, the page listener writes it, and setTabView reads it to style the
 * tabs. For hosts, a bottom bar posts true or false on the MicDialogShow and VideoDialogShow keys.
 * The rotation given at construction fixes both gravity and height.
 */
package com.garvefen.roommeet.call.dialog

import android.content.Context
import android.view.Gravity
import android.view.Surface
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.androidktx.core.bindFragment
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.fragment.MemberFragment
import com.garvefen.roommeet.call.viewmodel.MeetNetViewModel
import com.garvefen.roommeet.call.viewmodel.RoomMeetViewModel

/**
 * 房间管理 || 成员管理
 */
class MemberManagerDialog(
    context: Context,
    private var rotation: Int,
    var roomMeetViewModel: RoomMeetViewModel,
    var meetNetViewModel: MeetNetViewModel
    ) : BottomPopupView(context) {


    /**
     * 布局文件
     */
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_room_member_manager
    }

    override fun onCreate() {
        super.onCreate()
        (bottomPopupContainer.layoutParams as FrameLayout.LayoutParams).also {
            it.gravity = getLayoutGravity()
        }.apply {
            bottomPopupContainer.layoutParams = this
        }

        val fragmentList = mutableListOf<Fragment>()
        fragmentList.add(MemberFragment.newInstance(0))
        fragmentList.add(MemberFragment.newInstance(1))
        // With only two pages, a limit of 2 keeps both fragments alive while switching tabs.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 2
        // context must be a FragmentActivity or the cast throws; the pages are attached to that
        // activity's fragment manager.
        findViewById<ViewPager>(R.id.viewPager).bindFragment(
            (context as FragmentActivity).supportFragmentManager,fragmentList)
        // The last tab is restored before the listener is added, so onPageSelected does not run
        // for it. That is why setTabView is called directly below to style the restored tab.
        findViewById<ViewPager>(R.id.viewPager).currentItem = DialogConstant.memberCurrentIndex
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(listener)

        // These are public and read the view models only when called, so the counts and the host
        // bar change only when they are called again.
        setTopViewVal()
        setTabView()
        setBottomViewVal()

        // 关闭按钮
        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        // 第二个Tab
        findViewById<TextView>(R.id.tabTwo).setOnClickListener {
            // The tab click only moves the pager; memberCurrentIndex and the styling change when
            // onPageSelected fires.
            if (DialogConstant.memberCurrentIndex != 1){ // 设置Tab位置
                findViewById<ViewPager>(R.id.viewPager).currentItem = 1
            }
        }
        // 第一个Tab
        findViewById<TextView>(R.id.tabOne).setOnClickListener {
            if (DialogConstant.memberCurrentIndex != 0){ // 设置Tab位置
                findViewById<ViewPager>(R.id.viewPager).currentItem = 0
            }
        }

        // 全体静音按钮
        findViewById<ShapeTextView>(R.id.btnCloseMic).setOnClickListener {
            // false asks for all microphones off and true for all on. The same key also carries a
            // RoomMeetStream from DeviceActionDialog, so its subscriber receives both payload
            // types.
            LiveEventBus.get<Boolean>(DialogConstant.MicDialogShow).post(false)
        }

        // 全体开麦按钮
        findViewById<ShapeTextView>(R.id.btnOpenMic).setOnClickListener {
            LiveEventBus.get<Boolean>(DialogConstant.MicDialogShow).post(true)
        }

        // 全体关闭摄像头
        findViewById<ShapeTextView>(R.id.btnCloseVideo).setOnClickListener {
            LiveEventBus.get<Boolean>(DialogConstant.VideoDialogShow).post(false)
        }

        // 全体开启摄像头
        findViewById<ShapeTextView>(R.id.btnOpenVideo).setOnClickListener {
            LiveEventBus.get<Boolean>(DialogConstant.VideoDialogShow).post(true)
        }
    }


    private val listener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener{
        /**
         * Tab切换
         */
        override fun onPageSelected(position: Int) {
            // The shared index is written first because setTabView styles the tabs from it.
            DialogConstant.memberCurrentIndex = position
            setTabView()
        }

        override fun onPageScrollStateChanged(state: Int) { }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) { }
    }

    /**
     * Tab样式修改
     */
    fun setTabView(){
        findViewById<TextView>(R.id.tabOne).setTextColor(context.resources.getColor(
            if (DialogConstant.memberCurrentIndex==0) R.color.white else R.color.color_3b3e45))
        findViewById<TextView>(R.id.tabTwo).setTextColor(context.resources.getColor(
            if (DialogConstant.memberCurrentIndex==0)R.color.color_3b3e45 else R.color.white))
        // Each tab keeps the same corner arguments in both branches. Only solid fill versus 1-unit
        // stroke switches, so the selected tab is the filled one.
        if (DialogConstant.memberCurrentIndex == 0){
            CxydRoundBackground
                .with(context)
                .solid(R.color.color_4971ff)
                .corner(4, 0, 4, 0)
                .into(findViewById<TextView>(R.id.tabOne))

            CxydRoundBackground
                .with(context)
                .stroke(1,R.color.color_ededed)
                .corner(0, 4, 0, 4)
                .into(findViewById<TextView>(R.id.tabTwo))
        }else{
            CxydRoundBackground
                .with(context)
                .stroke(1,R.color.color_ededed)
                .corner(4, 0, 4, 0)
                .into(findViewById<TextView>(R.id.tabOne))

            CxydRoundBackground
                .with(context)
                .solid(R.color.color_4971ff)
                .corner(0, 4, 0, 4)
                .into(findViewById<TextView>(R.id.tabTwo))
        }
    }

    /**
     * 设置顶部数据
     */
    fun setTopViewVal(){
        findViewById<TextView>(R.id.tabOne).text = "会议中(${roomMeetViewModel.joinStreams.size})"
        // Members not in the meeting are the total in mapJoinRoomMeet minus the joined streams.
        // With 10 and 6 the tabs read 会议中(6) and 未入会(4); with 6 and 6, or a total below the joined
        // count, the second tab shows no number.
        val notJoinedSize = meetNetViewModel.mapJoinRoomMeet.size - roomMeetViewModel.joinStreams.size
        findViewById<TextView>(R.id.tabTwo).text = if (notJoinedSize > 0) "未入会($notJoinedSize)" else "未入会"
    }

    /**
     * 设置底部按钮
     */
    fun setBottomViewVal(){
        // localHost must be set before the dialog is created or !! throws. Only a host sees the
        // bulk-action bar and the 成员管理 title.
        if (roomMeetViewModel.localHost!!.isHost){
            findViewById<LinearLayout>(R.id.llbottom).visible()
            findViewById<TextView>(R.id.title).text = "成员管理"
        }else{
            findViewById<LinearLayout>(R.id.llbottom).gone()
            findViewById<TextView>(R.id.title).text = "成员"
        }
    }


    /**
     * 内部Fragment
     */
    override fun getInternalFragmentNames(): MutableList<String> {
        // There is one entry per page; both pages are MemberFragment, so the same name appears
        // twice.
        val list = mutableListOf<String>()
        list.add(MemberFragment::class.java.simpleName)
        list.add(MemberFragment::class.java.simpleName)
        return list
    }

    /**
     * 宽
     */
    override fun getPopupWidth(): Int {
        // This is the full shorter screen side with no margin, so the panel keeps the same width
        // in either orientation.
        return ScreenUtils.getScreenWidth().coerceAtMost(ScreenUtils.getScreenHeight())
    }

    /**
     * 高
     */
    override fun getPopupHeight(): Int {
        // Portrait takes 80% of the app screen height (2000 px gives 1600 px). Landscape takes the
        // full height for the side panel, and any other rotation value gives 0.
        return when(rotation){
            Surface.ROTATION_0,
            Surface.ROTATION_180 ->
                (ScreenUtils.getAppScreenHeight() * 0.8).toInt()

            Surface.ROTATION_270 ->{
                ScreenUtils.getAppScreenHeight()
            }

            Surface.ROTATION_90 ->{
                ScreenUtils.getAppScreenHeight()
            }

            else -> {
                0
            }
        }
    }

    /**
     * 销毁
     */
    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener added in onCreate so that a destroyed popup no longer writes the
        // shared index.
        findViewById<ViewPager>(R.id.viewPager).removeOnPageChangeListener(listener)
    }

    /**
     * Portrait rotations dock the popup at the bottom and landscape ones at the right edge; an
     * unknown value gives NO_GRAVITY.
     */
    private fun getLayoutGravity(): Int {
        return when(rotation){
            Surface.ROTATION_0, Surface.ROTATION_180 -> Gravity.BOTTOM
            Surface.ROTATION_270, Surface.ROTATION_90 -> Gravity.RIGHT
            else ->Gravity.NO_GRAVITY
        }
    }
}
