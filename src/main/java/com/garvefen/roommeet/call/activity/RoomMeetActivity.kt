/*
 * Runs the meeting-room screen. It takes the room ID from the intent and asks the network view
 * model to join; a successful join starts the engine with the local preview canvas and starts the
 * elapsed-time clock. LiveData from the two view models then drives three areas: the main view,
 * which always shows the first stream; the thumbnail list, which shows the remaining streams; and
 * the bottom action bar. Rotation rebuilds both adapters and the main-view padding. Teardown stops
 * the handler callbacks and closes the room view model.
 */
package com.garvefen.roommeet.call.activity

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.qmuiteam.qmui.widget.QMUIVerticalTextView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.core.drawable
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.horizontal
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.AdaptActivity
import com.garvefen.common.network.Status
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.adapter.BottomAdapter
import com.garvefen.roommeet.call.adapter.RoomMeetAdapter
import com.garvefen.roommeet.call.adapter.RoomMeetCallBack
import com.garvefen.roommeet.call.bean.HostCommand
import com.garvefen.roommeet.call.bean.RoomMeetSource
import com.garvefen.roommeet.call.bean.RoomMeetStream
import com.garvefen.roommeet.call.bean.VideoRoom
import com.garvefen.roommeet.call.control.DialogManagerCenter
import com.garvefen.roommeet.call.control.RoomViewControl
import com.garvefen.roommeet.call.dialog.DialogConstant
import com.garvefen.roommeet.call.viewmodel.MeetNetViewModel
import com.garvefen.roommeet.call.viewmodel.RoomMeetViewModel

import im.zego.zegoexpress.constants.ZegoRemoteDeviceState
import im.zego.zegoexpress.entity.ZegoCanvas

import kotlinx.android.synthetic.main.activity_room_meet.*

class RoomMeetActivity : AdaptActivity() {
    // Rebuilt by bottomRvSetAdapter on every layout pass. The mic and video state observers read
    // its data, so it must be set before those observers emit; the first setViewByRotation call in
    // initViewConfig does this.
    lateinit var mBottomAdapter: BottomAdapter
    lateinit var mContext: Context
    lateinit var roomViewControl: RoomViewControl

    lateinit var roomMeetViewModel: RoomMeetViewModel
    lateinit var meetNetViewModel: MeetNetViewModel
    lateinit var dialogManagerCenter: DialogManagerCenter

    // Stays null until the other-source request succeeds. It is passed as-is, possibly still null,
    // to the file dialog and to dialog config changes.
    var roomMeetSource:RoomMeetSource? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_room_meet
    }

    // Replaced with a new instance each time rvSetAdapter runs. Any code holding an old reference
    // sees stale data after a rotation.
    lateinit var mAdapter: RoomMeetAdapter
    // The order matters here. The view models must exist before roomID is written, roomID must be
    // set before the join request, and initViewConfig needs both view models and
    // dialogManagerCenter.
    override fun initView() {
        mContext = this
        fitsNotchScreen(window)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        BarUtils.setNavBarVisibility(this, false)
        val mTosTicScrollText: QMUIVerticalTextView = findViewById(R.id.tvMoveTip)
        mTosTicScrollText.setVerticalMode(false)
        meetNetViewModel = getVM(MeetNetViewModel::class.java)
        roomMeetViewModel = getVM(RoomMeetViewModel::class.java)

        // A missing extra falls back to 0, so roomID becomes the string "0".
        roomMeetViewModel.roomID = intent.getLongExtra("roomID",0).toString()
        // The answer to this request arrives in the joinRoomMeetLiveData observer set up in
        // initData.
        meetNetViewModel.joinRoomMeet(roomMeetViewModel.roomID)
        initTopView()
        initViewConfig()
    }

    // The cutout mode is only set on API 28 and above. Older devices keep the default cutout
    // behaviour.
    private fun fitsNotchScreen(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
    }

    private fun initTopView(){
        // If the status-bar height cannot be read, 0 is used, so the top bar gets no extra top
        // padding.
        val paddingHeight:Int = try{
            BarUtils.getStatusBarHeight()
        }catch (e:Exception){
            e.printStackTrace()
            0
        }
        // Gives the top bar half the height left over below a screen-wide 16:9 area. At 1080x2340
        // that is 1080*16/9 = 1920, so 2340-1920 = 420, and the bar is 210 px tall.
        // The short side is used as the width in either orientation. When no height is left over,
        // the bar keeps the height from its layout.
        val shortSide = minOf(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
        val longSide = maxOf(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
        val currentHeight = longSide - ((shortSide * 16 / 9))
        val topTipsHeight = currentHeight/2
        if (topTipsHeight > 0) {
            val layoutParams = room_top_view.layoutParams
            layoutParams.height = topTipsHeight
            room_top_view.layoutParams = layoutParams
        }
        room_top_view.setPadding(0, paddingHeight, 0, 0)
    }

    // Written only by setViewByRotation: true for 90 and 270 degrees, false otherwise. The
    // collapse/expand icons and the main-view padding both read it.
    var isLandScape = false
    private fun initViewConfig() {
        roomViewControl = RoomViewControl(mContext)
        dialogManagerCenter = DialogManagerCenter(mContext,roomMeetViewModel,meetNetViewModel)
        // Gives the dialog center this activity so it can register its own event handling; it is
        // called before any dialog is shown.
        dialogManagerCenter.setEventInit(this)
        switch_out_audio.setImageDrawable(mContext.drawable(R.drawable.room_icon_speaker))
        // The icon is picked after the toggle by reading speakerEnable back from the view model,
        // so the icon follows the view model's state rather than the click count.
        switch_out_audio.click2 {
            roomMeetViewModel.switchOutAudio()
            if (roomMeetViewModel.speakerEnable) {
                switch_out_audio.setImageDrawable(mContext.drawable(R.drawable.room_icon_speaker))
            } else {
                switch_out_audio.setImageDrawable(mContext.drawable(R.drawable.room_icon_ear))
            }
        }
        // The close button takes the same path as the system back key, so a host goes through the
        // dialog center's close flow.
        destory_room.click2 {
            onBackPressed()
        }
        CxydRoundBackground.with(mContext).corner(10).solid(R.color.white).into(room_botoom_view)
        // A placeholder adapter. The first rvSetAdapter call reads mAdapter.data before it builds
        // the real adapter, so mAdapter must already be initialised; this one starts empty.
        mAdapter = RoomMeetAdapter(data = ArrayList(),Portrait = true,roomMeetViewModel = roomMeetViewModel)
        setViewStatus()
        setViewByRotation()
        // Collapse and expand are decided by whether the bottom bar is visible, and the thumbnail
        // list follows it. The icon shape depends on isLandScape, so a collapsed bar keeps
        // whatever icon was set before a rotation until it is tapped again.
        btnPreState.setOnClickListener {
            //隐藏
            if (room_botoom_view.visibility == View.VISIBLE){
                rvPreView.gone()
                room_botoom_view.gone()
                room_top_view.background = drawable(R.color.transparent)
                btnPreState.setImageResource(
                    if (isLandScape) R.drawable.icon_room_h_open else R.drawable.icon_room_v_open
                )
            }else{
                //显示
                if (mAdapter.data.size == 0){
                    // The list is only brought back when it has streams, which matches the rule in
                    // the join-stream observer.
                    rvPreView.gone()
                }else{
                    rvPreView.visible()
                }
                room_botoom_view.visible()
                room_top_view.background = drawable(R.color.color_ededed)
                btnPreState.setImageResource(
                    if (isLandScape) R.drawable.icon_room_h_hide else R.drawable.icon_room_v_hide
                )
            }
        }
    }

    // Sets the starting visibility. The speaking indicator stays hidden until the sound-member
    // LiveData reports a non-empty name; its icon and rounded background are prepared here so
    // later updates only change text and visibility.
    private fun setViewStatus(){
        local_body.visible()
        room_botoom_view.visible()
        rvPreView.gone()

        room_top_view.visible()
        ll_local_user_info.visible()
        tvSpeakState.gone()
        tvSpeakState.sizeDrawable(DensityUtil.dip2px(this, 18f), R.drawable.icon_room_voice_ing)
        CxydRoundBackground.with(mContext).corner(10).solid(R.color.color_3b3e45).into(tvSpeakState)
        tvSpeakState.alpha = 0.8F
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The view model and the dialog center get the new rotation before the views are laid out
        // again. The rotation value is one of the Surface.ROTATION_* constants, not degrees.
        roomMeetViewModel.configChange((windowManager.defaultDisplay.rotation))
        dialogManagerCenter.configChange(roomMeetSource,(windowManager.defaultDisplay.rotation))
        setViewByRotation()
        super.onConfigurationChanged(newConfig)
    }

    private fun setViewByRotation() {
        // 90 and 270 count as landscape. 180 and 0 (the else branch) count as portrait, so an
        // upside-down device uses the portrait layout.
        when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> {
                isLandScape = true
                // 横屏 逆时针 90 显示
                setLandscapeView()
            }
            Surface.ROTATION_180 ->{
                isLandScape = false
                // 竖屏效果图

                setPortraitView()
            }
            Surface.ROTATION_270 ->{
                isLandScape = true
                // 横屏 顺时针 90 显示

                setLandscapeView()
            }
            else ->{
                isLandScape = false
                // 默认竖屏效果

                setPortraitView()
            }
        }
    }

    // Landscape uses a vertical thumbnail list and a horizontal action bar. Then, if any stream
    // exists, it re-pads the main user info using the first stream's state, worked out the same
    // way as in mainViewBindData, with isPlayRv false.
    private fun setLandscapeView(){
        rvSetAdapter(false)
        bottomRvSetAdapter(false)

        ll_local_user_info.gravity = Gravity.CENTER_HORIZONTAL
        if (roomMeetViewModel.joinStreams.isNotEmpty()){
            var playStatus = roomMeetViewModel.joinStreams[0].zegoDevice.cam
            if(roomMeetViewModel.joinStreams[0].zegoDevice.share != null){
                val share = roomMeetViewModel.joinStreams[0].zegoDevice.share
                if (share != null && share == 0){
                    playStatus =
                        if (roomMeetViewModel.joinStreams[0].streamID == roomMeetViewModel.publishStreamID) {
                            ZegoRemoteDeviceState.DISABLE.value()
                        }else{
                            ZegoRemoteDeviceState.OPEN.value()
                        }
                }
            }
            setMainPreUserView(
                playStatus,
                isPlayRv = false,
                roomMeetViewModel.joinStreams[0].zegoDevice.mic
            )
        }
    }

    // The portrait counterpart of setLandscapeView: a horizontal thumbnail list, a vertical action
    // bar, and main-view padding worked out with isPlayRv true.
    private fun setPortraitView(){
        rvSetAdapter(true)
        bottomRvSetAdapter(true)

        ll_local_user_info.gravity = Gravity.CENTER_HORIZONTAL
        if (roomMeetViewModel.joinStreams.isNotEmpty()) {
            var playStatus = roomMeetViewModel.joinStreams[0].zegoDevice.cam
            if(roomMeetViewModel.joinStreams[0].zegoDevice.share != null){
                val share = roomMeetViewModel.joinStreams[0].zegoDevice.share
                if (share != null && share == 0){
                    playStatus =
                        if (roomMeetViewModel.joinStreams[0].streamID == roomMeetViewModel.publishStreamID) {
                            ZegoRemoteDeviceState.DISABLE.value()
                        }else{
                            ZegoRemoteDeviceState.OPEN.value()
                        }
                }
            }
            setMainPreUserView(
                    playStatus,
                    isPlayRv = true,
                    roomMeetViewModel.joinStreams[0].zegoDevice.mic
            )

        }
    }

    // isPlay is true for portrait. It hands the layout switch to roomViewControl, then builds a
    // fresh adapter in the matching orientation and moves the previous adapter's items into it
    // through the diff callback.
    private fun rvSetAdapter(isPlay:Boolean){
        val data = mAdapter.data
        roomViewControl.setPlayRvOpenHideView(
                isPlay,
                btnPreState,
                bottom_bg_body,
                dividerEmpty,
                rvPreView,
                body_parent,
                llMove,
                tvMoveTip,
                data,
                tvSpeakState,
                room_botoom_view
        )

        // The indicator is shown again only if someone is currently speaking, because the layout
        // switch above may have changed it.
        if (roomMeetViewModel.soundMemberLiveData.value.isNullOrEmpty()){
            tvSpeakState.gone()
        }else{
            tvSpeakState.visible()
        }

        mAdapter = RoomMeetAdapter(data = ArrayList(),Portrait = isPlay,roomMeetViewModel = roomMeetViewModel)
        mAdapter.setDiffCallback(RoomMeetCallBack())
        // Tapping a thumbnail swaps it with the main view. switchCanvas returns the stream that
        // was first, and that stream takes the tapped slot. For example, with main A and list [B,
        // C], tapping C gives main C and list [B, A].
        mAdapter.setOnItemClickListener { _, _, position ->
            roomMeetViewModel.joinRecyclerViewTouch = true
            val tapped = mAdapter.data[position]
            val oldFirst = roomMeetViewModel.switchCanvas(tapped)
            mAdapter.setData(position, oldFirst)
        }
        if (isPlay){
            rvPreView.horizontal().adapter = mAdapter
        }else{
            rvPreView.vertical().adapter = mAdapter
        }

        // setDiffNewData is skipped for an empty list, so a fresh adapter starts empty without a
        // diff pass.
        if (data.isNotEmpty()){
            mAdapter.setDiffNewData(data)
        }
        // Returning false leaves the touch unconsumed, so the list still scrolls while the swipe
        // hint is hidden.
        rvPreView.setOnTouchListener { _, _ ->
            //触摸列表时隐藏滑动提示
            if (llMove.visibility == View.VISIBLE){
                llMove.gone()
            }
            false
        }
    }

    // Reshapes the shared bottomViewActions list. In portrait, the type-4 "more" item sits at
    // index 4 and the extra hideActions appear only when it is expanded. In landscape, every
    // action is shown and the "more" item is removed.
    private fun bottomRvSetAdapter(isPlay: Boolean){
        val bottomViewActions = roomMeetViewModel.bottomViewActions
        // Worked out once before the list is changed, so the checks below see the state from
        // before this call.
        val listMore = bottomViewActions.filter {
            it.type == 4
        }
        if (isPlay){
            if (listMore.isEmpty()){
                // add(4, …) needs the list to hold at least four items at this point, otherwise it
                // throws.
                roomMeetViewModel.bottomViewActions.add(4,roomMeetViewModel.moreItem)
            }
            // "更多" is the collapsed title. A collapsed item hides the extra actions; an expanded
            // one makes sure they are present, without adding duplicates when they are already
            // there.
            if ( roomMeetViewModel.bottomViewActions[4].title == "更多"){
                roomMeetViewModel.bottomViewActions.removeAll(roomMeetViewModel.hideActions)
            }else{
                if (!roomMeetViewModel.bottomViewActions.containsAll(roomMeetViewModel.hideActions)){
                    roomMeetViewModel.bottomViewActions.addAll(roomMeetViewModel.hideActions)
                }
            }
        }else{
            if (!roomMeetViewModel.bottomViewActions.containsAll(roomMeetViewModel.hideActions)){
                roomMeetViewModel.bottomViewActions.addAll(roomMeetViewModel.hideActions)
            }
            if (listMore.isNotEmpty()){
                // Relies on the "more" item being at index 4, where the portrait branch puts it.
                // The hidden actions are appended after it, so index 4 is unchanged.
                roomMeetViewModel.bottomViewActions.removeAt(4)
            }
        }
        // The adapter is given the view model's list, and the click handler below reads items from
        // that same list by position.
        mBottomAdapter = BottomAdapter(data = roomMeetViewModel.bottomViewActions)
        mBottomAdapter.setOnItemClickListener { adapter, view, position ->
            val item = roomMeetViewModel.bottomViewActions[position]
            when(item.type){

                //麦克风设备
                0->{
                    // Type 0 toggles the microphone only after the permissions are granted. The
                    // button label is updated later by the micStateLiveData observer, not here.
                    PermissionUtils.permission("MICROPHONE","STORAGE")
                        .callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                roomMeetViewModel.switchAudio()
                            }

                            override fun onDenied() {
                                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("权限拒绝，无法使用拍摄功能")
                            }
                        })
                        .request()
                }

                //摄像头设备
                1->{
                    // Type 1 toggles the camera after the permissions are granted. Its label
                    // follows videoStateLiveData in the same way.
                    PermissionUtils.permission("CAMERA","STORAGE")
                        .callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                roomMeetViewModel.switchVideo()
                            }

                            override fun onDenied() {
                                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("权限拒绝，无法使用拍摄功能")
                            }
                        })
                        .request()
                }

                //切换屏幕
                6->{
                    // Requests the opposite of the current configuration's orientation. The layout
                    // change then arrives through onConfigurationChanged.
                    requestedOrientation = if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT ) {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }

                //切换摄像头
                5->{
                    // Type 5 switches the camera directly, without asking for permissions.
                    roomMeetViewModel.switchCamera()
                }

                //屏幕共享
                3->{
                    // Type 3 toggles screen sharing. Stopping takes effect immediately. Starting
                    // needs the permissions, and then no joined stream may have share == 0.
                    if (roomMeetViewModel.isShareScreen){
                        roomMeetViewModel.closeScreenCapture()
                        item.title = "屏幕共享"
                        item.resId = R.drawable.room_icon_open_capture
                        mBottomAdapter.setData(position,item)
                        room_top_view.visible()
                    }else{
                        PermissionUtils.permission("MICROPHONE","android.permission.FOREGROUND_SERVICE")
                            .callback(object : PermissionUtils.SimpleCallback {
                                override fun onGranted() {
                                    // The labelled run lets return@outerAll leave the whole block
                                    // as soon as a sharing stream is found, which skips
                                    // startScreenCapture.
                                    run outerAll@{
                                        roomMeetViewModel.joinStreams.forEach {
                                            if (it.zegoDevice.share != null){
                                                val share = it.zegoDevice.share
                                                if (share != null && share == 0){
                                                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 20).setBgColor(Color.parseColor("#232323"))
                                                        .setTextColor(Color.WHITE).show("会议中有人共享屏幕")
                                                    return@outerAll
                                                }
                                            }
                                        }
                                        roomMeetViewModel.startScreenCapture()
                                        // Checked again after the start call. The button changes
                                        // to its stop state only if the view model reports that
                                        // capture is now active; otherwise the item is left
                                        // unchanged.
                                        if (roomMeetViewModel.isShareScreen){
                                            item.title = "关闭共享"
                                            item.resId = R.drawable.room_icon_stop_capture
                                            mBottomAdapter.setData(position,item)
                                            room_top_view.gone()
                                        }
                                    }
                                }

                                override fun onDenied() {
                                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("权限拒绝，无法使用拍摄功能")
                                }
                            })
                            .request()

                    }
                }
                //更多功能
                4->{
                    // Type 4 expands or collapses the extra actions. It flips the item's title and
                    // icon, stores it as moreItem so rotations rebuild the same state, and resets
                    // the whole list.
                    if (item.title == "更多"){
                        item.title = "收起"
                        item.resId = R.drawable.room_icon_close
                        roomMeetViewModel.moreItem = item
                        roomMeetViewModel.bottomViewActions.addAll(roomMeetViewModel.hideActions)
                    }else{
                        item.title = "更多"
                        item.resId = R.drawable.room_icon_more
                        roomMeetViewModel.moreItem = item
                        roomMeetViewModel.bottomViewActions.removeAll(roomMeetViewModel.hideActions)
                    }
                    roomMeetViewModel.bottomViewActions[4] = item
                    mBottomAdapter.setList(roomMeetViewModel.bottomViewActions)
                }
                // Type 7 opens the member dialog, and type 2 opens the file dialog with whatever
                // roomMeetSource holds, passing the current rotation for layout.
                7-> {
                    dialogManagerCenter.showMemberDialog((windowManager.defaultDisplay.rotation))
                }
                2->{
                    dialogManagerCenter.showFileDialog(roomMeetSource,(windowManager.defaultDisplay.rotation))
                }
            }

        }
        // The bar runs vertically in portrait and horizontally in landscape, opposite to the
        // thumbnail list.
        if (isPlay) {
            room_botoom_view.vertical(5)
                .adapter = mBottomAdapter
        } else {
            room_botoom_view.horizontal().adapter = mBottomAdapter
        }
    }

    // Sets up every observer. Stream and device updates refresh the views, network results drive
    // join, leave and host changes, and event-bus messages from the member list start host
    // transfer and server syncs.
    override fun initData() {

        // The first stream always goes to the main view and the rest go to the thumbnail list. For
        // example, streams [A, B, C] give main A and list [B, C].
        roomMeetViewModel.joinStreamLiveData.observe(this) {
            val newList = ArrayList<RoomMeetStream>()
            //除去主画面的流
            it.forEachIndexed { index, model ->
                if (index!=0){
                    newList.add(model)
                }
                // The swipe hint appears once the list holds more than three streams, so for five
                // or more in total. It shows only once per activity, because moveTipHasShow is
                // never reset, and hides after 5000 ms.
                if (newList.size>3 && !moveTipHasShow){
                    moveTipHasShow = true
                    llMove.visible()
                    mainHandler.postDelayed(hideTipRunnable, 5000)
                }
            }
            // Reads index 0 without a size check, so this observer expects at least one stream in
            // each emission.
            mainViewBindData(it[0])
            //画布更改
            mAdapter.setDiffNewData(newList)
            // The list is shown only when there are thumbnails and the bottom bar is expanded, so
            // a collapsed bar stays collapsed.
            if (newList.size > 0 && room_botoom_view.visibility == View.VISIBLE) {
                rvPreView.visible()
            } else {
                rvPreView.gone()
            }
            dialogManagerCenter.updateMemberDialog()
        }
        roomMeetViewModel.roomMeetStreamLiveData.observe(this){
            // A tag of 0 or more is an index into the thumbnail adapter and only copies cam, mic
            // and member into that item. A negative tag means the update is for the main view.
            if (it.tag>=0){
                LogUtils.e("更新的位置为${it.tag},角色名称${GsonUtils.toJson(it.member)}")
                val item = mAdapter.data[it.tag]
                item.zegoDevice.cam = it.zegoDevice.cam
                item.zegoDevice.mic = it.zegoDevice.mic
                item.member = it.member
                mAdapter.setData(it.tag,item)
                dialogManagerCenter.restDeviceDialog(item)
            }else{
                LogUtils.e("更新的位置为${it.tag},角色名称${GsonUtils.toJson(it.member)}")
                mainViewBindData(it)
                dialogManagerCenter.restDeviceDialog(it)
            }
        }
        //网络监听成功 加入房间通知
        meetNetViewModel.joinRoomMeetLiveData.observe(this){
            // Result of the join request made in initView.
            when(it.status){
                Status.LOADING->{
                }

                Status.ERROR->{
                    when(it.errorCode){
                        // The five listed error codes close the room view model and finish the
                        // screen. Any other error code only shows its message and leaves the
                        // screen open.
                        VIDEO_ERROR_700000->{
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0) .show(it.message)
                            roomMeetViewModel.close()
                            finish()
                        }
                        VIDEO_ERROR_700001->{
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0) .show(it.message)
                            roomMeetViewModel.close()
                            finish()
                        }
                        VIDEO_ERROR_700002->{
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0) .show(it.message)
                            roomMeetViewModel.close()
                            finish()
                        }
                        VIDEO_ERROR_700003->{
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0) .show(it.message)
                            roomMeetViewModel.close()
                            finish()
                        }
                        VIDEO_ERROR_700004->{
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0) .show(it.message)
                            roomMeetViewModel.close()
                            finish()
                        }
                        else ->{
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0) .show(it.message)
                        }
                    }
                }

                // On a successful join with data, the engine is started and the room's other
                // sources are requested next. Without data, nothing happens.
                Status.SUCCESS->{
                    if (it.data != null) {
                        checkToken(it.data!!)
                        meetNetViewModel.roomMeetOtherSource(roomMeetViewModel.roomID)
                    }

                }
            }
        }

        //网络监听成功 断开房间通知
        meetNetViewModel.closeRoomLiveData.observe(this){
            // Only a successful close result ends the screen; loading and error states are
            // ignored.
            when(it.status){
                Status.LOADING->{
                }

                Status.ERROR->{
                }

                Status.SUCCESS->{
                    roomMeetViewModel.close()
                    finish()

                }
            }
        }
        // 资源文件更新
        meetNetViewModel.roomMeetOtherSourceLiveData.observe(this){
            // Stores the room sources that the file dialog and dialog config changes need.
            when(it.status){
                Status.LOADING->{

                }

                Status.ERROR->{
                }

                Status.SUCCESS->{
                    if (it.data != null){
                        roomMeetSource = it.data
                    }

                }
            }
        }
        // 屏幕共享状态监听
        roomMeetViewModel.shareScreenLiveData.observe(this){
            // Reacts only to false. Every type-3 item is reset to the start-sharing state, and the
            // top bar is shown again because it was hidden while sharing.
            roomMeetViewModel.bottomViewActions.forEachIndexed { index, bottomAction ->
                if (bottomAction.type == 3 && !it){
                    //关闭屏幕共享链接
                    roomMeetViewModel.closeScreenCapture()
                    bottomAction.title = "共享屏幕"
                    bottomAction.resId = R.drawable.room_icon_open_capture
                    mBottomAdapter.setData(index,bottomAction)
                    room_top_view.visible()
                }
            }
        }
        // sdk 监听连接状态
        roomMeetViewModel.loginStatusLiveData.observe(this){
            // Any emission here is treated as fatal: the message is shown and the screen closes.
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0) .show(it)
            roomMeetViewModel.close()
            finish()
        }
        // sdk 声音交互监听
        roomMeetViewModel.soundMemberLiveData.observe(this){
            // The text is the value that was emitted; an empty value hides the indicator.
            if (it.isNotEmpty()){
                tvSpeakState.visible()
                tvSpeakState.text = it
            }else{
                tvSpeakState.gone()
            }
        }
        // sdk 麦克风状态监听
        roomMeetViewModel.micStateLiveData.observe(this){
            // The value that was emitted is ignored. The label and icon are read from
            // muteMicrophone on the view model.
            mBottomAdapter.data.forEachIndexed { index, bottomAction ->
                if (bottomAction.type == 0) {
                    bottomAction.title = if(roomMeetViewModel.muteMicrophone)"取消静音" else "静音"
                    bottomAction.resId =if(roomMeetViewModel.muteMicrophone)R.drawable.room_icon_mic_close else R.drawable.room_icon_mic_open
                    mBottomAdapter.setData(index,bottomAction)
                }
            }
        }
        // sdk 摄像头状态监听
        roomMeetViewModel.videoStateLiveData.observe(this){
            // As with the microphone, the state is read from cameraEnable rather than from the
            // emitted value.
            mBottomAdapter.data.forEachIndexed { index, bottomAction ->
                if (bottomAction.type == 1) {
                    bottomAction.title = if(roomMeetViewModel.cameraEnable)"关闭视频" else "打开视频"
                    bottomAction.resId =if(roomMeetViewModel.cameraEnable)R.drawable.room_icon_camera_open else R.drawable.room_icon_camera_close
                    mBottomAdapter.setData(index,bottomAction)
                }
            }
        }
        // 接收主持人交接回调
        meetNetViewModel.transferHostLiveData.observe(this){
            // A successful host transfer reloads member info through the command control and then
            // asks for fresh room details. The detail observer then rebuilds the member list.
            when(it.status){
                Status.LOADING->{
                    LogUtils.d("-同步后台主持人---loading")
                }

                Status.ERROR->{
                    LogUtils.d("-同步后台主持人---失败${it.message}")
                }

                Status.SUCCESS->{
                    LogUtils.d("-同步后台主持人---成功")
                    roomMeetViewModel.commandControl.reloadMemberInfo()
                    meetNetViewModel.joinRoomMeetDetail(roomMeetViewModel.roomID)
                }
            }
        }
        // 获取最新的房间参会人数据
        meetNetViewModel.joinRoomMeetDetailLiveData.observe(this){
            // Only success acts. It resets the member list from the fetched data and refreshes an
            // open member dialog.
            when(it.status){
                Status.LOADING->{

                }

                Status.ERROR->{

                }

                Status.SUCCESS->{
                    LogUtils.d("从后台拉取的数据成功-----")
                    roomMeetViewModel.resetListMember()
                    dialogManagerCenter.updateMemberDialog()
                }
            }
        }
        //删除成员
        meetNetViewModel.kickOutLiveData.observe(this) {
            when (it.status) {
                Status.LOADING -> {

                }
                Status.ERROR -> {
                }
                Status.SUCCESS -> {
                }
            }
        }
        //房间成员列表 移交主持人成员列表监听
        LiveEventBus.get<Any>("host_receive").observe(this){
            // Event-bus messages on this key must carry a HostCommand with a non-null overToken;
            // otherwise the cast or !! throws.
            val host = it as HostCommand
            meetNetViewModel.transferHost(roomMeetViewModel.roomID,host.overToken!!)
        }
        //房间成员列表 同步后台
        LiveEventBus.get<Any>("sync_server").observe(this){
            // Requests fresh room details. The result reaches the member list through
            // joinRoomMeetDetailLiveData.
            meetNetViewModel.joinRoomMeetDetail(roomMeetViewModel.roomID)
        }

    }

    // Fills the main view from one stream. Member fields are set only when member is non-null,
    // while the video/avatar switch and mic icon are always updated.
    private fun mainViewBindData(stream:RoomMeetStream){
        stream.member?.let { member ->
            CxydRoundBackground.with(tv_local_user_name.context).isRadiusHalfHeight(true)
                .solid(mAdapter.getUserNameBg(member.userType)).into(tv_local_user_name)
            // Shows only the first character of userName as the avatar label.
            tv_local_user_name.text = member.userName.substring(0, 1)
            CxydRoundBackground.with(tv_local_user.context).isRadiusHalfHeight(true)
                .solid(R.color.color_3b3e45).into(tv_local_user)
            tv_local_user.alpha = 0.33F
            // The host suffix is added only when roomType is 1 and the member is the host.
            tv_local_user.text = if (roomMeetViewModel.roomType == 1 && member.isHost) {
                "${member.roleName} | 主持人"
            } else {
                member.roleName
            }
            tv_local_user.setTextColor(Color.parseColor("#FFFFFF"))
            im_local_user.load(member.headPortrait, isCircle = true)
        }

        // The camera state is used unless share is 0. In that case the stream counts as DISABLE
        // when it is this device's own published stream, and as OPEN otherwise.
        var playStatus = stream.zegoDevice.cam
        if(stream.zegoDevice.share != null){
            val share = stream.zegoDevice.share
            if (share != null && share == 0){
                playStatus =
                    if (stream.streamID == roomMeetViewModel.publishStreamID) {
                        ZegoRemoteDeviceState.DISABLE.value()
                    }else{
                        ZegoRemoteDeviceState.OPEN.value()
                    }
            }
        }
        // A value of 0 shows the video surface and hides the avatar; any other value does the
        // opposite.
        if (playStatus == 0){
            im_local_user.visibility = View.GONE
            local_preview.visibility = View.VISIBLE
        }else{
            im_local_user.visibility = View.VISIBLE
            local_preview.visibility = View.GONE
        }
        if (stream.zegoDevice.mic == 0){
            user_mic_status.gone()
        }else{
            user_mic_status.visible()
        }
        // Uses the current orientation, so a later rotation runs this padding pass again through
        // setLandscapeView or setPortraitView.
        setMainPreUserView(playStatus, !isLandScape,stream.zegoDevice.mic)
    }

    // Without video (non-zero playStatus), the info block spans the width with top padding of 160
    // dp in portrait or 120 dp in landscape. With video, it wraps its content with 70 or 100 dp of
    // top padding and a left padding of 16 dp when microphone is 0, otherwise -5 dp.
    private fun setMainPreUserView(playStatus:Int,isPlayRv:Boolean,microphone:Int){
        // The cast requires ll_local_user_info to sit directly in a FrameLayout.
        val params = ll_local_user_info.layoutParams as FrameLayout.LayoutParams
        if (playStatus!=0){
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            ll_local_user_info.setPadding(0, DensityUtil.dip2px(this, if (isPlayRv) 160f else 120f),0,0)
        }else{
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            ll_local_user_info.setPadding(
                if (microphone == 0) DensityUtil.dip2px(this, 16f) else DensityUtil.dip2px(this, -5f),
                DensityUtil.dip2px(this, if (isPlayRv) 70f else 100f),
                0,
                0
            )
        }
        ll_local_user_info.layoutParams = params
    }

    // Runs only while the engine is null, so later join successes do not start a second engine. It
    // maps the member list, shows the room name and passes the join data to the view model before
    // requesting permissions.
    private fun checkToken(joinRoomMeetBean: VideoRoom) {
        if (roomMeetViewModel.engine == null) {
            meetNetViewModel.memberListToMap(roomMeetViewModel.roomID)
            tvRoomName.text = joinRoomMeetBean.roomName
            roomMeetViewModel.setIntentValue(
                    joinRoomMeetBean
            )

            // create runs whether the permissions are granted or denied; a denial also shows the
            // toast.
            PermissionUtils.permission("CAMERA","MICROPHONE","STORAGE")
                    .callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            //可以初始化
                            this@RoomMeetActivity.create()
                        }

                        override fun onDenied() {
                            this@RoomMeetActivity.create()
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("权限拒绝，无法使用拍摄功能")
                        }
                    })
                    .request()
        }
    }
    // 开始直播
    fun create() {
        // The main video is drawn into local_preview. The rotation is given to the engine at
        // creation; later changes reach it through configChange.
        val canvas = ZegoCanvas(local_preview).apply {
            backgroundColor = this@RoomMeetActivity.color(R.color.color_f5f6fa)
        }
        roomMeetViewModel.create(canvas,(windowManager.defaultDisplay.rotation),meetNetViewModel)
        // The clock starts counting from engine creation and uses uptime, so time spent in deep
        // sleep is not counted.
        startTime = SystemClock.uptimeMillis()
        mainHandler.postDelayed(timeRunnable, 0)
    }

    // Set only in create. The clock text is meaningless before create has run.
    var startTime: Long = 0
    // Keeps the swipe hint to a single showing for the life of this activity.
    var moveTipHasShow = false
    // Bound to the main looper, so the runnables below may update views directly.
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private fun runTimeAgain(){
        mainHandler.postDelayed(timeRunnable, 0)
    }
    private val hideTipRunnable = Runnable {
        llMove.gone()
    }
    // Formats the elapsed seconds as hh:mm:ss. For example, 3725 s gives hour 3725/60/60 = 1,
    // minute 3725/60%60 = 2 and second 5, shown as "01:02:05". Hours are not wrapped, so 100 hours
    // shows as "100:00:00".
    private val timeRunnable = Runnable {
        val totalTime = (SystemClock.uptimeMillis() - startTime) / 1000
        val second = totalTime % 60
        val minute = totalTime / 60 % 60
        val hour = totalTime / 60 / 60
        room_time.text = String.format("%02d:%02d:%02d", hour, minute, second)
        // Posts itself again with no delay, so the text is refreshed on every pass of the main
        // loop until onDestroy removes it.
        runTimeAgain()
    }

    // Both runnables are removed first, so no callback touches views after destruction. The dialog
    // indices in DialogConstant are then reset to 0 so the next room starts on the first tab.
    override fun onDestroy() {
        mainHandler.removeCallbacks(timeRunnable)
        mainHandler.removeCallbacks(hideTipRunnable)
        roomMeetViewModel.close()
        DialogConstant.currentFragmentIndex = 0
        DialogConstant.memberCurrentIndex = 0
        super.onDestroy()
    }

    override fun isLightMode(): Boolean {
        return false
    }

    // With no local host, the normal back behaviour finishes the screen. When a local host exists,
    // the dialog center's close flow handles it instead.
    override fun onBackPressed() {
        val localHost = roomMeetViewModel.localHost
        if (localHost == null) {
            super.onBackPressed()
        } else {
            dialogManagerCenter.close(localHost)
        }
    }

    // Join-failure codes. Each of these makes the join observer close the room and finish the
    // activity.
    companion object{
        const val VIDEO_ERROR_700000 = 700000
        const val VIDEO_ERROR_700001 = 700001
        const val VIDEO_ERROR_700002 = 700002
        const val VIDEO_ERROR_700003 = 700003
        const val VIDEO_ERROR_700004 = 700004
    }
}
