package com.garvefen.common.act

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.xpopup.XPopup
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.animateHeight
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.replace
import com.garvefen.common.androidktx.core.scrollToEnd
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.im.fragment.EmojiFragment
import com.garvefen.common.im.fragment.FdtFragment
import com.garvefen.common.im.fragment.ImageCameraFragment
import com.garvefen.common.util.MDialog

class ChatActivity : TitleBarActivity() {

    var isService = false
    /**
     * True when the keyboard was hidden, either by the user's tap or because the keyboard listener
     * reported height zero.
     */
    var userHide = false

    companion object

    /**
     * Scrolls the message list only once the panel's height animation ends, so the last message
     * stays above the enlarged panel.
     */
    inner class ScrollToEndListener : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            findViewById<RecyclerView>(R.id.recyclerView).scrollToEnd()
        }
    }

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
                                // The team screen gets the chat's groupId and the isService flag
                                // under "is_service".
                                FragContainerActivity.start("健康顾问团队", FdtFragment::class.java.name, Bundle().apply {
                                    putString("groupId", chatVM.groupId)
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

    private fun showBlockDialog(title: String, msg: String, leftTxt: String, rightTxt: String) {

        MDialog.tip(this, title, msg, leftTxt, rightTxt, object : MDialog.MDialogCallBack {
            override fun onOk() {
                // Only the OK button acts, unblocking chatVM.customerId. Cancel and the left
                // button do nothing.
                memberVM.getContractUnBlock(chatVM.customerId)
            }

            override fun onCancel() {
            }

            override fun onLeft() {
            }
        })
    }

    private fun showClearMsgDialog() {
        XPopup.Builder(this)
                .asConfirm("提示", "您确定要清空聊天记录吗？") {
                    // Runs only when the user confirms, so cancelling keeps all messages.
                    chatVM.clearAllMessage()
                }
                .show()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so unread messages are cleared each time the screen comes back.
        chatVM.clearUnreadMsg()
    }

    private fun processKeyboard() {

        // The panel starts with the image/camera fragment, so the first tap on the add button
        // skips the replace branch.
        menuFragment = ImageCameraFragment().apply {
            arguments = Bundle().apply {
                putBoolean("is_service", isService)
            }
        }
        replace(R.id.flMenu, menuFragment)

        //添加按钮
        findViewById<ImageView>(R.id.ivAdd).click {

            // Both panel buttons leave voice mode first so the text input is visible again.
            findViewById<ShapeTextView>(R.id.tvVoice).gone()
            findViewById<EditText>(R.id.etChat).visible()

            // The first tap after another panel was showing only swaps in this panel and returns.
            // Only a later tap on the same button toggles between the panel and the keyboard.
            if (menuFragment !is ImageCameraFragment) {
                menuFragment = ImageCameraFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("is_service", isService)
                    }
                }
                replace(R.id.flMenu, menuFragment)

                // The panel opens only when it is collapsed. If it is already open, swapping the
                // fragment keeps its current height.
                if (findViewById<FrameLayout>(R.id.flMenu).measuredHeight == 0) {
                    findViewById<FrameLayout>(R.id.flMenu).animateHeight(menuHeight, 200, ScrollToEndListener())
                }

                userHide = false
                return@click
            }
            // With the panel open it stays open. A focused input loses focus and hides the
            // keyboard, otherwise it takes focus and shows the keyboard.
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
                // The keyboard icon shows while the emoji panel is in front, because the next tap
                // on this button brings the keyboard back.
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

            // A visible tvVoice means voice mode is on, so this tap returns to text input.
            if (findViewById<ShapeTextView>(R.id.tvVoice).visibility == View.VISIBLE) {
                findViewById<ShapeTextView>(R.id.tvVoice).gone()
                findViewById<EditText>(R.id.etChat).visible()
                findViewById<ImageView>(R.id.btnVoice).setImageResource(R.mipmap.ic_voice)
            } else {
                findViewById<ImageView>(R.id.btnVoice).setImageResource(R.mipmap.icon_keybord)
                KeyboardUtils.hideSoftInput(this)
                findViewById<ShapeTextView>(R.id.tvVoice).visible()
                findViewById<EditText>(R.id.etChat).gone()


                // Asked each time voice mode is entered. A denial puts the text input back in
                // place of the voice button.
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

        findViewById<ShapeTextView>(R.id.tvVoice).setOnTouchListener(VoiceTouchListener())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every window focus change. A keyboard height above zero is kept as menuHeight,
        // so the menu panel opens at the same height the soft keyboard had, and a height of zero
        // records that the keyboard is hidden.
        KeyboardUtils.registerSoftInputChangedListener(this) { height ->
            if (height > 0) {
                menuHeight = height
                userHide = false
            } else {
                userHide = true
            }
        }
    }
}
