/*
 * Covers opening a meeting from outside the app and the meeting-history list. A WeChat
 * show-message intent, built with the SDK's own request bundle, goes to WXEntryActivity. That
 * activity finishes and starts LoginActivity when no token is saved. With a token, it starts
 * MainActivityII with the room info as a query parameter, which then starts RoomIntroduceActivity
 * and loads the detail. The list tests start MeetHistoryActivity with a state argument and wait
 * until its SmartRefreshLayout is idle. They then pull up for more pages while changing the served
 * answer, and read back which page numbers were requested. Every screen built here is added to
 * screens so that the base class destroys it after the test.
 */
package com.garvefen.roommeet.call

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.garvefen.common.data.SpHelper
import com.garvefen.healthdoctor.act.LoginActivity
import com.garvefen.healthdoctor.act.MainActivityII
import com.garvefen.healthdoctor.wxapi.WXEntryActivity
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.activity.MeetHistoryActivity
import com.garvefen.roommeet.call.activity.RoomIntroduceActivity
import com.garvefen.roommeet.call.fragment.MeetHistoryFrament
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import com.tencent.mm.opensdk.channel.a.b as WxCheckSum

/**
 * A meeting opened from a WeChat message (WXEntryActivity's show-message request) and from the
 * cxhealth://…/doctorOpen deep link that MainActivityII receives and hands to RouterUtil; MeetHistoryActivity
 * hosting the meeting list.
 */
// The WeChat SDK's classes carry no stack map frames, which this JVM's verifier wants; instrumented, they get them
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
@RunWith(RobolectricTestRunner::class)
class MeetingOpenJobsTest : MeetingTest() {
    /**
     * Sent as the message's messageExt and expected back unchanged as the deep link's roomInfo
     * parameter; pageparams is a JSON string nested inside JSON, hence the escaped quotes, and
     * names room 5, the room whose detail is served below.
     */
    private val roomInfo = """{"type":1,"pageparams":"{\"roomId\":5}"}"""

    @Before
    fun setUp() {
        // Every test here runs as doctor 7, who is host and owner of the room served in the first
        // test.
        logIn(7)
    }

    /**
     * Empties the token the first test saves, so the next test does not start with it.
     */
    @After
    fun forgetToken() = SpHelper.saveToken("")

    /** The show-message request as WeChat hands it to the app: the SDK's own request bundle, token and checksum. */
    private fun fromWeChat(messageExt: String): Intent {
        // toBundle writes the request into extras under the SDK's own keys, so WXEntryActivity can
        // read it back as a ShowMessageFromWX request.
        val extras = Bundle()
        ShowMessageFromWX.Req().apply { message = WXMediaMessage().apply { this.messageExt = messageExt } }.toBundle(extras)
        // The same content and package name go into the extras and into the checksum computed on
        // the last line.
        val content = "weixin://showmessage"
        val weChat = "com.tencent.mm"
        return Intent(app, WXEntryActivity::class.java).putExtras(extras)
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            .putExtra(ConstantsAPI.CONTENT, content)
            .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
            .putExtra(ConstantsAPI.APP_PACKAGE, weChat)
            .putExtra(ConstantsAPI.CHECK_SUM, WxCheckSum.a(content, Build.SDK_INT, weChat))
    }

    /**
     * Builds WXEntryActivity, expects it to finish at once, and returns the first activity it
     * started.
     */
    private fun openedFrom(intent: Intent): Intent {
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().also { screens += it }.get()
        assertTrue(entry.isFinishing)
        return shadowOf(entry).nextStartedActivity
    }

    @Test
    fun weChatMessage_opensTheMeetingThroughTheDeepLink_andLoginFirstWithoutAToken() {
        serve(mapOf("GET /api/video/room/detail/5" to mapOf("roomId" to 5, "roomName" to "周会5", "state" to 0, "joinType" to 0,
            "hostId" to 7, "owner" to member(7, true), "members" to listOf(member(7, true)))))
        // With an empty token, the message leads to LoginActivity instead of the meeting.
        SpHelper.saveToken("")
        assertEquals(LoginActivity::class.java.name, openedFrom(fromWeChat(roomInfo)).component!!.className)

        // With a token, the same message becomes an intent to MainActivityII that carries roomInfo
        // verbatim.
        SpHelper.saveToken("tk7")
        val link = openedFrom(fromWeChat(roomInfo))
        assertEquals(MainActivityII::class.java.name, link.component!!.className)
        assertEquals(roomInfo, link.data!!.getQueryParameter("roomInfo"))
        // the same link from outside the app reaches MainActivityII through its intent filter
        val view = Intent(Intent.ACTION_VIEW, link.data)
        assertEquals(MainActivityII::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)

        val main = Robolectric.buildActivity(MainActivityII::class.java, link).setup().also { screens += it }.get()
        // MainActivityII may start other screens when it launches, so started intents are drained
        // until the one for RoomIntroduceActivity; generateSequence stops at the first null, so
        // first() throws if that intent never comes.
        val detail = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == RoomIntroduceActivity::class.java.name }
        val screen = Robolectric.buildActivity(RoomIntroduceActivity::class.java, detail).setup().also { screens += it }.get()
        // The title is only filled once the detail answer arrives, so it is waited for rather than
        // read at once.
        waitFor("the meeting's detail") { screen.findViewById<android.widget.TextView>(R.id.room_title)?.text?.toString() == "周会5" }
        // Exactly one request reached the room API, the detail of room 5; a join or a second
        // detail call would fail this.
        assertEquals(listOf("/api/video/room/detail/5"), standIn.requests.map { it.path }.filter { it.startsWith("/api/video/room/") })
    }

    @Test
    fun meetHistoryActivity_hostsTheMeetingListItIsStartedWith() {
        // A single page holding one meeting with state 2.
        serve(mapOf("POST /api/video/room/brief/pageList" to mapOf("current" to 1, "pages" to 1, "records" to listOf(
            mapOf("roomId" to 6, "roomName" to "周会6", "state" to 2, "estimateTime" to 1_700_000_000_000L, "hostName" to "王医生")))))
        // The state argument picks the kind of meeting the list asks for, and it must appear in
        // the request body.
        val args = Bundle().apply { putInt("state", 2) }
        val intent = QMUIFragmentActivity.intentOf(app, MeetHistoryActivity::class.java, MeetHistoryFrament::class.java, args)
        val screen = Robolectric.buildActivity(MeetHistoryActivity::class.java, intent).setup().also { screens += it }.get()
        // The list fills after delayed posts, so each check moves the main looper's clock on by
        // 100 ms.
        waitFor("the ended meetings") { looper.idleFor(Duration.ofMillis(100)); screen.window.decorView.withText("周会6") != null }
        val sent = standIn.requests.first { it.path == "/api/video/room/brief/pageList" }
        assertEquals(2, JSONObject(sent.json!!).getInt("state"))
    }

    /**
     * Builds a page answer from the current page, the total pages and one record per name; every
     * record has the same room id and state 2, and no names gives an empty records list.
     */
    private fun meetings(current: Int, pages: Int, vararg names: String) = mapOf("current" to current, "pages" to pages,
        "records" to names.map { mapOf("roomId" to 6, "roomName" to it, "state" to 2, "estimateTime" to 1_700_000_000_000L) })

    /** The ended meetings' list in MeetHistoryActivity, once its first page has arrived. */
    private fun endedMeetings(): SmartRefreshLayout {
        val args = Bundle().apply { putInt("state", 2) }
        val intent = QMUIFragmentActivity.intentOf(app, MeetHistoryActivity::class.java, MeetHistoryFrament::class.java, args)
        val screen = Robolectric.buildActivity(MeetHistoryActivity::class.java, intent).setup().also { screens += it }.get()
        // Waits both for a request to have gone out and for the layout to be back at
        // RefreshState.None, so the first load has ended before any load-more.
        waitFor("the first page") { looper.idleFor(Duration.ofMillis(100)); standIn.requests.isNotEmpty() && screen.findViewById<SmartRefreshLayout>(R.id.meetSr).state == RefreshState.None }
        return screen.findViewById(R.id.meetSr)
    }

    /** Pulls up for the next page as a user does at the list's bottom. */
    private fun loadMore(list: SmartRefreshLayout) {
        looper.idleFor(Duration.ofSeconds(2)) // the last load's footer closes first
        // autoLoadMore returns false when the layout does not start a load, which fails the test
        // here.
        assertTrue(list.autoLoadMore())
        waitFor("the footer to close") { looper.idleFor(Duration.ofMillis(100)); list.state == RefreshState.None }
    }

    /**
     * The page number of every list request, in send order, read from each request's JSON body.
     */
    private fun pagesAsked() = standIn.requests.filter { it.path == "/api/video/room/brief/pageList" }.map { JSONObject(it.json!!).getInt("page") }

    @Test
    fun meetingList_aFailedNextPageIsAskedForAgain() {
        // Three pages in total, so a page exists after page 1.
        serve(mapOf("POST /api/video/room/brief/pageList" to meetings(1, 3, "周会1")))
        val list = endedMeetings()
        // The next answer is replaced by an error body with code 500, so the load of page 2 fails.
        answer("POST /api/video/room/brief/pageList", mapOf("\$body" to mapOf("code" to 500, "msg" to "服务繁忙")))
        loadMore(list)
        answer("POST /api/video/room/brief/pageList", meetings(2, 3, "周会2"))
        loadMore(list)
        assertTrue(list.withText("周会2") != null)
        // Page 1 on open, page 2 that failed, then page 2 again: the failed page is not skipped.
        assertEquals(listOf(1, 2, 2), pagesAsked())
    }

    @Test
    fun meetingList_aLoadMoreWithNoFurtherPageClosesTheFooter() {
        // Page 1 of 0 pages with no records, so nothing lies beyond it.
        serve(mapOf("POST /api/video/room/brief/pageList" to meetings(1, 0)))
        val list = endedMeetings()
        loadMore(list)
        // The load-more closes without sending a request for page 2.
        assertEquals(listOf(1), pagesAsked())
    }
}
