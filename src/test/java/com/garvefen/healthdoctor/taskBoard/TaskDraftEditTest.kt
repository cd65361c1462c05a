/*
 * Opens `TaskCreateFragment` with a `matterId` argument and checks two things: the draft fetched
 * from the served matter fills the form, and pressing save posts it back under the same id. The
 * fetched draft's values (id 9, demand customer 3, remark, material URL) reappear in the saved
 * JSON body.
 */
package com.garvefen.healthdoctor.taskBoard

import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.fragment.TaskCreateFragment
import com.garvefen.standin.StandInTest
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A draft matter opens in TaskCreateFragment with its matterId (as its 待发布 row does), and 保存 posts it back. */
@RunWith(RobolectricTestRunner::class)
class TaskDraftEditTest : StandInTest() {
    /**
     * Held so `closeScreen` can tear the activity down even when an assertion fails midway.
     */
    private var screen: ActivityController<FragmentCommonActivity>? = null

    @After
    fun closeScreen() { screen?.pause()?.stop()?.destroy() }

    @Test
    fun draftIsLoadedIntoTheForm_andSavedUnderItsId() {
        // Only two routes are served: the draft fetch for id 9 and an empty answer to the save.
        serve(mapOf("GET /new/api/matter/9" to mapOf("matterId" to 9, "matterName" to "M9", "remark" to "要做的事", "self" to 0,
            "sourceId" to 0, "demandCustomerId" to 3, "demandCustomer" to mapOf("customerName" to "甲"),
            "serviceCustomerInfo" to mapOf("customerName" to "乙", "telNumber" to "13800000000", "gender" to 1),
            "materials" to listOf(mapOf("fileName" to "a.pdf", "fileUrl" to "http://127.0.0.1/a.pdf"))),
            "POST /new/api/matter/addOrUpdate" to ""))
        val app = RuntimeEnvironment.getApplication()
        // The `matterId` of 9 in the arguments is what makes the form fetch the draft instead of
        // starting blank.
        val intent = QMUIFragmentActivity.intentOf(app, FragmentCommonActivity::class.java, TaskCreateFragment::class.java,
            Bundle().apply { putInt("matterId", 9) })
        val host = Robolectric.buildActivity(FragmentCommonActivity::class.java, intent).also { screen = it }.setup().get()
        // Before the view exists, `?.text.toString()` yields "null", so the wait simply keeps
        // polling.
        waitFor("the draft") { host.findViewById<EditText>(R.id.etTaskTit)?.text.toString() == "M9" }
        host.findViewById<android.view.View>(R.id.btnSave).performClick()
        // The host finishing is the sign that the save's answer came back.
        waitFor("the save") { host.isFinishing }
        val sent = JSONObject(standIn.requests.single { it.path == "/new/api/matter/addOrUpdate" }.json!!)
        // The id 9, state 0 and demand customer 3 all come from the served draft.
        assertEquals(listOf(9, 0, 3), listOf(sent.getInt("matterId"), sent.getInt("state"), sent.getInt("demandCustomerId")))
        assertEquals("要做的事", sent.getString("remark"))
        assertEquals("http://127.0.0.1/a.pdf", sent.getJSONArray("materials").getJSONObject(0).getString("fileUrl"))
        // Draining the looper runs any work still posted after finishing, before `@After` destroys
        // the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
