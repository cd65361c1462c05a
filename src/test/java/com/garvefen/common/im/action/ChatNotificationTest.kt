package com.garvefen.common.im.action

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Observer
import com.garvefen.common.R
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.im.bean.ImMemberInfo
import com.garvefen.common.im.bean.User
import com.garvefen.common.network.model.Resource
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.vm.DoctorVM
import com.garvefen.standin.StandInTest
import com.google.gson.Gson
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.message.TextMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Chat notifications shown while the app is in front on another screen: each opens its own chat, a group's
 * carries the member of that group and the group's name, and the chat it opens sends under that name.
 */
@RunWith(RobolectricTestRunner::class)
class ChatNotificationTest : StandInTest() {
    /**
     * Activities started by the second test, collected here so closeScreens can tear them all
     * down.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * A no-op observer: observeForever keeps memberSimpleList active while the members load, and
     * closeScreens removes it.
     */
    private val members = Observer<Resource<List<ImMemberInfo>>> {}

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        DoctorVM.memberSimpleList.removeObserver(members)
        // the member list is the process's: the next test loads its own
        DoctorVM.memberSimpleList.setSource(null)
        DoctorVM.memberSimpleList.value = Resource.loading(null)
    }

    private fun member(group: String, id: Int) = mapOf("customerId" to id, "customerCode" to "M$id", "customerName" to "会员$id", "imGroupId" to group)

    /**
     * Builds the extra from the sender, so sender must be numeric, because toLong throws
     * otherwise.
     */
    private fun deliver(type: ConversationType, target: String, sender: String, groupName: String) =
        RongRelay.deliver(type, target, sender, TextMessage.obtain("您好").apply {
            extra = Gson().toJson(ExtraInfo(User(customer_name = "会员$sender", customer_id = sender.toLong()), group_name = groupName, message_type = "text"))
        })

    @Test
    fun aGroupMessageWithoutExtraIsNotified_andSoAreMessagesWhileTheAppIsInTheBackgroundOnTheChat() {
        serve(emptyMap())
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
        // This is the common bean User, not the IM one. It is both saved and set on AppVm.user.
        com.garvefen.common.bean.User(doctor_id = 88, doctor_name = "王医生", fdtId = "3").let { AppVm.saveUser(it); AppVm.user.value = it }
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        fun shown() = shadowOf(manager).allNotifications.size

        // another screen in front: a group message without extra is notified all the same
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        // A message with no extra at all.
        RongRelay.deliver(ConversationType.GROUP, "GROUP_1", "21", TextMessage.obtain("没有附加信息"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shown())

        // the app goes to the background from the chat, which stays the top screen: messages are notified
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("group_id", "GROUP_1").putExtra("fdt_id", "3").putExtra("is_service", false)).setup()
        // The chat was built after the plain activity, so it stays the top screen when both are
        // stopped.
        other.pause().stop()
        chat.pause().stop()
        deliver(ConversationType.PRIVATE, "31", "31", "")
        deliver(ConversationType.GROUP, "GROUP_1", "21", "一组")
        shadowOf(Looper.getMainLooper()).idle()
        // One earlier notification plus the two just delivered.
        assertEquals(3, shown())
        chat.destroy()
        other.destroy()
    }

    @Test
    fun eachNotificationOpensItsOwnChat_aGroupsCarriesItsMemberAndName_andTheChatSendsUnderIt() {
        // Answers the member-list request with one member in each group.
        serve(mapOf("GET /new/api/doctorGroup/customerList/1" to listOf(member("GROUP_1", 21), member("GROUP_2", 22))))
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
        AppVm.connectData.value = 0
        com.garvefen.common.bean.User(doctor_id = 88, doctor_name = "王医生", fdtId = "3").let { AppVm.saveUser(it); AppVm.user.value = it }
        // the doctor's members, as the member list loads them
        DoctorVM.memberSimpleList.observeForever(members)
        DoctorVM.getAllMembers()
        // Waits until both served members have loaded.
        waitFor("the members") { DoctorVM.memberSimpleList.value?.data?.size == 2 }
        // A plain activity in front, so no chat screen is showing when the messages arrive.
        screens += Robolectric.buildActivity(Activity::class.java).setup()

        deliver(ConversationType.GROUP, "GROUP_1", "21", "一组")
        deliver(ConversationType.GROUP, "GROUP_2", "22", "二组")
        deliver(ConversationType.PRIVATE, "31", "31", "")
        deliver(ConversationType.PRIVATE, "32", "32", "")
        shadowOf(Looper.getMainLooper()).idle()

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Takes each notification's PendingIntent and gets the intent it would start.
        val opened = shadowOf(manager).allNotifications.map { shadowOf(it.contentIntent).savedIntent }
        // Notification order is not asserted, so group intents are sorted by group id before
        // comparing.
        val groups = opened.filter { it.hasExtra("group_id") }.sortedBy { it.getStringExtra("group_id") }
        assertEquals(listOf(listOf("GROUP_1", "21", "一组"), listOf("GROUP_2", "22", "二组")),
            groups.map { listOf(it.getStringExtra("group_id"), it.getStringExtra("member_id"), it.getStringExtra("group_name")) })
        // Private chats are marked with is_private and carry the sender as member_id.
        assertEquals(setOf("31", "32"), opened.filter { it.getBooleanExtra("is_private", false) }.map { it.getStringExtra("member_id") }.toSet())

        // Copies GROUP_1's intent so the chat opens exactly as that notification would open it.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(groups[0])).setup().also { screens += it }.get()
        chat.findViewById<EditText>(R.id.etChat).setText("请按时用药")
        chat.findViewById<View>(R.id.tvSend).performClick()
        // Sending is asynchronous, so this polls the relay's sent list.
        waitFor("the sent text") { RongRelay.sent().isNotEmpty() }
        val sent = RongRelay.sent().single().content() as TextMessage
        // The group name from the notification's intent ends up in the extra of the outgoing
        // message.
        assertEquals("一组", Gson().fromJson(sent.extra, ExtraInfo::class.java).group_name)
    }
}
