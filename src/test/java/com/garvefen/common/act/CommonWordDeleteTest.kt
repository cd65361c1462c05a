/*
 * Tests deleting a phrase on CommonWordActivity against served list and delete routes. Cancelling
 * the confirm popup must send no delete, and confirming sends one delete with the phrase's id.
 */
package com.garvefen.common.act

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.R
import com.garvefen.standin.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Deleting a common phrase: the list comes from the backend into the RecyclerView (shown through the
 * StateLayout), the delete asks in a confirm popup, cancel sends nothing and confirm sends the delete.
 */
@RunWith(RobolectricTestRunner::class)
class CommonWordDeleteTest : StandInTest() {
    private fun answerPopup(button: String) {
        // The popup's button text is clicked directly, without the 510 ms wait that tap helpers
        // use, and the looper is idled so the answer takes effect.
        ShadowDialog.getLatestDialog().window!!.decorView.withText(button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun deletes() = standIn.requests.filter { it.path == "/api/commonly/sentence/delete" }

    @Test
    fun deleteAsksFirst_cancelKeepsThePhrase_confirmDeletesIt() {
        serve(mapOf(
            "POST /api/commonly/sentence/list" to listOf(mapOf("id" to 7, "sentence" to "您好", "type" to 2), mapOf("id" to 8, "sentence" to "默认", "type" to 1)),
            "POST /api/commonly/sentence/delete" to ""
        ))
        val activity = Robolectric.buildActivity(CommonWordActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvWord)
        // Two phrases are served, but only the type 2 one is listed, so the list holds one row.
        waitFor("the phrase list") { list.adapter?.itemCount == 1 && list.childCount == 1 }
        assertEquals("您好", list.getChildAt(0).findViewById<TextView>(R.id.tvContent).text.toString())

        list.getChildAt(0).findViewById<View>(R.id.ivDel).performClick()
        answerPopup("取消")
        // The pause gives a wrongly sent request time to show up before the check.
        Thread.sleep(200)
        assertTrue(deletes().isEmpty())

        list.getChildAt(0).findViewById<View>(R.id.ivDel).performClick()
        answerPopup("确定")
        waitFor("the delete request") { deletes().isNotEmpty() }
        // The delete body carries the phrase id as a string.
        assertEquals("""{"id":"7"}""", deletes().single().json)
    }
}
