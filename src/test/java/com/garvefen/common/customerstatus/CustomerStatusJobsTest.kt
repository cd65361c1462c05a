package com.garvefen.common.customerstatus

import android.content.Intent
import android.widget.TextView
import com.garvefen.common.R
import com.garvefen.common.act.WebActivity
import com.garvefen.common.bean.User
import com.garvefen.common.constant.LoginConstant
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.vm.AppVm
import com.garvefen.standin.StandInTest
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The membership-status dialog: the card-date push asks customer/status and the dispatcher shows the
 * dialog for the status over the screen on top.
 */
@RunWith(RobolectricTestRunner::class)
class CustomerStatusJobsTest : StandInTest() {
    /**
     * Read when the test instance is built, before any test sets its own user, so restore can put
     * back whatever the process held.
     */
    private val user = AppVm.user.value
    /**
     * Stays null until a test builds its screen, and restore's safe calls let a test that fails
     * before setup still tear down.
     */
    private var screen: ActivityController<WebActivity>? = null

    @After
    fun restore() {
        // Steps the activity through pause, stop and destroy in lifecycle order so the next test
        // starts without a live WebActivity.
        screen?.pause()?.stop()?.destroy()
        AppVm.user.value = user
        // The second test sets this to 1, and a failure before the queue ends would leave it there
        // for later tests.
        LoginConstant.loginFrom = 0
    }

    @Test
    fun cardDatePush_showsTheStatusDialog_andClosingItEndsTheQueue() {
        AppVm.user.value = User(customer_id = 9)
        // With enable false the expected dialog is the service-paused one checked below.
        serve(mapOf("POST /api/customer/status" to mapOf("enable" to false, "pass_time" to false)))
        screen = Robolectric.buildActivity(WebActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)).setup()
        // Clears relay state from earlier tests before connecting with a token the relay itself
        // issued.
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
        RongRelay.deliver(ConversationType.PUSH_SERVICE, "9", "9", "RC:HealthCustomerMsg",
            """{"msgType":"TYPE_CUSTOMER:CARD_DATE","value":"会员卡到期"}""")
        // The status request and the dialog arrive asynchronously, so this polls until the latest
        // dialog has its content view.
        waitFor("the status dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_content) != null }
        // The customer_id 9 set above goes out as the form field id.
        assertEquals(listOf("9"), standIn.requests.single { it.path == "/api/customer/status" }.form["id"])
        val dialog = ShadowDialog.getLatestDialog()
        // Type1Dialog: service paused
        assertEquals("您的服务已暂停，如有任何疑问，请拨打我们的客服电话", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        assertEquals(listOf("我知道了", "拨打电话"), listOf(R.id.tv_cancel, R.id.tv_ok).map { dialog.findViewById<TextView>(it).text.toString() })
        // Exactly one entry is queued while the dialog is up.
        assertEquals(1, DialogDispatcher.mutableListInterceptor.size)
        dialog.findViewById<TextView>(R.id.tv_cancel).performClick()
        waitFor("the queue ended") { DialogDispatcher.mutableListInterceptor.isEmpty() }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun afterLoginFromSource1_theCardReminderStillShows_andWithNothingToShowTheQueueStillEnds() {
        AppVm.user.value = User(customer_id = 9)
        // The reminder text asserted below contains 7, which matches termDays here.
        serve(mapOf("POST /api/customer/status" to mapOf("enable" to true, "pass_time" to false, "card_prop" to 5, "termDays" to 7)))
        screen = Robolectric.buildActivity(WebActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)).setup()
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
        // A local function, so both rounds deliver an identical push.
        fun cardDatePush() = RongRelay.deliver(ConversationType.PUSH_SERVICE, "9", "9", "RC:HealthCustomerMsg",
            """{"msgType":"TYPE_CUSTOMER:CARD_DATE","value":"会员卡到期"}""")
        // Set before the push, because this reminder path is entered only after a login from
        // source 1.
        LoginConstant.loginFrom = 1
        cardDatePush()
        waitFor("the card reminder") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_content) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tv_content).text.toString().contains("7天专属会员体验卡"))
        dialog.findViewById<TextView>(R.id.tv_cancel).performClick()
        waitFor("the queue ended") { DialogDispatcher.mutableListInterceptor.isEmpty() }
        // the reminder is given once, so the next status has nothing to show
        LoginConstant.loginFrom = 1
        cardDatePush()
        // Waiting for the second request first keeps the empty-queue check below from passing on
        // the first round's state.
        waitFor("the second status") { standIn.requests.count { it.path == "/api/customer/status" } == 2 }
        waitFor("the queue ended again") { DialogDispatcher.mutableListInterceptor.isEmpty() && LoginConstant.loginFrom == 0 }
    }
}
