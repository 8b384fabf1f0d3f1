/*
 * Tests the word list screen and the WordMeaningDialog. The list holds AssetData's words for the
 * all-topics key "-" in their given order. The search box filters them, and the clear button
 * restores them. Meanings come from a StandInServer that runs once for the whole class.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.vocab.AssetData
import app.vocab.VocabWord
import app.vocab.WordMeaningDialog
import com.ixtebex.spanishforkid.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WordListActivityTest {
    companion object {
        private lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = StandInServer.start(File("stubs/server")) }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    private val ctx = RuntimeEnvironment.getApplication()

    /** As StartScreenForm opens it: no extras. */
    private fun open() = Robolectric.buildActivity(WordListActivity::class.java, Intent(ctx, WordListActivity::class.java)).setup().get()

    /**
     * Reads the words the list currently shows, so the result reflects the search filter.
     */
    private fun ListView.words() = (0 until count).map { (adapter.getItem(it) as VocabWord).word }

    @Test
    fun listsTheWordsOfAllTopicsAndSearchesThem() {
        val screen = open()
        val list = screen.findViewById<ListView>(R.id.lstList)
        val all = AssetData.getTopicWords(ctx, "-")
        assertEquals(all.map { it.word }, list.words())
        assertTrue("words of many topics", all.map { it.topic }.toSet().size > 10)
        val row = list.adapter.getView(0, null, list)
        // Row views come straight from the adapter; here the test checks the first word's phonetic
        // text.
        assertEquals(all[0].phonetic, row.findViewById<TextView>(R.id.phonic).text.toString())

        screen.findViewById<EditText>(R.id.txtSearch).setText("GAT")
        val found = list.words()
        // The search is typed as GAT and matches gat, so it ignores case, and every hit contains
        // it.
        assertTrue(found.contains("gato") && found.all { it.lowercase().contains("gat") })
        screen.findViewById<android.view.View>(R.id.clearbutton).performClick()
        assertEquals(all.size, list.count)

        list.adapter.getView(0, null, list).findViewById<TextView>(R.id.imgImage).performClick()
        // Idle the main looper before looking for the dialog that the tap opens.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.image) != null)
    }

    private fun meaning(word: String): String {
        val dialog = WordMeaningDialog(open(), word)
        dialog.show()
        val content = dialog.findViewById<TextView>(R.id.txtContent)
        // Waits until the dialog has replaced LOADING... with the server's answer.
        StandIn.idleUntil { content.text.toString() != "LOADING..." }
        return content.text.toString()
    }

    @Test
    fun theDictionaryShowsAWordsMeaningsAndSaysWhenItHasNone() {
        val dog = meaning("Dog ")
        assertTrue(dog, dog.contains("noun") && dog.contains("an animal kept as a pet"))
        assertTrue(dog, dog.contains("Synonyms: hound, doggy") && dog.contains("The dog wags its tail"))
        // A word with no entries shows NOT FOUND; trim drops any whitespace around it.
        assertEquals("NOT FOUND", meaning("xylograph").trim())
    }
}
