/*
 * Opens ObjectListForm with a Topic extra and checks its word grid against getTopicWords. It then
 * checks that tapping a cell, or the header picture, plays the right asset sound. Every
 * MediaPlayer created is captured through ShadowMediaPlayer's create listener. Asset file
 * descriptors become data sources that name their offset, so the test compares what was played
 * with the offset of the expected mp3 in the assets.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.TextView
import app.vocab.getTopicWords
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ObjectListFormTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** As TopicActionsForm opens it: the "Topic" extra. */
    private fun open(topic: String) =
        Robolectric.buildActivity(ObjectListForm::class.java, Intent(ctx, ObjectListForm::class.java).putExtra("Topic", topic)).setup().get()

    @Test
    fun showsTheTopicsWordsAndATapPlaysOne() {
        val players = ArrayList<ShadowMediaPlayer>()
        // Players are added in creation order, so last() is the most recent one.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // Every source gets 60 s of media info so the shadow player can prepare and start it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Each descriptor becomes a string holding its start offset, and that offset is what tells
        // the audio assets apart below.
        DataSource.setFileDescriptorTransform { _, offset -> "asset at $offset" }

        val screen = open("Animals")
        val words = getTopicWords(ctx, "Animals")
        val grid = screen.findViewById<GridView>(R.id.gridView)
        assertEquals("ANIMALS", screen.findViewById<TextView>(R.id.form_title).text.toString())
        assertEquals(words.size, grid.count)
        // getView builds cell 1 directly; it must show that word and its phonetic.
        val cell = grid.adapter.getView(1, null, grid)
        assertEquals(listOf(words[1].word, words[1].phonetic),
            listOf(cell.findViewById<TextView>(R.id.text).text.toString(), cell.findViewById<TextView>(R.id.phonetic).text.toString()))
        // Animals has no header picture, while PartsOfHorse below has one.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.relLargeImage).visibility)

        grid.performItemClick(cell, 1, 1)
        // The tap's sound is checked only after the main looper idles.
        shadowOf(Looper.getMainLooper()).idle()
        val audio = ctx.assets.openFd("audio/${words[1].audioFile}.mp3")
        assertEquals(DataSource.toDataSource("asset at ${audio.startOffset}"), players.last().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)

        assertEquals(View.VISIBLE, open("PartsOfHorse").findViewById<View>(R.id.relLargeImage).visibility)
        // a tap on the header picture plays the topic's own sound
        open("SolarSystem").findViewById<View>(R.id.imgLarge).performClick()
        assertEquals(DataSource.toDataSource("asset at ${ctx.assets.openFd("audio/solarsystem.mp3").startOffset}"), players.last().dataSource)
    }
}
