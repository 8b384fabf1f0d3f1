/*
 * Tests the speaking topics and their phrase lists. The topic list shows two topics per row, a
 * left and a right panel; tapping a panel starts LearnSpeakingPhrasesForm with topic_id and title
 * extras, which openTopic captures without launching. The phrase list mixes label rows and phrase
 * rows. Tapping a phrase plays its sound and highlights the row; while one phrase plays, other
 * taps are ignored until the sound ends.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LearnSpeakingFormTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task already queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun row(list: ListView, position: Int): View {
        idle()
        // A fixed 720 × 4000 measure and layout make the ListView create views for the visible
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        // Children are indexed from the first visible position, not from the adapter start.
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun background(v: View) = (v.findViewById<View>(R.id.relPhrase).background as ColorDrawable).color

    // StartScreenForm's btnLearnSpeaking opens it with no extras; a topic opens the phrases with topic_id and title
    private fun openTopic(position: Int, panel: Int): Intent {
        val topics = Robolectric.buildActivity(LearnSpeakingForm::class.java,
            Intent(app, LearnSpeakingForm::class.java)).setup().get()
        row(topics.findViewById(R.id.lstList), position).findViewById<View>(panel).performClick()
        // The tap only records the intent it would start.
        return shadowOf(topics).nextStartedActivity
    }

    private fun phrases(intent: Intent): ListView {
        val a = Robolectric.buildActivity(LearnSpeakingPhrasesForm::class.java, intent).setup().get()
        // The title extra becomes the phrases form's title.
        assertEquals(intent.getStringExtra("title"), a.findViewById<TextView>(R.id.form_title).text.toString())
        return a.findViewById(R.id.lstList)
    }

    @Test
    fun topicOpensItsPhrasesAndATapPlaysOnePhraseAtATime() {
        // Clips last 500 ms, so the 600 ms idle below is long enough for playback to end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val intent = openTopic(0, R.id.relRightPanel)
        assertEquals(LearnSpeakingPhrasesForm::class.java.name, intent.component!!.className)
        assertEquals("school", intent.getStringExtra("topic_id"))
        assertEquals("At school", intent.getStringExtra("title"))

        val list = phrases(intent)
        val first = row(list, 1)
        assertEquals("No entiendo.", text(first, R.id.txtPhrase))
        assertEquals("I don't understand.", text(first, R.id.txtSubPhrase))
        // speaking_audios/school.1.mp3 opens and plays: the row stays highlighted while it plays
        first.findViewById<View>(R.id.relPhrase).performClick()
        // Highlighted colour while the phrase plays.
        assertEquals(Color.parseColor("#CD7EE0"), background(row(list, 1)))
        // a second tap while the first phrase plays is ignored
        row(list, 2).findViewById<View>(R.id.relPhrase).performClick()
        // The ignored second row keeps the normal colour.
        assertEquals(Color.parseColor("#757577"), background(row(list, 2)))
        // the sound ends: the highlight goes and the next tap plays
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(Color.parseColor("#757577"), background(row(list, 1)))
        row(list, 2).findViewById<View>(R.id.relPhrase).performClick()
        assertEquals(Color.parseColor("#CD7EE0"), background(row(list, 2)))
    }

    @Test
    fun oddLastTopicFillsOnlyTheLeftCell() {
        val topics = Robolectric.buildActivity(LearnSpeakingForm::class.java,
            Intent(app, LearnSpeakingForm::class.java)).setup().get()
        val list = topics.findViewById<ListView>(R.id.lstList)
        // Three rows hold five topics, so the last row fills only its left panel.
        assertEquals(3, list.adapter.count)
        val last = row(list, 2)
        assertEquals("El tiempo", text(last, R.id.txtLeftTitle))
        assertEquals("The weather", text(last, R.id.txtLeftSubtitle))
        assertEquals(View.INVISIBLE, last.findViewById<View>(R.id.relRightPanel).visibility)
        assertEquals("weather", openTopic(2, R.id.relLeftPanel).getStringExtra("topic_id"))
    }

    @Test
    fun labelLineShowsAsALabelRow() {
        val list = phrases(openTopic(0, R.id.relLeftPanel))
        // Seven rows: labels at positions 0 and 4, phrases at 1 to 3 and 5 to 6.
        assertEquals(7, list.adapter.count)
        for ((position, label) in listOf(0 to "Saying hello", 4 to "Saying goodbye")) {
            val r = row(list, position)
            assertEquals(label, text(r, R.id.txtLabel))
            assertEquals(View.VISIBLE, r.findViewById<View>(R.id.txtLabel).visibility)
            // A label row shows the label and hides the phrase panel.
            assertEquals(View.INVISIBLE, r.findViewById<View>(R.id.relPhrase).visibility)
        }
        // The phrase after the first label is on row 1.
        assertEquals("¡Hola!", text(row(list, 1), R.id.txtPhrase))
    }
}
