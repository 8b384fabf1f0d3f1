/*
 * Plays the ABC course end to end under Robolectric: the letter map, a letter's lesson scenes, the
 * reward and the congratulations screen. The scenes' timed animations are stepped by idling the
 * main looper for set milliseconds. The waits here therefore follow the scene timings, and a
 * shorter wait leaves the next button hidden, which tap() turns into a failure. Progress lives in
 * ScoreStore: the course level, the score and which letter opens next are all read back from
 * there.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper
import app.vocab.ScoreStore
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** The ABC course as StartScreenForm opens it: ABCMapForm (no extras), a letter's ABCScenesForm, CongratCompletionForm. */
@RunWith(RobolectricTestRunner::class)
class ABCMapFormTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every data source a media player is given, as the media-info provider sees it.
     */
    private val sounds = ArrayList<DataSource>()

    @Before
    fun knowAllSounds() = ShadowMediaPlayer.setMediaInfoProvider { sounds.add(it); ShadowMediaPlayer.MediaInfo(300, 0) }

    /**
     * Runs the main-looper tasks that fall due within ms milliseconds from now. With 0 it runs
     * only what is already due.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Asserts the view is visible before clicking, because performClick also works on a hidden
     * view and would hide a timing slip. Afterwards it runs what the click posted.
     */
    private fun tap(a: Activity, id: Int) {
        val v = a.findViewById<View>(id)
        assertEquals("view shown before the tap", View.VISIBLE, v.visibility)
        v.performClick()
        idle()
    }

    /**
     * Returns the controller rather than the activity, so a test can pause and resume the map
     * later.
     */
    private fun openMap() = Robolectric.buildActivity(ABCMapForm::class.java, Intent(app, ABCMapForm::class.java)).setup().also { idle() }

    /**
     * Takes a row of the map's list. Each row has a left and a right letter button; row 0 holds A
     * on the left and B on the right.
     */
    private fun letter(map: Activity, row: Int, id: Int) =
        map.findViewById<ListView>(R.id.lstList).getChildAt(row).findViewById<Button>(id)

    private fun explainer(map: Activity) = map.findViewById<TextView>(R.id.txtExplain).text.toString()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Review, then the five letter tiles of scene 1, then on to the chests. */
    private fun playReviewAndTiles(s: Activity) {
        // Waits 4 s for the review scene to show its Continue button.
        idle(4000)
        tap(s, R.id.btnContinueReview)
        repeat(5) {
            val tiles = listOf(R.id.btnChar1, R.id.btnChar2, R.id.btnChar3, R.id.btnChar4, R.id.btnChar5)
            // At each step exactly one visible tile has tag 0. single() fails if there are none or
            // several.
            tiles.map { s.findViewById<Button>(it) }.single { it.visibility == View.VISIBLE && it.tag == 0 }.performClick()
            idle(1100)
        }
        // Waits for scene 1's Continue, then 1.3 s for the move to the chest scene.
        idle(4500)
        tap(s, R.id.btnContinue1)
        idle(1300)
    }

    /**
     * The four text boxes and the four chest buttons are parallel lists. The index of the first
     * box whose letter matches (right true) or differs (right false) picks the chest. If no box
     * qualifies, indexOfFirst gives -1 and the lookup throws.
     */
    private fun chest(s: Activity, right: Boolean, letter: String) =
        listOf(R.id.text_box_1, R.id.text_box_2, R.id.text_box_3, R.id.text_box_4)
            .indexOfFirst { (text(s, it) == letter) == right }
            .let { listOf(R.id.btnScene2Box1, R.id.btnScene2Box2, R.id.btnScene2Box3, R.id.btnScene2Box4)[it] }

    @Test
    fun letterLessonToCompletionStoresProgressAndUnlocksNextLetter() {
        val mapController = openMap()
        val map = mapController.get()
        // With no progress stored, the explainer asks for "A".
        assertTrue(explainer(map).contains("\"A\""))
        letter(map, 0, R.id.leftBtn).performClick()
        val toLesson = shadowOf(map).nextStartedActivity
        assertEquals(ABCScenesForm::class.java.name, toLesson.component!!.className)
        // Map row buttons pass the letter in lower case, with level 1 for A.
        assertEquals("a", toLesson.getStringExtra("character"))
        assertEquals(1, toLesson.getIntExtra("level", 0))

        val s = Robolectric.buildActivity(ABCScenesForm::class.java, toLesson).setup().get()
        playReviewAndTiles(s)
        // Six correct chests, each followed by 1700 + 2100 + 1300 = 5100 ms of animation before
        // the next round.
        repeat(6) {
            tap(s, chest(s, true, "a"))
            idle(1700 + 2100 + 1300)
        }
        tap(s, R.id.btnContinue2)
        val flipper = s.findViewById<ViewFlipper>(R.id.viewFlipper)
        // Continue jumps to child 3, the gem grid.
        assertEquals("after the interstitial, the gem grid", 3, flipper.displayedChild)
        idle()
        val grid = s.findViewById<GridView>(R.id.gridScene4)
        assertEquals(35, grid.childCount)
        (0 until 35).map { grid.getChildAt(it).findViewById<TextView>(R.id.text_char) }.filter { it.text == "a" }.forEach { it.performClick() }
        // Clicking every one of the 35 gems that shows "a" is what stores level 1 as passed,
        // before any reward.
        assertEquals("level stored as passed", 1, ScoreStore.getAbcCourse(app))
        idle(4500)
        tap(s, R.id.btnContinue4)

        tap(s, R.id.btnGiftBox2)
        // Waits 1400 + 900 + 600 = 2900 ms for the gift's reveal chain.
        idle(1400 + 900 + 600)
        assertEquals("the reveal chain shows Continue", View.VISIBLE, s.findViewById<View>(R.id.btnContinueReward).visibility)
        val bonus = ScoreStore.getScore(app)
        // The gift's bonus falls between 30 and 60 points and is already in both the stored score
        // and the score label.
        assertTrue(bonus in 30..60)
        assertEquals(bonus.toString(), text(s, R.id.score))
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.textPoint2).visibility)
        tap(s, R.id.btnContinueReward)
        // Continue adds the course's fixed 60 on top of the gift.
        assertEquals(bonus + 60, ScoreStore.getScore(app))

        val toCongrat = shadowOf(s).nextStartedActivity
        assertEquals(CongratCompletionForm::class.java.name, toCongrat.component!!.className)
        val congrat = Robolectric.buildActivity(CongratCompletionForm::class.java, toCongrat).setup().get()
        // The congratulations screen shows that +60 and the letter in lower case.
        assertEquals("+60", text(congrat, R.id.bonusText))
        assertEquals("a", text(congrat, R.id.txtText2))

        // Pausing and resuming the map makes it read the stored level again, so the explainer
        // moves on to "B" without a new activity.
        mapController.pause().resume()
        idle()
        assertTrue(explainer(map).contains("\"B\""))
        // B, on the right of row 0, is now open and starts at level 2.
        letter(map, 0, R.id.rightBtn).performClick()
        val toNext = shadowOf(map).nextStartedActivity
        assertEquals("b", toNext.getStringExtra("character"))
        assertEquals(2, toNext.getIntExtra("level", 0))
    }

    @Test
    fun lockedLetterAsksForTheCurrentOneAndTheLastLetterIsOffered() {
        val map = openMap().get()
        // B is locked while the stored level is 0, so no activity starts and a dialog names A
        // instead.
        letter(map, 0, R.id.rightBtn).performClick()
        assertNull(shadowOf(map).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Please choose lesson 'A' to continue.", dialog.findViewById<TextView>(R.id.message).text.toString())

        // A stored level of 26 makes Z the current letter.
        ScoreStore.setAbcCourse(app, 26)
        val nearEnd = openMap().get()
        assertTrue(explainer(nearEnd).contains("\"Z\""))
        // The explainer's Continue passes the letter in upper case, unlike the row buttons, with a
        // level one past the stored course.
        tap(nearEnd, R.id.btnExplainerContinue)
        val toZ = shadowOf(nearEnd).nextStartedActivity
        assertEquals("Z", toZ.getStringExtra("character"))
        assertEquals(27, toZ.getIntExtra("level", 0))
    }

    @Test
    fun enyeFromTheExplainerPlaysItsLetterSound() {
        // A stored level of 14 makes Ñ the current letter, reached here through the explainer.
        ScoreStore.setAbcCourse(app, 14)
        val map = openMap().get()
        tap(map, R.id.btnExplainerContinue)
        val toEnye = shadowOf(map).nextStartedActivity
        assertEquals("Ñ", toEnye.getStringExtra("character"))
        val s = Robolectric.buildActivity(ABCScenesForm::class.java, toEnye).setup().get()
        assertNotNull("audio/nn.mp3 opened", shadowOf(s.player).dataSource)
    }

    @Test
    fun wrongChestSaysSoAndTheRoundGoesOn() {
        // Opens the letter c at level 3 straight from an intent, with no map.
        val intent = Intent(app, ABCScenesForm::class.java).putExtra("character", "c").putExtra("level", 3)
        val s = Robolectric.buildActivity(ABCScenesForm::class.java, intent).setup().get()
        playReviewAndTiles(s)
        val letters = listOf(R.id.text_box_1, R.id.text_box_2, R.id.text_box_3, R.id.text_box_4).map { text(s, it) }
        // Picks a wrong chest, then waits 3.8 s of animation before the message appears.
        tap(s, chest(s, false, "c"))
        idle(1700 + 2100)
        assertEquals("WRONG - TRY AGAIN", text(s, R.id.text_info_2))
        // The boxes keep the same letters, so a wrong pick does not start a new round.
        assertEquals("same round", letters, listOf(R.id.text_box_1, R.id.text_box_2, R.id.text_box_3, R.id.text_box_4).map { text(s, it) })
        tap(s, chest(s, true, "c"))
        // 300 ms is enough for the praise word, which comes from a fixed list.
        idle(300)
        assertTrue(text(s, R.id.text_info_2) in listOf("AMAZING", "WELL-DONE", "CORRECT", "GOOD", "AWESOME", "NICE", "WONDERFUL"))
        // A right chest alone stores nothing, so the course level stays 0.
        assertEquals(0, ScoreStore.getAbcCourse(app))
    }
}
