/*
 * Walks one vocabulary lesson under Robolectric from VocabMapForm through ReviewWordsForm and
 * every game step, building each screen from the Intent the one before it started. Each step's
 * result panel, the step stored in ScoreStore and the extras carried on are checked. The end
 * checks the score bonus, the gift, the congratulation screen and the map's unlocking of the next
 * lesson. A second test opens the preschool level, where only some steps show and a listening step
 * with too few right words fails.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.loadVocabCourse
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.funnyui.TopicScreen.field
import com.ixtebex.spanishforkid.funnyui.TopicScreen.frames
import com.ixtebex.spanishforkid.funnyui.TopicScreen.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

/** The vocabulary course as StartScreenForm opens it: VocabMapForm with "level" 2 (btnVocabCourse) or 1 (btnPreschool). */
@RunWith(RobolectricTestRunner::class)
class VocabCourseTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Course 1's words are loaded on first use, and their count sets how many questions and words
     * each game loop covers.
     */
    private val words by lazy { loadVocabCourse(app, 1) }
    /**
     * Collects ScoreStore's level-2 step each time a result panel's CONTINUE is tapped.
     */
    private val steps = ArrayList<Int>()

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowChoreographer.setPaused(true) // the games' decorations loop for ever
    }

    /**
     * With no argument only tasks already due run; with ms the clock also moves.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    private fun tap(v: View) = v.performClick().also { idle() }
    private fun Activity.tap(id: Int) = tap(findViewById<View>(id))
    /**
     * Finds name1 to nameN by resource name, so views("imgPic", 4) gives imgPic1 to imgPic4.
     */
    private fun Activity.views(name: String, n: Int) = (1..n).map { findViewById<View>(resources.getIdentifier("$name$it", "id", packageName)) }
    /**
     * getChildAt counts the rows on screen, not adapter positions.
     */
    private fun VocabMapForm.lesson(row: Int, id: Int) = findViewById<ListView>(R.id.lstList).getChildAt(row).findViewById<View>(id)

    /** The screen [from] started, opened from that Intent; a course step carries the lesson on. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // The Intent must name cls and carry called_from_course and course_id 1; 50 ms of clock
        // let the new screen run its first posted tasks.
        val i = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        assertEquals(listOf(true, 1), listOf(i.getBooleanExtra("called_from_course", true), i.getIntExtra("course_id", 0)))
        return Robolectric.buildActivity(cls, i).setup().get().also { idle(50) }
    }

    /** The result panel; its CONTINUE shows after 3 s and leads, past the interstitial (dismissed at once), to the next step. */
    private fun passed(a: Activity, message: String = "WELL-DONE") {
        // The panel must be visible with the message. Then 3 s of clock and two 50 ms frames bring
        // up CONTINUE, and the stored step is recorded before the tap moves on.
        assertEquals(listOf(View.VISIBLE, message), listOf(a.findViewById<View>(R.id.relCourseResult).visibility, text(a, R.id.textLargeMsg)))
        idle(3000)
        frames(100)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnCourseNext).visibility)
        steps += ScoreStore.getLevel2Step(app)
        a.tap(R.id.btnCourseNext)
    }

    private fun swipe(v: View, dx: Float) {
        // DOWN, MOVE and UP arrive 50 ms apart, with x moving by dx / 2 each time from 300: dx
        // -200 gives 300, 200 and 100, a swipe to the left.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { n, action ->
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * n, action, 300 + dx * n / 2, 100f, 0))
        }
        frames(300)
    }

    /** GameMediumForm: the first [right] words picked right (the next one comes 1.5 s later), the rest left to time out. */
    private fun listenAndPick(g: GameMediumForm, right: Int) = repeat(words.size) { n ->
        if (n >= right) idle(60_500) else {
            // For the first right words the picture tagged "1" is tapped. The loop then waits up
            // to 10 s of real time while answered stays true, sleeping 50 ms and moving the clock
            // 100 ms each time so the worker thread's next question can arrive. Each word after
            // those gets 60.5 s of clock to time out.
            tap(g.views("imgPic", 4).first { it.tag == "1" })
            val end = System.currentTimeMillis() + 10_000
            while (field(g, "answered") == true && System.currentTimeMillis() < end) { Thread.sleep(50); idle(100) }
        }
    }

    private fun matchCards(a: Activity) {
        // Positions are grouped by word and flattened, so both cards of a pair are tapped one
        // after the other: words A, B, A, B give taps 0, 2, 1 and 3. Then 3 s pass, Continue is
        // tapped and 1 s of frames runs.
        val grid = a.findViewById<GridView>(R.id.gridView)
        (0 until grid.adapter.count).groupBy { (grid.adapter.getItem(it) as VocabWord).word }.values.flatten()
            .forEach { grid.performItemClick(grid.adapter.getView(it, null, grid), it, 0L); idle() }
        idle(3000)
        a.tap(R.id.btnContinue)
        frames(1000)
    }

    private fun drop(id: Int): DragEvent = GameKit.dropEvent("$id")

    @Test
    fun vocabularyLessonFromTheMapThroughItsGamesOpensTheNextLesson() {
        // The map is kept as a controller so it can be paused and resumed at the end.
        val mapController = Robolectric.buildActivity(VocabMapForm::class.java, Intent(app, VocabMapForm::class.java).putExtra("level", 2)).setup().also { idle(50) }
        val map = mapController.get()
        assertTrue(text(map, R.id.txtExplain).contains("\"Colors (1)\""))
        // The right button on row 0 is a locked lesson: nothing starts and a dialog names Colors
        // (1).
        tap(map.lesson(0, R.id.rightBtn))
        assertNull("lesson 2 is locked", shadowOf(map).nextStartedActivity)
        assertEquals("Please choose lesson 'Colors (1)' to continue.", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text)

        tap(map.lesson(0, R.id.leftBtn))
        val i = shadowOf(map).nextStartedActivity
        assertEquals(listOf(2, 1, "Colors (1)"), listOf(i.getIntExtra("level", 0), i.getIntExtra("course_id", 0), i.getStringExtra("course_title")))
        val review = Robolectric.buildActivity(ReviewWordsForm::class.java, i).setup().get()
        frames(300)
        assertEquals("rojo", text(review, R.id.textWord))
        // btnSpell stays disabled until 3 s of clock, 30 steps of 0.1 s, have spelled the word.
        review.tap(R.id.btnSpell)
        assertFalse("spelling r-o-j-o letter by letter", review.findViewById<View>(R.id.btnSpell).isEnabled)
        repeat(30) { idle(100) }
        assertTrue(review.findViewById<View>(R.id.btnSpell).isEnabled)
        // A swipe to the left shows the next word and a swipe to the right the one before.
        swipe(review.findViewById(R.id.btnImage), -200f)
        assertEquals("azul", text(review, R.id.textWord))
        swipe(review.findViewById(R.id.btnImage), 200f)
        assertEquals("rojo", text(review, R.id.textWord))
        repeat(5) { review.tap(R.id.btnNext); frames(300) }
        assertEquals("the sixth and last: the hidden seventh is left out", "morado", text(review, R.id.textWord))
        review.tap(R.id.btnReady)

        val pick = next(review, PicturePickForm::class.java)
        repeat(words.size) {
            // Taps the picture whose tag equals the shown word in lower case, then moves on with 1
            // s of frames.
            tap(pick.views("imgPic", 9).first { it.tag == text(pick, R.id.txtWord).lowercase() })
            pick.tap(R.id.nextWord)
            frames(1000)
        }
        passed(pick)
        val medium = next(pick, GameMediumForm::class.java)
        // Three right words pass the listening step.
        listenAndPick(medium, 3)
        passed(medium)
        val spelling = next(medium, WordGameNewForm::class.java)
        // Spelling uses uppercase letter buttons. passed is not called here, so steps has no entry
        // for it and the stored step 3 is checked directly.
        for (w in words) {
            val letters = spelling.findViewById<ViewGroup>(R.id.flowButtons)
            for (c in w.word.uppercase()) tap((0 until letters.childCount).map { letters.getChildAt(it) as Button }.first { it.isEnabled && it.text.toString() == "$c" })
            spelling.tap(R.id.btnNext)
        }
        assertEquals(listOf(3, 0), listOf(ScoreStore.getLevel2Step(app), ScoreStore.getSavedIndex(app)))
        val shuffled = next(spelling, ShuffledWordForm::class.java)
        // Three words solve the shuffled step; txtWord shows the English, which is matched to
        // words by english.
        repeat(3) {
            // two taps swap two letters
            val parts = words.first { it.english == text(shuffled, R.id.txtWord) }.word.uppercase().split(" ")
            parts.forEachIndexed { r, part ->
                val cells = (shuffled.views("relWord", 3)[r] as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
                for (n in part.indices) if (cells[n].text.toString() != "${part[n]}") {
                    tap(cells[n])
                    tap(cells.drop(n + 1).first { it.text.toString() == "${part[n]}" })
                }
            }
            assertEquals("COMPLETED", text(shuffled, R.id.correctText))
            shuffled.tap(R.id.nextWord)
        }
        passed(shuffled)
        val match = next(shuffled, MatchGameNewForm::class.java)
        matchCards(match)
        passed(match)
        val memory = next(match, PictureMemoryForm::class.java)
        matchCards(memory)
        passed(memory)
        val halves = next(memory, MatchTheHalvesForm::class.java)
        // Each left half is paired with the right button whose tagged word matches, with the
        // picture closed and 0.6 s of frames between pairs.
        val rights = halves.views("cmdRight", 5)
        for (left in halves.views("cmdLeft", 5)) {
            tap(left)
            tap(rights.first { (it.tag as VocabWord).word == (left.tag as VocabWord).word })
            halves.tap(R.id.btnCloseVocabImage)
            frames(600)
        }
        halves.tap(R.id.cmdNext)
        passed(halves)
        // The score is read before the puzzle so that the final check counts only the puzzle's 3
        // and the lesson's 180.
        val score = ScoreStore.getScore(app)
        val last = next(halves, PuzzleGameForm::class.java)
        // Here the drops go through dispatchDragEvent, piece n into slot n, which is the order
        // that reads CORRECT.
        last.views("btnPic", 4).forEachIndexed { n, slot -> slot.dispatchDragEvent(drop(n)) }
        assertEquals("CORRECT", text(last, R.id.txtInfo))
        last.tap(R.id.btnContinue)
        passed(last, "AWESOME")
        assertEquals("puzzle and lesson bonus", score + 3 + 180, ScoreStore.getScore(app))
        assertEquals("the step each game stores, then the lesson passed", listOf(1, 2, 4, 5, 6, 7, 0), steps)
        assertEquals(listOf(1, 1), listOf(ScoreStore.getLevel2Course(app), ScoreStore.getGifts(app)))
        val congrat = shadowOf(last).nextStartedActivity
        assertEquals(CongratCompletionForm::class.java.name, congrat.component!!.className)
        assertEquals(listOf(1, 2, "Colors (1)"), listOf(congrat.getIntExtra("course_type", 0), congrat.getIntExtra("level", 0), congrat.getStringExtra("course_title")))
        last.tap(R.id.btnGifts)
        assertEquals("the gift won opens here", GetStickersForm::class.java.name, shadowOf(last).nextStartedActivity.component!!.className)

        // After the map is paused and resumed, the explainer names Colors (2) and row 0's right
        // button starts course_id 2.
        mapController.pause().resume()
        idle()
        assertTrue(text(map, R.id.txtExplain).contains("\"Colors (2)\""))
        tap(map.lesson(0, R.id.rightBtn))
        assertEquals(2, shadowOf(map).nextStartedActivity.getIntExtra("course_id", 0))
    }

    @Test
    fun preschoolStepFailsWithTwoRightWordsAndOnlyTheStoredStepOpens() {
        // Level 1 opens the preschool map, and its explainer's continue starts the review.
        val map = Robolectric.buildActivity(VocabMapForm::class.java, Intent(app, VocabMapForm::class.java).putExtra("level", 1)).setup().get()
        idle(50)
        assertEquals("Vocab Course - Preschool", text(map, R.id.form_title))
        map.tap(R.id.btnExplainerContinue)
        val review = Robolectric.buildActivity(ReviewWordsForm::class.java, shadowOf(map).nextStartedActivity).setup().get()
        val steps = review.views("btnStep", 8)
        // Of the eight step buttons, btnStep1, 3, 4 and 7 have width 0, and btnStep2, 5, 6 and 8
        // read 1 to 4.
        assertEquals("four steps, renumbered", listOf(0, 0, 0, 0, "1", "2", "3", "4"),
            listOf(0, 2, 3, 6).map { steps[it].layoutParams.width } + listOf(1, 4, 5, 7).map { (steps[it] as Button).text.toString() })
        // btnStep5 reads 3 and starts nothing; btnStep2 reads 1 and opens GameMediumForm.
        review.tap(R.id.btnStep5)
        assertNull("steps past the stored one are locked", shadowOf(review).nextStartedActivity)
        review.tap(R.id.btnStep2)
        val medium = next(review, GameMediumForm::class.java)
        // With two right words and the rest timed out, the step fails and the stored step stays 0.
        // btnCourseNext then hides the panel without starting a screen.
        listenAndPick(medium, 2)
        assertEquals(listOf("FAIL", "You must complete at least 3 words. Come on!"), listOf(text(medium, R.id.textLargeMsg), text(medium, R.id.textSmallMsg)))
        assertEquals(0, ScoreStore.getLevel1Step(app))
        medium.tap(R.id.btnCourseNext)
        assertEquals("Try again replays the step", View.INVISIBLE, medium.findViewById<View>(R.id.relCourseResult).visibility)
        assertNull(shadowOf(medium).nextStartedActivity)
    }
}
