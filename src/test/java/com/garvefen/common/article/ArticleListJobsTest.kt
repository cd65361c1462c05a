/*
 * Drives the saved-article screen and the topic page it opens against routes given to serve, then
 * checks both what is shown and the requests recorded in standIn.requests. Screens are built from
 * explicit intents or from the intent the previous screen started. Each controller is closed after
 * the test, and the signed-in user in AppVm is put back. Rows are read only after waitFor sees the
 * expected item count with the last row bound, since loads finish asynchronously; the tall screen
 * qualifier gives the lists room for every row.
 */
package com.garvefen.common.article

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.R
import com.garvefen.common.article.act.ArticleDetailActivity
import com.garvefen.common.article.act.ArticleSaveActivity
import com.garvefen.common.article.act.SearchArticleActivity
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.standin.StandInTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Saved articles: list, remove, play the audio; topic browsing and search; each opening the article.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ArticleListJobsTest : StandInTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Captured when the test instance is built and restored in closeScreens, because the tests
     * replace AppVm's user.
     */
    private val user = AppVm.user.value

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        AppVm.user.value = user
    }

    /**
     * Matches the path exactly; query fields are read separately through query.
     */
    private fun requestsTo(path: String) = standIn.requests.filter { it.path == path }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun RecyclerView.row(i: Int, of: Int): View {
        // Waits until the adapter holds exactly of items and the last one has a view holder, so
        // any index below of already has a bound view.
        waitFor("$of rows") { adapter?.itemCount == of && findViewHolderForAdapterPosition(of - 1) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Each article carries this single topic, so its row shows a tag that topicPage can tap.
     */
    private val topic = mapOf("id" to 3, "subject_word" to "Sleep", "cover_image" to "")
    private fun article(id: Int, title: String, audio: String = "") = mapOf("id" to id, "title" to title, "is_big_pic" to 1,
        "audio_url" to audio, "read_count" to 5, "subjectWordList" to listOf(topic))

    private fun saved(): ArticleSaveActivity = start(ArticleSaveActivity::class.java, Intent(app, ArticleSaveActivity::class.java))

    @Test
    fun savedArticles_listRemoveAndPlay_andARowOpensTheArticle() {
        AppVm.user.value = User(customer_id = 9)
        val audio = "http://127.0.0.1:$port/sleep.mp3"
        val more = "http://127.0.0.1:$port/breath.mp3"
        // Registers a 1000 ms duration for each audio address so the shadow player has media info
        // when these sources are set.
        listOf(audio, more).forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
        serve(mapOf("POST /api/article/collect/list/" to listOf(article(42, "Sleep well", audio), article(43, "Walk more")),
            "POST /api/article/collect/remove" to "",
            "GET /api/article/list/audio" to listOf(mapOf("id" to 44, "title" to "Breathe", "audio_url" to more))))
        val s = saved()
        val list = s.findViewById<RecyclerView>(R.id.rvData)
        assertEquals("Walk more", list.row(1, of = 2).findViewById<TextView>(R.id.tv_top_title).text.toString())
        // customer_id comes from the User set above and is sent as a form field.
        assertEquals(listOf("9"), requestsTo("/api/article/collect/list/").single().form["customer_id"])

        // play: the row's article first, then the audio list fetched for it
        tap(list.row(0, of = 2).findViewById(R.id.llTopTime))
        // The player bar shows the tapped row's title, and the audio list is requested with that
        // article's id as a query field.
        waitFor("the player") { s.findViewById<TextView>(R.id.tvAudioTitle)?.text == "Sleep well" }
        assertEquals(listOf("42"), requestsTo("/api/article/list/audio").single().query["article_id"])
        // The play button now shows the pause label, so playback has started.
        assertEquals(s.getString(R.string.audio_pause), s.findViewById<TextView>(R.id.tvAudioPlay).text.toString())

        // Removes the second article; its request body is JSON holding the user and article ids.
        tap(list.row(1, of = 2).findViewById(R.id.tv_del))
        waitFor("the removal") { requestsTo("/api/article/collect/remove").isNotEmpty() }
        assertEquals("""{"customer_id":9,"article_id":43}""", requestsTo("/api/article/collect/remove").single().json)
        // Moves the looper clock half a second so a delayed reload posted after the removal can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // A second list request shows that the list is fetched again after the removal.
        waitFor("the list reloaded") { requestsTo("/api/article/collect/list/").size == 2 }

        // The served list is unchanged, so row 0 is still article 42, whose id goes to the detail
        // screen as a Long extra.
        tap(list.row(0, of = 2).findViewById(R.id.llContent))
        val next = shadowOf(s).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, next.component!!.className)
        assertEquals(42L, next.getLongExtra("id", 0))
    }

    /** A saved article's topic tag opens the topic page (ArticleSaveActivity is the one opener of it). */
    private fun topicPage(): SearchArticleActivity {
        val s = saved()
        // rvTopTheme is the tag list inside the first saved row, and it holds the article's single
        // topic.
        val tags = s.findViewById<RecyclerView>(R.id.rvData).row(0, of = 1).findViewById<RecyclerView>(R.id.rvTopTheme)
        tap(tags.row(0, of = 1))
        // Builds the topic page from the intent the tag tap started.
        return start(SearchArticleActivity::class.java, shadowOf(s).nextStartedActivity)
    }

    @Test
    fun topicPage_listsSubTopicsAndArticles_aSearchReplacesThem_andARowOpensTheArticle() {
        AppVm.user.value = User(customer_id = 9)
        serve(mapOf("POST /api/article/collect/list/" to listOf(article(42, "Sleep well")),
            "GET /api/subject/word/sub" to listOf(mapOf("id" to 31, "subject_word" to "Naps", "cover_image" to "")),
            "GET /api/article/list/subject" to listOf(article(50, "Deep sleep"), article(51, "Dreams")),
            "GET /api/article/search" to listOf(article(60, "Walking"))))
        val t = topicPage()
        // The header puts the topic's subject_word into the sentence.
        assertEquals("为您推荐Sleep文章", t.findViewById<TextView>(R.id.tvThemeTitle).text.toString())
        val subTopics = t.findViewById<RecyclerView>(R.id.rvThemeList)
        assertEquals("Naps", subTopics.row(0, of = 1).findViewById<TextView>(R.id.tvName).text.toString())
        // The topic id 3 is sent as the query field id when sub-topics are fetched.
        assertEquals(listOf("3"), requestsTo("/api/subject/word/sub").single().query["id"])
        val articles = t.findViewById<RecyclerView>(R.id.rvArticleList)
        assertEquals("Dreams", articles.row(1, of = 2).findViewById<TextView>(R.id.tv_top_title).text.toString())
        // The topic's articles are requested with both the topic id and the signed-in customer id.
        assertEquals(listOf(listOf("3"), listOf("9")), requestsTo("/api/article/list/subject").single().query
            .let { listOf(it["subject_id"], it["customer_id"]) })

        // a sub-topic opens its own topic page
        tap(subTopics.row(0, of = 1))
        val sub = shadowOf(t).nextStartedActivity
        // The sub-topic row passes its own id and word as extras.
        assertEquals(listOf(31L, "Naps"), listOf(sub.getLongExtra("themeId", 0), sub.getStringExtra("subjectWord")))

        val key = t.findViewById<EditText>(R.id.etKeyWord)
        key.setText("walk")
        // onEditorAction with the search action runs the editor listener the same way the
        // keyboard's search key would.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search result replaces the two topic articles, leaving one row.
        assertEquals("Walking", articles.row(0, of = 1).findViewById<TextView>(R.id.tv_top_title).text.toString())
        assertEquals(listOf("walk"), requestsTo("/api/article/search").single().query["word"])
        tap(articles.row(0, of = 1))
        val next = shadowOf(t).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, next.component!!.className)
        assertEquals(60L, next.getLongExtra("id", 0))
    }
}
