/*
 * Reuses ChatActivity for a private chat by rewriting the intent extras before ChatActivity's own
 * view setup reads them.
 */
package com.garvefen.common.act

/**
 * 项目群里的私聊（仅自己可见）：ChatActivity 的私聊模式，会话对象为 friend_id。
 */
class PrivateChatActivity : ChatActivity() {

    override fun initView() {
        // This must run before super.initView(). A missing friend_id becomes the string "0".
        intent.putExtra("member_id", intent.getLongExtra("friend_id", 0L).toString())
        intent.putExtra("is_private", true)
        super.initView()
    }
}
