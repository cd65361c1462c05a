package com.garvefen.healthdoctor

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.putBoolean
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.bean.User
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.act.ArticleActivity
import com.garvefen.healthdoctor.act.FdtListActivity
import com.garvefen.healthdoctor.act.UploadFileActivity
import com.garvefen.healthdoctor.act.UploadFileConfirm
import com.garvefen.healthdoctor.act.ZXOrderActivity
import com.garvefen.healthdoctor.home.fragment.HomeFragment
import com.garvefen.healthdoctor.sysMsg.act.MessageActivity
import com.garvefen.healthdoctor.vm.DoctorVM
import com.garvefen.standin.StandInTest
import com.jeremyliao.liveeventbus.LiveEventBus
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.message.TextMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The old home page (HomeFragment, B10): greeting, order and message counts, the team, order, upload, article and
 * message entries; its banner opens the banner's page (P4).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class OldHomeJobsTest : StandInTest() {
    private val screens = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val user = AppVm.user.value

    private val home = mapOf(
        "GET /api/greetings/doctor/get" to mapOf("content" to "今天也要加油"),
        "POST /api/appoint/doctor/msg" to mapOf("confirm" to 3, "exec" to 0, "finish" to 9),
        "POST /api/project/doctor/term/all" to listOf(mapOf("termId" to 1, "termName" to "控糖营", "groupImIds" to listOf("p1"))),
        "POST /api/banner/list_v1_4" to listOf(mapOf("id" to 1, "bannerTitle" to "会员权益",
            "thumbUrl" to "http://127.0.0.1:$port/files/b.png", "redirectValue" to "https://www.healthapp.example/profit/"))
    )

    @Before
    fun logIn() {
        AppVm.user.value = User(doctor_id = 7, doctor_name = "王医生", showProject = true)
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        AppVm.user.value = user
        sp("chat_sp_group").putInt("7_official_message_num", 0)
        sp().putBoolean("is_not_prompt", false)
    }

    /** Shows HomeFragment the way a host shows a fragment: in FragContainerActivity. */
    private fun home(): FragContainerActivity {
        FragContainerActivity.start("首页", HomeFragment::class.java.name)
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(FragContainerActivity::class.java, intent).setup().also { screens += it }.get()
    }

    private fun requestsTo(path: String) = standIn.requests.filter { it.path == path }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun opened(host: Activity, id: Int, cls: Class<*>): Intent {
        host.findViewById<View>(id).performClick()
        val next = shadowOf(host).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return next
    }

    @Test
    fun homeShowsTheGreetingAndCountsAndItsEntriesOpenTheirScreens() {
        fun members(group: String) = listOf(mapOf("customerId" to 11, "customerName" to "会员甲", "imGroupId" to group))
        serve(home + mapOf("GET /new/api/doctorGroup/customerList/1" to members("Z1"),
            "GET /new/api/doctorGroup/customerList/0" to members("S1")))
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("7"), ImConnectListener())
        for (group in listOf("Z1", "Z1", "S1"))
            RongRelay.deliver(ConversationType.GROUP, group, "11", TextMessage.obtain("您好").apply { extra = "{}" })
        sp("chat_sp_group").putInt("7_official_message_num", 4)
        val host = home()
        waitFor("the greeting") { host.text(R.id.tv_greetings) == "今天也要加油" }
        assertEquals("王医生老师，您好！", host.text(R.id.tv_user_name))
        waitFor("the order counts") { host.text(R.id.tvWaitConfirmNum) == "3" }
        assertEquals(listOf("7"), requestsTo("/api/appoint/doctor/msg").last().form["doctor_id"])
        assertEquals(View.INVISIBLE, host.findViewById<View>(R.id.tvWaitExeNum).visibility)
        assertEquals(3, sp().getInt("unread_number_order", 0))
        val projects = host.findViewById<RecyclerView>(R.id.rv_project_list)
        waitFor("the project") { projects.adapter?.itemCount == 1 }
        assertEquals(listOf("p1"), AppVm.projectGroupImIdsList.distinct())

        // message counts: official messages, the consult and service groups' unread ones, and the reminders refetched
        assertEquals("4", host.text(R.id.tv_official_message_num))
        DoctorVM.getAllMembers() // as the main screen loads the members
        DoctorVM.getAllMemberSimpleCst()
        waitFor("the unread counts") { host.text(R.id.tvMsgNum) == "2" && host.text(R.id.tv_msg_service_num) == "1" }
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.tv_msg_service_num).visibility)
        LiveEventBus.get<Any>("fdtChangeImRemind").post("")
        LiveEventBus.get<Any>("cstChangeImRemind").post("")
        waitFor("the reminders") { requestsTo("/api/fdt/doctor-remind").isNotEmpty() && requestsTo("/api/cst/doctor-remind").isNotEmpty() }

        assertEquals(true, opened(host, R.id.tv_service_team, FdtListActivity::class.java).getBooleanExtra("is_service", false))
        assertEquals(false, opened(host, R.id.tv_my_team, FdtListActivity::class.java).getBooleanExtra("is_service", true))
        assertEquals(listOf(1, 2, 3), listOf(R.id.tvWaitConfirm, R.id.tvWaitExe, R.id.tvOver)
            .map { opened(host, it, ZXOrderActivity::class.java).getIntExtra("state", 0) })
        // the terms are asked for until the doctor chooses not to be asked again
        assertEquals(1, opened(host, R.id.llUploadPlatform, UploadFileConfirm::class.java).getIntExtra("xy_type", 0))
        sp().putBoolean("is_not_prompt", true)
        opened(host, R.id.llUploadPlatform, UploadFileActivity::class.java)
        opened(host, R.id.llPostArticle, ArticleActivity::class.java)
        opened(host, R.id.rl_official_message, MessageActivity::class.java)
    }

    @Test
    fun aBannerOpensItsPageUnderItsTitle() {
        serve(home)
        val host = home()
        fun View.bannerImage(): ImageView? = when {
            this is ImageView && hasOnClickListeners() && isShown -> this
            this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).bannerImage() }
            else -> null
        }
        val banner = host.findViewById<View>(R.id.topBannerV)
        waitFor("the banner") { banner.bannerImage() != null }
        banner.bannerImage()!!.performClick()
        val page = shadowOf(host).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals("会员权益" to "https://www.healthapp.example/profit/", page.getStringExtra("title") to page.getStringExtra("url"))
    }
}
