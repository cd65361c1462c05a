package com.garvefen.common.act

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.animateHeight
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.scrollToEnd
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.im.adapter.ChatAdapter
import com.garvefen.common.im.bean.ChatTimeBean
import com.garvefen.common.im.widget.VoiceView
import com.garvefen.common.record.AmrAudioRecorder
import com.garvefen.common.util.MDialog
import com.garvefen.common.vm.PlayState
import com.garvefen.common.vm.PlayerVM
import java.util.Date

// This file holds the later part of the ChatActivity class: activity result and teardown handling,
// the service tip dialog, and the inner listeners for the chat list, the voice button and the input box.
// Members used here and declared in other parts of the class:
//   val chatVM: ChatVM
//   val imServiceModel: ImServiceViewModel
//   var menuHeight: Int
//   var messageId: Int
//   val userHide: Boolean
class ChatActivity : TitleBarActivity() {

    companion object

    var isProject = false

    private val code_sign_in: Int
    private val code_publish_plan: Int

    var chatTimeBean: ChatTimeBean? = null


    /**
     * The recorder comes from getInstance and outlives this screen. Its listener is an inner
     * object holding this activity, so it is removed before recording is stopped and playback is
     * reset.
     */
    override fun onDestroy() {
        super.onDestroy()
        AmrAudioRecorder.getInstance().removeRecordListener()
        AmrAudioRecorder.getInstance().stopRecord()
        PlayerVM.reset()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requestCode and a non-null data are checked, not resultCode. Returning without data
        // sends nothing.
        if (requestCode == code_sign_in && data != null) {
            // The check-in text and description start with today's date formatted as yyyy-MM-dd.
            val s = TimeUtils.date2String(Date(), "yyyy-MM-dd")
            chatVM.sendMsg(s + "打卡", type = "sign_in", ext = "", desc = s + "打卡")
        } else if (requestCode == code_publish_plan && data != null) {
            chatVM.sendMsg(
                "您的项目管理团队为您定制了专属计划，请点击查看",
                type = "plan",
                ext = "",
                desc = "为您定制了专属计划, 请点击查看"
            )
        }
    }


    fun showTipDialog() {
        // Project chats get only a cancel button. Other chats also get a button that opens the
        // purchase page.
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


    inner class ChatTextWatcher : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            // Trimming keeps the send button hidden for text that is only whitespace.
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
     * The recorder listener is registered when this object is created.
     */
    inner class VoiceTouchListener : View.OnTouchListener {
        val amrRecordInstance = AmrAudioRecorder.getInstance()
        /**
         * This defaults to true, so a recording ends up sent unless the last release was above
         * minY.
         */
        var send = true
        var minY = -10

        init {

            amrRecordInstance.setRecordListener(object : AmrAudioRecorder.Callback {

                override fun onRecordSuccess(filePath: String, recodeTime: Int) {
                    // A recording can finish after the screen is closing or the user has slid up
                    // to cancel. In those cases the file is dropped and no message is sent.
                    if (this@ChatActivity.isDestroyed || this@ChatActivity.isFinishing || !send) {
                        return
                    }
                    chatVM.sendMsg(
                        "",
                        null,
                        recodeTime,
                        0,
                        false,
                        null,
                        "audio",
                        "audio",
                        filePath
                    )
                }

                override fun onRecordVolume(volume: Int) {
                    if (this@ChatActivity.isDestroyed || this@ChatActivity.isFinishing) {
                        return
                    }
                    findViewById<VoiceView>(R.id.voiceView).setVolume(volume)
                }

                override fun onRecordStarted() {
                }

                // Unlike the other callbacks, this one hides the voice overlay without checking
                // whether the activity is finishing.
                override fun onRecordError(errMessage: String?) {
                    findViewById<VoiceView>(R.id.voiceView).hideVoice()
                }
            })
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<ShapeTextView>(R.id.tvVoice).setup(solid = Color.DKGRAY)
                    findViewById<ShapeTextView>(R.id.tvVoice).setTextColor(Color.WHITE)
                    findViewById<ShapeTextView>(R.id.tvVoice).text = "松开结束"
                    // Playback is stopped before recording, so a playing clip does not overlap the
                    // recording.
                    if (PlayerVM.state.value == PlayState.Playing) {
                        PlayerVM.stop()
                    }
                    // Recording starts only if it isn't already running, so a repeated ACTION_DOWN
                    // cannot restart a recording in progress.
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
                    // The release point decides whether the clip is kept: send stays false if the
                    // finger ends more than 10px above the button's top edge (event.y is relative
                    // to the button). It is set before stopRecord so onRecordSuccess reads the
                    // final value.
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
                // This mirrors the release rule: above minY shows the cancel state, otherwise the
                // normal state.
                MotionEvent.ACTION_MOVE -> {
                    if (event.y < minY) {
                        findViewById<VoiceView>(R.id.voiceView).showCancel()
                    } else {
                        findViewById<VoiceView>(R.id.voiceView).showDefault()
                    }
                }
            }
            // Returning true claims the gesture, so ACTION_MOVE and ACTION_UP keep arriving after
            // ACTION_DOWN.
            return true
        }
    }


    inner class NewCall : ChatAdapter.OnNewClickListener {
        override fun onOpenClick(message_id: Int) {

            //开放IM功能
            //有权限
            if (chatTimeBean?.startIm == true) {
                // The clicked message id is stored before the chat-start request is made.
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


    /**
     * After the menu height animation ends, the list scrolls to the newest message so it stays
     * visible.
     */
    inner class ScrollToEndListener : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            findViewById<RecyclerView>(R.id.recyclerView).scrollToEnd()
        }
    }

    // Opens or closes the menu area when the keyboard height changes
    private fun keyboardHeightChanged(activity: ChatActivity, i: Int) {
        // A positive value means the keyboard is open with that height. The menu area is resized
        // to it so the layout does not jump when switching between keyboard and menu.
        if (i > 0) {
            activity.menuHeight = i
            // This runs after the 200ms resize and scrolls only if the input still has focus.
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
            // The menu collapses on keyboard close only when the input is empty and userHide is
            // false.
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
