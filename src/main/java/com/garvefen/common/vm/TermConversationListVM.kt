package com.garvefen.common.vm

import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.TimeUtils
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.bean.TermConversationWrapper
import com.garvefen.common.bean.User
import io.rong.message.TextMessage

/**
 * The doctor's IM conversations in a project term: each member of TermUserListVM's list has a
 * group (groupImId); the groups with messages are listed, newest message first.
 */
class TermConversationListVM : ViewModel() {

    // starts empty: TermActivity binds its adapter to this list before the first load
    val conversationData = StateLiveData<ArrayList<TermConversationWrapper>>().apply { value = arrayListOf() }

    fun loadConversations() = loadGroupConversations(
        TermUserListVM.projectDoctorTermCustomerData.value.orEmpty(), { it.groupImId.orEmpty() },
        TermConversationWrapper::sentTime, ::wrap
    ) { conversationData.postValueAndSuccess(it) }

    // the last message is shown, the unread ones are counted
    private fun wrap(member: User, conversation: GroupConversation) = TermConversationWrapper(
        group_id = member.groupImId,
        customer_id = member.customerId.toString(),
        customer_name = member.customer_name,
        remarks = member.remarks,
        show_type = member.show_type,
        gender = member.gender,
        termId = member.termId,
        content = (conversation.last.content as? TextMessage)?.content ?: "",
        time = TimeUtils.getFriendlyTimeSpanByNow(conversation.last.sentTime),
        sentTime = conversation.last.sentTime,
        unread = conversation.unread.size,
        at_me = conversation.atMe
    )
}
