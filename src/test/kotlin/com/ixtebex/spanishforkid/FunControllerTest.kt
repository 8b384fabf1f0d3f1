/*
 * Drives the home topic grid, each topic's actions menu and the extra lessons list as Robolectric
 * activities, and asserts on views, adapters and the intents that clicks start. A test builds an
 * activity from an intent and clicks views. It then reads shadowOf(activity).nextStartedActivity
 * to see where the click leads, and often builds the next activity from that same intent, so
 * screens chain the way the app opens them. Progress and bookmarks live in the cache that
 * CachedData and getCache reach. Tests write done words there before a screen opens, so progress
 * bars and percentages have known values.
 */
package com.ixtebex.spanishforkid

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.vocab.AssetData
import app.vocab.CachedData
import app.vocab.getCache
import com.ixtebex.spanishforkid.funnyui.CompoundWordForm
import com.ixtebex.spanishforkid.funnyui.CuteLessonsForm
import com.ixtebex.spanishforkid.funnyui.GameKit
import com.ixtebex.spanishforkid.funnyui.GameEasyForm
import com.ixtebex.spanishforkid.funnyui.MatchGameNewForm
import com.ixtebex.spanishforkid.funnyui.MatrixGameForm
import com.ixtebex.spanishforkid.funnyui.ObjectListForm
import com.ixtebex.spanishforkid.funnyui.TopicActionsForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The topic grid, the topic menu and the extra lessons, as the home menu opens them. */
@RunWith(RobolectricTestRunner::class)
class FunControllerTest {
    /**
     * Application context for the intents and for CachedData.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, because the tests write done words and bookmarks into the cache and
     * later counts and percentages assume none are left over from another test.
     */
    @Before
    fun freshCache() = GameKit.freshCache()

    /**
     * Opens the topic grid. With bookmarked true it lists only bookmarked topics, as
     * bookmarkedTopicsFormTheirOwnGrid shows.
     */
    private fun grid(bookmarked: Boolean): FunController {
        // Gives every sound source 300 ms of media info, because ShadowMediaPlayer rejects a data
        // source it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val intent = Intent(app, FunController::class.java).putExtra("bookmarked", bookmarked)
        return Robolectric.buildActivity(FunController::class.java, intent).setup().get()
    }

    /**
     * Opens a topic's actions menu the way a grid click does, with the English topic name under
     * the "Topic" extra.
     */
    private fun topic(name: String) =
        Robolectric.buildActivity(TopicActionsForm::class.java, Intent(app, TopicActionsForm::class.java).putExtra("Topic", name)).setup().get()

    @Test
    fun gridSearchesAndOpensATopicWithItsProgress() {
        val words = AssetData.getTopicWords(app, "Animals")
        // Marks the first three Animals words done under the keys "animals" and "5", and sync
        // writes them before the grid reads them. The bar and the percentage below are built from
        // these three words.
        CachedData(app).apply { words.take(3).forEach { saveDoneWord(it, "animals", "5") }; sync() }
        val home = grid(false)
        val gridView = home.findViewById<GridView>(R.id.gridView)
        // With no search and no bookmark filter, the grid shows all 52 topics.
        assertEquals(52, gridView.adapter.count)
        val topics = (0 until gridView.adapter.count).map { gridView.adapter.getItem(it) as app.vocab.Topic }
        assertEquals(listOf("El invierno", "Los días de la semana"),
            listOf("Winter", "Days Of Week").map { title -> topics.first { it.englishTitle == title }.spanishTitle })
        home.findViewById<View>(R.id.btnSearch).performClick()
        // The search ignores case and matches inside the title: "ANIM" keeps both "Animals" and
        // "Sea Animals". The same adapter is filtered in place.
        home.findViewById<EditText>(R.id.textSearch).setText("ANIM")
        assertEquals(listOf("Animals", "Sea Animals"), (0 until gridView.adapter.count).map { (gridView.adapter.getItem(it) as app.vocab.Topic).englishTitle })
        // Creates the grid's child views so the first cell, now Animals, can be read.
        shadowOf(gridView).populateItems()
        val bar = gridView.getChildAt(0).findViewById<ProgressBar>(R.id.progressBar)
        // The bar's max is the topic's word count and its progress is the number of done words,
        // here 3.
        assertEquals(listOf(words.size, 3), listOf(bar.max, bar.progress))
        shadowOf(gridView).performItemClick(0)
        val menu = shadowOf(home).nextStartedActivity
        assertEquals(TopicActionsForm::class.java.name, menu.component!!.className)
        assertEquals("Animals", menu.getStringExtra("Topic"))

        val actions = Robolectric.buildActivity(TopicActionsForm::class.java, menu).setup().get()
        // The easy listening percentage is done words over all words. With 3 done out of, say, 20
        // words, 300.0 / 20 gives 15%.
        assertEquals("${Math.round(300.0 / words.size)}%", actions.findViewById<TextView>(R.id.pvListeningEasy).text.toString())
        actions.findViewById<View>(R.id.relListeningEasy).performClick()
        assertEquals(GameEasyForm::class.java.name, shadowOf(actions).nextStartedActivity.component!!.className)
        actions.findViewById<View>(R.id.relSoundMatchEasy).performClick()
        val match = shadowOf(actions).nextStartedActivity
        assertEquals(MatchGameNewForm::class.java.name, match.component!!.className)
        // The sound-match game starts from Animals with 4 words.
        assertEquals(listOf("Animals", 4), listOf(match.getStringExtra("Topic"), match.getIntExtra("words_count", 0)))
        actions.findViewById<View>(R.id.relDictionary).performClick()
        assertEquals(ObjectListForm::class.java.name, shadowOf(actions).nextStartedActivity.component!!.className)
        // the picture-word row's game plays long words too: Medicine's 12, 3 of them over 9 letters
        AssetData.getTopicWords(app, "Medicine").forEach { getCache()!!.saveDoneWord(it, "medicine", "9") }
        // With every Medicine word saved under "9", long ones included, the picture-word row shows
        // 100%.
        assertEquals("100%", topic("Medicine").findViewById<TextView>(R.id.pv1Pic1Word).text.toString())
    }

    @Test
    fun bookmarkedTopicsFormTheirOwnGrid() {
        val actions = topic("Flowers")
        // The bookmark button toggles. This click adds Flowers, and the click at the end of the
        // test removes it again.
        actions.findViewById<View>(R.id.btnBookmark).performClick()
        assertTrue(getCache()!!.isBookmarked("Flowers"))
        // With only Flowers bookmarked, the bookmarked grid holds just that topic.
        val gridView = grid(true).findViewById<GridView>(R.id.gridView)
        assertEquals(listOf("Flowers"), (0 until gridView.adapter.count).map { (gridView.adapter.getItem(it) as app.vocab.Topic).englishTitle })
        actions.findViewById<View>(R.id.btnBookmark).performClick()
        assertTrue(!getCache()!!.isBookmarked("Flowers"))
    }

    @Test
    fun topicRulesHideOrDisableRows() {
        // A topic named "-" hides the dictionary row and shows the disabled odd-one-out row.
        // Alphabet hides rel8 and shows the disabled hangman row.
        val all = topic("-")
        assertEquals(View.GONE, all.findViewById<View>(R.id.relDictionary).visibility)
        assertEquals(View.VISIBLE, all.findViewById<View>(R.id.relOddOneOutDisabled).visibility)
        val alphabet = topic("Alphabet")
        assertEquals(View.GONE, alphabet.findViewById<View>(R.id.rel8).visibility)
        assertEquals(View.VISIBLE, alphabet.findViewById<View>(R.id.relHangmanDisabled).visibility)
    }

    @Test
    fun extraLessonsOpenTheirTopicOrGame() {
        val home = grid(false)
        home.findViewById<View>(R.id.relMoreLessons).performClick()
        // The More lessons row starts CuteLessonsForm, which is built here from that same intent.
        val lessons = Robolectric.buildActivity(CuteLessonsForm::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = lessons.findViewById<ListView>(R.id.lstList)
        assertEquals(13, list.adapter.count)
        // Each of the 13 items is clicked in turn. An item that opens a topic carries a "Topic"
        // extra; any other item is recorded by its activity's short class name.
        val opened = (0 until list.adapter.count).map {
            shadowOf(list).performItemClick(it)
            shadowOf(lessons).nextStartedActivity.let { i -> i.getStringExtra("Topic") ?: i.component!!.shortClassName }
        }
        // The first lesson opens the matrix game directly, with no topic.
        assertEquals(".funnyui.MatrixGameForm", opened[0])
        assertTrue(opened.containsAll(listOf("HealthyBreakfast", "PrepositionsOfPlace", ".funnyui.PluralNounsForm", ".funnyui.CompoundWordForm")))
    }
}
