package com.garvefen.common.vm

import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.TimeUtils
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.bean.TermConversationWrapper
import com.garvefen.common.bean.User
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.MentionedInfo
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

/**
 * The doctor's IM conversations in a project term: each member of TermUserListVM's list has a
 * group (groupImId); the groups with messages are listed, newest message first.
 */
class TermConversationListVM : ViewModel() {

    // starts empty: TermActivity binds its adapter to this list before the first load
    val conversationData = StateLiveData<ArrayList<TermConversationWrapper>>().apply { value = arrayListOf() }

    fun loadConversations() {
        val groups = TermUserListVM.projectDoctorTermCustomerData.value.orEmpty().filter { !it.groupImId.isNullOrEmpty() }
        if (groups.isEmpty()) {
            conversationData.postValueAndSuccess(arrayListOf())
            return
        }
        val result = arrayListOf<TermConversationWrapper>()
        var left = groups.size
        for (member in groups) {
            // the newest messages of the group: the last one is shown, the unread ones are counted
            RongIMClient.getInstance().getHistoryMessages(
                Conversation.ConversationType.GROUP, member.groupImId, -1, 99,
                object : RongIMClient.ResultCallback<List<Message>>() {
                    override fun onSuccess(messages: List<Message>?) {
                        synchronized(result) {
                            if (!messages.isNullOrEmpty()) result.add(wrap(member, messages))
                            if (--left == 0) post(result)
                        }
                    }

                    override fun onError(errorCode: RongIMClient.ErrorCode) {
                        synchronized(result) {
                            if (--left == 0) post(result)
                        }
                    }
                })
        }
    }

    private fun post(result: ArrayList<TermConversationWrapper>) {
        result.sortByDescending { it.sentTime }
        conversationData.postValueAndSuccess(ArrayList(result))
    }

    private fun wrap(member: User, messages: List<Message>): TermConversationWrapper {
        val last = messages[0]
        val me = RongIMClient.getInstance().currentUserId
        val unread = messages.filter {
            it.messageDirection == Message.MessageDirection.RECEIVE && it.receivedStatus?.isRead != true
        }
        val atMe = unread.any {
            val mentioned = it.content?.mentionedInfo
            mentioned != null && (mentioned.type == MentionedInfo.MentionedType.ALL ||
                    mentioned.mentionedUserIdList?.contains(me) == true)
        }
        return TermConversationWrapper(
            group_id = member.groupImId,
            customer_id = member.customerId.toString(),
            customer_name = member.customer_name,
            remarks = member.remarks,
            show_type = member.show_type,
            gender = member.gender,
            termId = member.termId,
            content = (last.content as? TextMessage)?.content ?: "",
            time = TimeUtils.getFriendlyTimeSpanByNow(last.sentTime),
            sentTime = last.sentTime,
            unread = unread.size,
            at_me = atMe
        )
    }
}
