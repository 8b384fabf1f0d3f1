/*
 * Tests StartScreenForm as the launcher opens it. One test seeds the score and gifts, then taps
 * every home button in turn and checks the screen each one starts. It also checks the extras of
 * the bookmark and course-level buttons and the share chooser. Other tests check that the
 * new-version badge hides once the vocab course is opened, and that a legacy instance.txt is
 * imported past an unreadable line and then deleted. The last checks that both looping animator
 * listeners restart an ended animation but let a cancelled one stop. Choreographer is paused so
 * the screen's endless animations do not run during setup.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.vocab.DatabaseHelper
import app.vocab.ScoreStore
import com.ixtebex.spanishforkid.FunController
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartScreenFormTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launcherShowsTheHomeMenuAndEachButtonOpensItsScreen() {
        ScoreStore.setScore(app, 12)
        ScoreStore.setGifts(app, 3)
        ShadowChoreographer.setPaused(true)
        // The manifest's launcher Intent must point at StartScreenForm.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(StartScreenForm::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(StartScreenForm::class.java, launch).setup().get()
        assertEquals("Hola", home.findViewById<TextView>(R.id.textWelcome).text.toString())
        assertEquals("12", home.findViewById<TextView>(R.id.textScore).text.toString())
        assertEquals("3", home.findViewById<TextView>(R.id.textGifts).text.toString())
        // Opening the home screen creates the database file in filesDir.
        assertTrue(File(app.filesDir, DatabaseHelper.DB_NAME).exists())

        val targets = listOf(
            R.id.btnBookmarks to FunController::class.java, R.id.btnVocabList to FunController::class.java,
            R.id.btnGift to GetStickersForm::class.java, R.id.btnStickers to StickersForm::class.java,
            R.id.btnVocabListMore to CuteLessonsForm::class.java, R.id.btnABCCourse to ABCMapForm::class.java,
            R.id.btnVocabCourse to VocabMapForm::class.java, R.id.btnPreschool to VocabMapForm::class.java,
            R.id.btnExpressionCourse to ExpressionMapForm::class.java, R.id.btnLearnMaths to LibraryForm::class.java,
            R.id.btnLearnSpeaking to LearnSpeakingForm::class.java, R.id.relGame to MathsForm::class.java,
            R.id.relAllWords to WordListActivity::class.java, R.id.board to LeaderboardActivity::class.java,
            R.id.btnAvatar to UserNameActivity::class.java,
        )
        // Each click's Intent is taken right after the click, so the list lines up with targets in
        // order.
        val started = targets.map { (id, cls) ->
            home.findViewById<View>(id).performClick()
            val next = shadowOf(home).nextStartedActivity
            assertEquals(cls.name, next.component!!.className)
            next
        }
        // The first two buttons both open FunController; only the bookmarks button sets bookmarked
        // to true.
        assertEquals(listOf(true, false), started.take(2).map { it.getBooleanExtra("bookmarked", false) })
        // Indexes 6 and 7 are the vocab course and preschool buttons. Both open VocabMapForm, at
        // level 2 and level 1.
        assertEquals(listOf(2, 1), started.subList(6, 8).map { it.getIntExtra("level", 0) })

        home.findViewById<View>(R.id.btnShare).performClick()
        val share = shadowOf(home).nextStartedActivity
        // Share opens a chooser titled with the app's name.
        assertEquals(listOf(Intent.ACTION_CHOOSER, "Share Spanish For Kids"), listOf(share.action, share.getStringExtra(Intent.EXTRA_TITLE)))
    }

    @Test
    fun newVersionBadgeShowsUntilTheVocabCourseIsOpened() {
        ShadowChoreographer.setPaused(true)
        // With this version name installed, the badge shows when the screen first opens.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "4.0.40"
        val controller = Robolectric.buildActivity(StartScreenForm::class.java).setup()
        val badge = controller.get().findViewById<View>(R.id.btnNewVersion)
        assertEquals(View.VISIBLE, badge.visibility)
        controller.get().findViewById<View>(R.id.btnVocabCourse).performClick()
        // Opening the vocab course and then resuming hides the badge.
        controller.pause().resume()
        assertEquals(View.INVISIBLE, badge.visibility)
    }

    @Test
    fun legacyProgressIsImportedPastALineItCannotRead() {
        ShadowChoreographer.setPaused(true)
        val legacy = File(app.filesDir, "instance.txt")
        // gifts=two is not a number, yet the lines after it are still read, so abc_course=3 is
        // imported.
        legacy.writeText("user_id=7\nuser_name=\ngifts=two\nscore=120\nabc_course=3\n")
        val home = Robolectric.buildActivity(StartScreenForm::class.java).setup().get()
        assertEquals(listOf(7, 120, 3), listOf(ScoreStore.getUserId(app), ScoreStore.getScore(app), ScoreStore.getAbcCourse(app)))
        assertEquals("120", home.findViewById<TextView>(R.id.textScore).text.toString())
        // The legacy file is deleted once it has been imported.
        assertFalse(legacy.exists())
    }

    @Test
    fun loopingAnimationsStopWhenCancelled() {
        // end() fires onAnimationEnd, which both listeners answer by starting again. cancel()
        // fires onAnimationCancel before onAnimationEnd, and the listener must not restart after
        // that.
        for (listener in listOf(StartScreenForm.AnimationLoopListener(), RepeatingAnimatorListener())) {
            val animator = ValueAnimator.ofFloat(0f, 1f).apply { addListener(listener) }
            animator.start()
            animator.end()
            assertTrue("an end restarts it", animator.isStarted)
            animator.cancel()
            assertFalse(animator.isStarted)
        }
    }
}
