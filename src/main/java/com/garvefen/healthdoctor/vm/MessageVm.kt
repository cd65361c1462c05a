package com.garvefen.healthdoctor.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.TimeUtils
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.GroupConversation
import com.garvefen.common.vm.loadGroupConversations
import com.garvefen.common.vm.unread
import com.garvefen.common.im.bean.ImMemberInfo
import com.garvefen.healthdoctor.bean.ConversationWrapper
import com.jeremyliao.liveeventbus.LiveEventBus
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

/**
 * The doctor's IM conversations with the members: consult (zx, DoctorVM.memberSimpleList) and
 * service (DoctorVM.memberServiceSimpleList), each one member's group, newest message first.
 */
class MessageVm : ViewModel() {

    val zxConversationData = StateLiveData<ArrayList<ConversationWrapper>>()
    val serviceConversationData = StateLiveData<ArrayList<ConversationWrapper>>()

    // the lists the screens' adapters are bound to
    val zxList = arrayListOf<ConversationWrapper>()
    val serviceList = arrayListOf<ConversationWrapper>()

    // the lists are rebuilt when the member lists arrive and when an IM message comes in
    fun initData(owner: LifecycleOwner) {
        DoctorVM.memberSimpleList.observe(owner) { loadMessageData() }
        DoctorVM.memberServiceSimpleList.observe(owner) { loadMessageData() }
        LiveEventBus.get<Any>("EventMsgComing").observe(owner) { loadMessageData() }
    }

    fun loadMessageData() {
        DoctorVM.memberSimpleList.value?.data?.let { load(it, zxConversationData, DoctorVM.unreadGroupData) }
        DoctorVM.memberServiceSimpleList.value?.data?.let { load(it, serviceConversationData, DoctorVM.unreadServiceData) }
    }

    /**
     * The unread messages of the project groups (AppVm.projectGroupImIdsList, filled by the home
     * page from the project terms) make AppVm.doctorUnreadAllNum, which the launcher badge adds.
     */
    fun handlerProject() {
        val groups = AppVm.projectGroupImIdsList.distinct()
        var unread = 0
        var left = groups.size
        fun counted(messages: List<Message>) {
            unread += messages.unread().size
            if (--left == 0) {
                AppVm.doctorUnreadAllNum = unread
                AppVm.setDesktopRed()
            }
        }
        for (groupId in groups) {
            RongIMClient.getInstance().getHistoryMessages(
                Conversation.ConversationType.GROUP, groupId, -1, 99,
                object : RongIMClient.ResultCallback<List<Message>>() {
                    override fun onSuccess(messages: List<Message>?) = counted(messages.orEmpty())

                    override fun onError(errorCode: RongIMClient.ErrorCode) = counted(emptyList())
                })
        }
    }

    // the list goes to target, the sum of its unread counts to unread (the home page's badge)
    private fun load(members: List<ImMemberInfo>, target: StateLiveData<ArrayList<ConversationWrapper>>,
                     unread: StateLiveData<Int>) =
        loadGroupConversations(members, ImMemberInfo::imGroupId, ConversationWrapper::sentTime, ::wrap) {
            target.postValueAndSuccess(it)
            unread.postValue(it.sumOf { c -> c.unread })
        }

    // the last message is shown, the unread ones are counted
    private fun wrap(member: ImMemberInfo, conversation: GroupConversation) = ConversationWrapper(
        group_id = member.imGroupId,
        customer_id = member.customerId,
        customer_name = member.customerName,
        gender = member.customerGender,
        content = (conversation.last.content as? TextMessage)?.content ?: "",
        time = TimeUtils.getFriendlyTimeSpanByNow(conversation.last.sentTime),
        sentTime = conversation.last.sentTime,
        unread = conversation.unread.size,
        at_me = conversation.atMe
    )
}
