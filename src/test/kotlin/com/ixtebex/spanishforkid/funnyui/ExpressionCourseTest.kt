/*
 * Follows an expressions lesson from the map through the review screen to the sentence builder,
 * and checks the builder's sound. Each screen is built from the intent the previous one started.
 * In the builder, a sentence's words appear shuffled as tiles in flowSource. The test finds which
 * of the lesson's quiz sentences they come from by comparing sorted word lists, then taps the
 * words in order. ShadowMediaPlayer's create listener collects every player made after it is set,
 * so the tests can read each player's state and data source.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.vocab.ScoreStore
import com.ixtebex.spanishforkid.R
import org.apmem.tools.layouts.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExpressionCourseTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun sounds() {
        // Gives every source 300 ms of media info, so the review and builder sounds can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    /**
     * Advances the main looper clock, 1 s by default, running whatever falls due.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Taps the visible source tiles in the order of the given words. */
    private fun tap(builder: ExpressionBuilderForm, words: List<String>) {
        val source = builder.findViewById<FlowLayout>(R.id.flowSource)
        for (word in words) {
            (0 until source.childCount).map { source.getChildAt(it) as TextView }
                .first { it.visibility == View.VISIBLE && it.text.toString().trim() == word }.performClick()
        }
    }

    @Test
    fun lessonFromMapThroughReviewToBuilder() {
        // The map needs no extras, so an empty intent is enough.
        val map = Robolectric.buildActivity(ExpressionMapForm::class.java, Intent()).setup().get()
        val list = map.findViewById<ListView>(R.id.lstList)
        // Builds the list rows so row 0, lesson 1, can be clicked.
        shadowOf(list).populateItems()
        list.getChildAt(0).findViewById<View>(R.id.relRowContent).performClick()
        val review = shadowOf(map).nextStartedActivity
        assertEquals(ReviewExpressionsForm::class.java.name, review.component!!.className)
        // Lesson 1 opens the review with its id and its title.
        assertEquals(1, review.getIntExtra("course_id", 0))
        assertEquals("What's your name?", review.getStringExtra("course_title"))

        val reviewForm = Robolectric.buildActivity(ReviewExpressionsForm::class.java, review).setup().get()
        idle()
        // The review shows the question and the answer on two lines.
        assertEquals("¿Cómo te llamas?\nMe llamo Daniel.", reviewForm.findViewById<TextView>(R.id.textWord).text.toString())
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        repeat(2) { reviewForm.findViewById<View>(R.id.btnImage).performClick() }
        // Two taps made two players. The first has been released and the second is playing.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { it.state })
        // Skip leaves the review and opens the builder.
        reviewForm.findViewById<View>(R.id.btnSkip).performClick()
        val builderIntent = shadowOf(reviewForm).nextStartedActivity
        assertEquals(ExpressionBuilderForm::class.java.name, builderIntent.component!!.className)

        val builder = Robolectric.buildActivity(ExpressionBuilderForm::class.java, builderIntent).setup().get()
        val info = builder.findViewById<TextView>(R.id.text_info)
        val score = ScoreStore.getScore(context)
        repeat(3) {
            val sentence = (0 until 3).asSequence().map { builder.findViewById<FlowLayout>(R.id.flowSource) }.first()
            val words = (0 until sentence.childCount).map { (sentence.getChildAt(it) as TextView).text.toString().trim() }
            // The right sentence is the lesson-1 quiz text whose sorted words equal the tiles'
            // sorted words, whatever order the tiles are in.
            val right = app.vocab.loadQuizExpressions(context, 1).map { it.text }.first { it.split(" ").sorted() == words.sorted() }.split(" ")
            // In the first round only, and only for a sentence of more than one word, the reversed
            // words give WRONG and Clear puts the tiles back.
            if (it == 0 && right.size > 1) {
                tap(builder, right.reversed())
                assertEquals("WRONG", info.text.toString())
                builder.findViewById<View>(R.id.btn_clear).performClick()
            }
            // Tapping the words in order gives CORRECT, and Next then loads the next sentence
            // after one second.
            tap(builder, right)
            assertEquals("CORRECT", info.text.toString())
            builder.findViewById<View>(R.id.btn_next).performClick()
            idle()
        }
        // Three sentences at 3 points each give 9; the wrong try cost nothing.
        assertEquals(score + 9, ScoreStore.getScore(context))
        assertEquals(View.VISIBLE, builder.findViewById<View>(R.id.relCourseResult).visibility)
        // Finishing the lesson stores course 1 as done and gives one gift.
        assertEquals(1, ScoreStore.getExpressionCourse(context))
        assertEquals(1, ScoreStore.getGifts(context))
        // the result takes a touch on Listen, under it, as its own (a point of Listen beside the result's buttons)
        fun rect(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        // Listen's bounds in window coordinates. The search takes the first point inside them that
        // neither Gifts nor Next covers.
        val listen = rect(builder.findViewById(R.id.btnListen))
        val (x, y) = (listen.left until listen.right).flatMap { x -> (listen.top until listen.bottom).map { y -> x to y } }
            .first { (x, y) -> listOf(R.id.btnGifts, R.id.btnCourseNext).none { rect(builder.findViewById(it)).contains(x, y) } }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Sent through the decor view, the touch reaches whatever view lies on top at that
            // point.
            builder.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x.toFloat(), y.toFloat(), 0))
        idle()
    }

    @Test
    fun listenPlaysASentenceWithAccentedLetters() {
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // Names file-descriptor sources by their offset, so an asset sound can be compared by
        // where it starts.
        DataSource.setFileDescriptorTransform { _, offset -> "asset at $offset" }
        // Opens lesson 11 directly, with no map or review.
        val intent = Intent().putExtra("course_id", 11).putExtra("course_title", "How old are you?")
        val builder = Robolectric.buildActivity(ExpressionBuilderForm::class.java, intent).setup().get()
        val source = builder.findViewById<FlowLayout>(R.id.flowSource)
        val words = (0 until source.childCount).map { (source.getChildAt(it) as TextView).text.toString().trim() }
        // every sentence of lesson 11 has an accented letter ("Tengo diez años")
        val sentence = app.vocab.loadQuizExpressions(context, 11).map { it.text }.first { it.split(" ").sorted() == words.sorted() }
        builder.findViewById<View>(R.id.btnListen).performClick()
        // The sound file name is the sentence in lower case, accents kept, plus .mp3.
        val sound = context.assets.openFd("expression_sounds/${sentence.lowercase()}.mp3")
        assertEquals(DataSource.toDataSource("asset at ${sound.startOffset}"), players.last().dataSource)
        // The last player made holds that sound and is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
    }
}
