/*
 * Drives the library screen through Robolectric against a StandInServer that serves the files
 * under stubs/server. The server is started once for the class and closed after it. Each test
 * opens LibraryForm with the same Intent the start screen uses, taps a tile by its visible text,
 * and then opens the started Intent itself, because Robolectric records started Activities rather
 * than launching them. The story tests follow a list row to its download button and on to the
 * detail screen, polling the main looper until background downloads finish. The quiz tests walk
 * FillBlankQuizForm through the questions from loadCountryQuizzes and check the score and saved
 * index in ScoreStore.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.vocab.CountryInfo
import app.vocab.CountryQuiz
import app.vocab.ScoreStore
import app.vocab.loadCountryQuizzes
import com.ixtebex.spanishforkid.R
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import server.StandInServer
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/** The library (opened as StartScreenForm opens it): stories downloaded from the stand-in media server, and the world quiz. */
@RunWith(RobolectricTestRunner::class)
class LibraryFormTest {

    companion object {
        /**
         * Shared by every test and set in the class hook. failedDownloadThenDetailDownloads
         * replaces it when it restarts the server, so stopStandIn closes whichever instance is
         * current at the end of the class.
         */
        private lateinit var standIn: StandInServer

        /**
         * JvmStatic turns these into static methods, which JUnit needs for class-level hooks. The
         * stubs/server path is resolved against the working directory of the test run.
         */
        @BeforeClass @JvmStatic fun startStandIn() { standIn = StandInServer.start(File("stubs/server")) }
        @AfterClass @JvmStatic fun stopStandIn() { standIn.close() }
    }

    /**
     * Runs every task already queued on the paused main looper, so posted callbacks and UI updates
     * happen before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Downloads finish on other threads and then post back to the main looper, so a single idle
     * can run too early. This alternates idling with 10 ms sleeps until [done] holds or 10 s pass.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        // Checked again after the loop, so leaving on the deadline fails the test here instead of
        // letting it go on.
        assertTrue(done())
    }

    /**
     * Flattens a view tree depth-first, each parent before its children. For example, a list with
     * two rows that each hold a TextView yields list, row1, text1, row2, text2.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The quiz's four answer buttons: every button but Next and Reset. */
    private fun answerButtons(quiz: Activity): List<Button> =
        views(quiz.findViewById<View>(R.id.txtQuestion).rootView)
            .filter { it is Button && it.id != R.id.btnNext && it.id != R.id.btnReset }.map { it as Button }

    /**
     * setup() takes the Activity through create, start, post-create, resume and visible. idle()
     * then runs the work those callbacks posted.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /** Opens the library with StartScreenForm's Intent, taps the tile titled [tile], returns the Intent it starts. */
    private fun fromLibrary(tile: String): Intent {
        // Carries no extras, matching how the start screen opens the library.
        val library = open(LibraryForm::class.java, Intent(RuntimeEnvironment.getApplication(), LibraryForm::class.java))
        // The tile is matched by its exact text among every descendant of the list. first() throws
        // if no view carries that text, so a renamed tile breaks this lookup.
        views(library.findViewById(R.id.lstList)).first { it is TextView && it.text == tile }.performClick()
        // Robolectric records this Intent without starting anything, so each caller opens it with
        // open().
        return shadowOf(library).nextStartedActivity
    }

    @Test
    fun storyDownloadedFromTheListAndOpened() {
        val intent = fromLibrary("Fables")
        // Fables must start FablesForm with library_id 1, and the title extra is the tile text in
        // upper case.
        assertEquals(listOf(FablesForm::class.java.name, 1, "FABLES"),
            listOf(intent.component!!.className, intent.getIntExtra("library_id", 0), intent.getStringExtra("title")))
        val fables = open(FablesForm::class.java, intent)
        val list = fables.findViewById<ListView>(R.id.lstList)
        // The fables list holds three stories.
        assertEquals(3, list.adapter.count)
        // Kept so the test can poll its status, which the download changes away from the UI
        // thread.
        val story = list.adapter.getItem(0) as CountryInfo

        // getChildAt works here because setup laid out the list; row 0 is the first story.
        list.getChildAt(0).findViewById<View>(R.id.btnDownload).performClick()
        // Waits for status 2. From then on the row's bar reads 100 and the file is on disk.
        idleUntil { story.status == 2 }
        // One more idle lets the row redraw before its progress bar is read.
        idle()
        assertEquals(100, list.getChildAt(0).findViewById<ProgressBar>(R.id.progress).progress)
        val mp3 = File(fables.getExternalFilesDir(null), "fables/lion_and_mouse.mp3")
        // The saved file sits in fables/ under the app's external files directory and must match
        // the server's copy byte for byte.
        assertArrayEquals(File("stubs/server/fables/lion_and_mouse.mp3").readBytes(), mp3.readBytes())

        // downloaded already: it asks first; "no" leaves it as it is
        list.getChildAt(0).findViewById<View>(R.id.btnDownload).performClick()
        // Tapping download on a story that is already downloaded opens a confirm dialog instead of
        // downloading again.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // The title and message are read from the alert's own views; appcompat's alertTitle is the
        // id AlertDialog uses for its title.
        assertEquals(listOf("Spanish For Kids", "Audio downloaded. Do you want to download again?"),
            listOf(androidx.appcompat.R.id.alertTitle, android.R.id.message).map { ask.findViewById<TextView>(it)!!.text.toString() })
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Answering no leaves the status at 2.
        assertEquals(2, story.status)

        // Tapping the title, not the download button, starts the detail screen.
        list.getChildAt(0).findViewById<View>(R.id.txtTitle).performClick()
        val detail = open(FableDetailForm::class.java, shadowOf(fables).nextStartedActivity)
        assertEquals("El león y el ratón", detail.findViewById<TextView>(R.id.form_title).text)
        assertTrue(detail.findViewById<TextView>(R.id.txtContent).text.startsWith("Un león duerme bajo un árbol."))
        val play = detail.findViewById<ImageButton>(R.id.btnPlay)
        // Makes the shadow player throw when this path is set as its source. Playback then fails
        // even though the file exists.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mp3.path), IOException("not a sound"))
        play.performClick()
        // On that failure the play button's tag stays 0 and an alert asks for a download.
        assertEquals(listOf(0, "Please download audio for listening."), listOf(play.tag, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message))
        // the file downloaded again is played
        ShadowMediaPlayer.resetStaticState()
        // With 4200 ms of media info for the file, the seek bar's max follows that duration and
        // the tag turns to 1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.path), ShadowMediaPlayer.MediaInfo(4200, 0))
        play.performClick()
        assertEquals(listOf(1, 4200), listOf(play.tag, detail.findViewById<SeekBar>(R.id.seekBar).max))
    }

    @Test
    fun failedDownloadThenDetailDownloads() {
        // This tile opens the same FablesForm, this time listing countries.
        val intent = fromLibrary("Around The World")
        val countries = open(FablesForm::class.java, intent)
        val list = countries.findViewById<ListView>(R.id.lstList)
        val country = list.adapter.getItem(0) as CountryInfo
        val mp3 = File(countries.getExternalFilesDir(null), "fables/spain.mp3")
        // Closing the server makes the download fail. The finally block brings it back so the
        // later steps and the other tests still have one.
        standIn.close()
        try {
            list.getChildAt(0).findViewById<View>(R.id.btnDownload).performClick()
            // The failure shows only as a toast; the status stays 0 and no file is written.
            idleUntil { ShadowToast.getTextOfLatestToast() == "Please check your internet connection." }
            assertEquals(0, country.status)
            assertFalse(mp3.exists())
        } finally {
            // The new instance replaces the companion field, which stopStandIn closes at the end
            // of the class.
            standIn = StandInServer.start(File("stubs/server"))
        }

        list.getChildAt(0).findViewById<View>(R.id.txtTitle).performClick()
        val detail = open(FableDetailForm::class.java, shadowOf(countries).nextStartedActivity)
        assertTrue(detail.findViewById<TextView>(R.id.txtContent).text.startsWith("España está en Europa."))
        // Pressing play before any download shows the same alert as a file the player cannot read.
        detail.findViewById<View>(R.id.btnPlay).performClick()
        assertEquals("Please download audio for listening.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The detail screen's own download button reports success by toast, and the file then
        // matches the server's copy.
        detail.findViewById<View>(R.id.btnDownload).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Audio Downloaded Successfully." }
        assertArrayEquals(File("stubs/server/fables/spain.mp3").readBytes(), mp3.readBytes())
    }

    @Test
    fun worldQuizToItsLastQuestionAndEnd() {
        val intent = fromLibrary("QUIZ: Around The World")
        // The quiz tile starts FillBlankQuizForm with library_id 4 and an upper-cased title.
        assertEquals(listOf(FillBlankQuizForm::class.java.name, 4, "QUIZ: AROUND THE WORLD"),
            listOf(intent.component!!.className, intent.getIntExtra("library_id", 0), intent.getStringExtra("title")))
        val quiz = open(FillBlankQuizForm::class.java, intent)
        val question = quiz.findViewById<TextView>(R.id.txtQuestion)
        val answers = answerButtons(quiz)
        val next = quiz.findViewById<Button>(R.id.btnNext)
        // Loads the questions the same way the form does, so the loop follows the form's order.
        val quizzes = loadCountryQuizzes(quiz)
        assertEquals(3, quizzes.size)
        for ((i, q) in quizzes.withIndex()) {
            assertEquals(q.question, question.text.toString())
            if (i == 0) {
                // On the first question a wrong answer goes in first. After the 2 s wait the score
                // is still 0, Next is hidden and the question text is unchanged.
                answers.first { it.text != q.correctAnswer }.performClick()
                // Moves the paused clock forward 2 s, running the delayed posts that fall due
                // within it.
                ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
                assertEquals(listOf(0, View.INVISIBLE, q.question), listOf(ScoreStore.getScore(quiz), next.visibility, question.text))
            }
            answers.first { it.text == q.correctAnswer }.performClick()
            // A right answer fills the blank: a question "A ... B" with answer "C" then reads "A C
            // B".
            assertEquals(q.question.replace("...", q.correctAnswer), question.text.toString())
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
            // Next becomes visible only after the delay.
            assertEquals(View.VISIBLE, next.visibility)
            next.performClick()
        }
        // Three right answers give a score of 3, one point each. The saved index ends at 2, the
        // last question, not at 3.
        assertEquals(listOf(3, 2), listOf(ScoreStore.getScore(quiz), ScoreStore.getQuizIndex(quiz)))
        assertTrue(question.text.startsWith("GOOD JOB!"))
        assertEquals("BACK", next.text)
        next.performClick()
        // On the end screen Next reads BACK, and tapping it finishes the Activity.
        assertTrue(quiz.isFinishing)
    }

    @Test
    fun worldQuizResumesAtItsSavedQuestionAndResetPlaysFromTheFirst() {
        val quizzes = loadCountryQuizzes(RuntimeEnvironment.getApplication())
        // Saving index size - 1 before the form opens makes it resume at the last question.
        ScoreStore.saveQuizIndex(RuntimeEnvironment.getApplication(), quizzes.size - 1)
        val quiz = open(FillBlankQuizForm::class.java, fromLibrary("QUIZ: Around The World"))
        val question = quiz.findViewById<TextView>(R.id.txtQuestion)
        val answers = answerButtons(quiz)
        val next = quiz.findViewById<Button>(R.id.btnNext)
        // Answers right, waits out the 2 s delay, then taps Next.
        fun answerAndNext(q: CountryQuiz) {
            answers.first { it.text == q.correctAnswer }.performClick()
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
            next.performClick()
        }
        // Answering only the last question reaches GOOD JOB!, which shows the form resumed
        // directly at the saved question.
        answerAndNext(quizzes.last())
        assertTrue(question.text.startsWith("GOOD JOB!"))
        quiz.findViewById<View>(R.id.btnReset).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After the reset the form is back at question 0 with all answer buttons visible.
        assertEquals(quizzes[0].question, question.text.toString())
        assertTrue(answers.all { it.visibility == View.VISIBLE })
        answerAndNext(quizzes[0])
        // One answer later the form is on question 1 and has not finished.
        assertEquals(listOf(quizzes[1].question, false), listOf(question.text.toString(), quiz.isFinishing))
    }
}
