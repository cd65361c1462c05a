package com.garvefen.common.vm

import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.MentionedInfo
import io.rong.imlib.model.Message

/** A group in the IM store: its last message, the unread ones, and whether one of those mentions the doctor (or all). */
class GroupConversation(val last: Message, val unread: List<Message>, val atMe: Boolean)

/** The received messages not read yet. */
fun List<Message>.unread() =
    filter { it.messageDirection == Message.MessageDirection.RECEIVE && it.receivedStatus?.isRead != true }

/**
 * Reads the newest messages (up to 99) of each member's IM group on the IM store's conversation list (a removed one
 * is left out until a new message lists it again); [done] gets, newest message first, what [wrap] makes of each
 * group that has messages.
 */
fun <M, W> loadGroupConversations(
    members: List<M>, groupId: (M) -> String, sentTime: (W) -> Long,
    wrap: (M, GroupConversation) -> W, done: (ArrayList<W>) -> Unit
) = RongIMClient.getInstance().getConversationList(object : RongIMClient.ResultCallback<List<Conversation>>() {
    override fun onSuccess(listed: List<Conversation>?) {
        val listedIds = listed.orEmpty().map { it.targetId }.toSet()
        loadGroups(members.filter { groupId(it) in listedIds }, groupId, sentTime, wrap, done)
    }

    override fun onError(errorCode: RongIMClient.ErrorCode) = done(arrayListOf())
}, Conversation.ConversationType.GROUP)

private fun <M, W> loadGroups(
    groups: List<M>, groupId: (M) -> String, sentTime: (W) -> Long,
    wrap: (M, GroupConversation) -> W, done: (ArrayList<W>) -> Unit
) {
    val result = arrayListOf<W>()
    var left = groups.size
    if (left == 0) return done(result)
    for (member in groups) {
        RongIMClient.getInstance().getHistoryMessages(
            Conversation.ConversationType.GROUP, groupId(member), -1, 99,
            object : RongIMClient.ResultCallback<List<Message>>() {
                override fun onSuccess(messages: List<Message>?) = counted(messages)

                override fun onError(errorCode: RongIMClient.ErrorCode) = counted(null)

                fun counted(messages: List<Message>?) {
                    synchronized(result) {
                        if (!messages.isNullOrEmpty()) result.add(wrap(member, conversation(messages)))
                        if (--left == 0) done(ArrayList(result.sortedByDescending(sentTime)))
                    }
                }
            })
    }
}

private fun conversation(messages: List<Message>): GroupConversation {
    val me = RongIMClient.getInstance().currentUserId
    val unread = messages.unread()
    return GroupConversation(messages[0], unread, unread.any {
        val mentioned = it.content?.mentionedInfo
        mentioned != null && (mentioned.type == MentionedInfo.MentionedType.ALL ||
                mentioned.mentionedUserIdList?.contains(me) == true)
    })
}
