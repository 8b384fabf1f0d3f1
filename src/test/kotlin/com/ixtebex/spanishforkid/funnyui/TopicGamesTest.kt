/*
 * Drives each topic game screen under Robolectric, mostly on the Animals topic, and checks what a
 * player's taps leave behind: the labels shown, the running score in ScoreStore, the done words in
 * the cache, and the screen or dialog that follows. The main looper's clock moves only through
 * idle and waitFor, so timers and frames fire in the order a test asks for. waitFor also sleeps in
 * real time so the games' worker threads can post back. Each test starts with a score of 0, so
 * every score assertion reads a running total.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.view.DragEvent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import app.vocab.AssetData
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.getCache
import app.vocab.splitBitmap
import com.ixtebex.spanishforkid.R
import org.apmem.tools.layouts.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

/** The games of issues 6 and 7 as TopicActionsForm opens them: "Topic" (+ "words_count" on rows 22 and 82). */
@RunWith(RobolectricTestRunner::class)
class TopicGamesTest {
    /**
     * Each test instance reads the Animals words once; their count sets how many rounds the loops
     * below run.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val animals = AssetData.getTopicWords(app, "Animals")

    @Before
    fun setUp() {
        // Every sound gets a length of 300 ms and no preparation delay, so the players the games
        // create can prepare and finish as the clock moves.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // frames only as the clock is moved: playTadaOnce and playBounceAnimation restart themselves
        ShadowChoreographer.setPaused(true)
    }

    /**
     * words_count is added only for a positive count, so 0 opens the screen as if the extra were
     * absent. setup() takes the activity through create, start and resume, and start returns the
     * controller for tests that destroy the screen later.
     */
    private fun <T : Activity> start(cls: Class<T>, wordsCount: Int = 0, topic: String = "Animals"): ActivityController<T> {
        val intent = Intent(app, cls).putExtra("Topic", topic)
        if (wordsCount > 0) intent.putExtra("words_count", wordsCount)
        return Robolectric.buildActivity(cls, intent).setup()
    }
    private fun <T : Activity> open(cls: Class<T>, wordsCount: Int = 0, topic: String = "Animals") = start(cls, wordsCount, topic).get()

    /** The clock moved in steps of 0.1 s, as frames and timers move it. */
    private fun idle(ms: Long) = repeat((ms / 100).toInt()) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
    /** Real time for the screens' worker threads, and the same on the clock. */
    private fun waitFor(ms: Long) = repeat((ms / 100).toInt()) { Thread.sleep(100); idle(100) }
    private fun score() = ScoreStore.getScore(app)
    /**
     * The !! throws a NullPointerException if the screen has not filled the cache.
     */
    private fun done(code: String) = getCache()!!.getDoneWords("animals", code)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Maps an English text shown on screen back to the word field of the matching topic word;
     * first throws NoSuchElementException when no word matches.
     */
    private fun english(english: String) = animals.first { it.english == english }.word

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass is not found.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** A wrong and a right picture, the other questions running out, then Yes on the offer of the next level. */
    private fun listening(form: Activity, pictures: Int, points: Int, code: String, next: Class<*>, word: (String) -> String) {
        // Only the first pictures buttons are used: three in GameEasyForm and four in
        // GameMediumForm. Tag "0" marks a wrong picture and "1" the right one, as the taps and
        // score assertions show.
        val pics = listOf(R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4).take(pictures).map { form.findViewById<ImageButton>(it) }
        pics.first { it.tag == "0" }.performClick()
        assertEquals("WRONG", form.text(R.id.txtInfo1))
        assertEquals(0, score())
        waitFor(1700) // the next question comes from a worker thread after 1.5 s
        pics.first { it.tag == "1" }.performClick()
        // A right pick adds the game's points, 2 in GameEasyForm and 3 in GameMediumForm; the
        // wrong pick before it added none.
        assertEquals(points, score())
        // word turns txtInfo1 into the stored word: GameEasyForm shows the word itself, and
        // GameMediumForm shows its English, which english maps back.
        assertTrue(done(code).contains(word(form.text(R.id.txtInfo1))))
        waitFor(1700)
        // Each repetition moves the clock 15.1 s in 151 steps of 0.1 s, once per topic word, so
        // every remaining question can run out before the level dialog is read.
        repeat(animals.size) { idle(15_100) }
        // Yes on the latest dialog must start the next game with the same Topic and finish this
        // screen.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnYES).performClick()
        val started = shadowOf(form).nextStartedActivity
        assertEquals(next.name, started.component!!.className)
        assertEquals("Animals", started.getStringExtra("Topic"))
        assertTrue(form.isFinishing)
    }

    /**
     * GameEasyForm: 3 pictures, 2 points per right pick, done code "5", then GameMediumForm.
     */
    @Test
    fun gameEasyThenMedium() = listening(open(GameEasyForm::class.java), 3, 2, "5", GameMediumForm::class.java) { it }

    /**
     * GameMediumForm: 4 pictures, 3 points per right pick, done code "6", then GameHardForm.
     */
    @Test
    fun gameMediumThenHard() = listening(open(GameMediumForm::class.java), 4, 3, "6", GameHardForm::class.java) { english(it) }

    @Test
    fun listeningGameClosedDuringThePauseGetsNoNextQuestion() {
        // One pick on imgPic1, whichever tag it has, starts the pause before the next question.
        // Finishing the screen inside that pause must leave questionIndex at 0 after 1.7 s, and
        // the class name is the assertion message, so a failure names the game.
        for (cls in listOf(GameEasyForm::class.java, GameMediumForm::class.java, GameHardForm::class.java)) {
            val form = open(cls)
            form.click(R.id.imgPic1)
            form.finish()
            waitFor(1700)
            assertEquals(cls.simpleName, 0, form.field<Int>("questionIndex"))
        }
    }

    @Test
    fun picturePickRightWrongAndPlayAgain() {
        val form = open(PicturePickForm::class.java)
        val pics = pictures(form)
        // Clicks the first picture whose tag equals the word in txtWord (right) or differs from it
        // (wrong).
        fun pick(right: Boolean) = pics.first { (it.tag == form.text(R.id.txtWord)) == right }.performClick()
        pick(false)
        assertEquals("TRY AGAIN", form.text(R.id.correctText))
        form.click(R.id.nextWord)
        idle(1500)
        val word = form.text(R.id.txtWord)
        pick(true)
        assertEquals("CORRECT", form.text(R.id.correctText))
        assertEquals(2, score())
        assertTrue(done("13").contains(word))
        // Answers right word by word until the end-of-list alert appears; the check after each
        // move skips the pick once the alert is up.
        while (ShadowAlertDialog.getLatestAlertDialog() == null) {
            form.click(R.id.nextWord)
            idle(1500)
            if (ShadowAlertDialog.getLatestAlertDialog() == null) pick(true)
        }
        // Every word after the first scored 2 and the first was missed, so with 10 words the total
        // is 18.
        assertEquals(2 * (animals.size - 1), score())
        // The positive button starts play again: the card shows and the overlay hides.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.cardView).visibility)
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.relOverlay).visibility)
    }

    private fun pictures(form: Activity) = listOf(R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4, R.id.imgPic5, R.id.imgPic6, R.id.imgPic7, R.id.imgPic8, R.id.imgPic9)
        .map { form.findViewById<ImageButton>(it) }

    @Test
    fun picturePickStarBurstsStopWhenTheScreenIsDestroyed() {
        // GameKit prepares the cache so that the screen opens on last's word, as the next
        // assertion checks.
        GameKit.freshCache()
        val last = GameKit.seedAllButFirst("Animals", "13")
        val game = start(PicturePickForm::class.java)
        val form = game.get()
        assertEquals(last.word, form.text(R.id.txtWord))
        pictures(form).first { it.tag == last.word }.performClick()
        // The three star emitters are private Handlers named emitterHandler1 to emitterHandler3. A
        // right pick leaves each with a pending message whose what is 0, and destroy must remove
        // them all.
        val emitters = (1..3).map { form.field<Handler>("emitterHandler$it") }
        assertTrue(emitters.all { it.hasMessages(0) })
        game.destroy()
        assertTrue(emitters.none { it.hasMessages(0) })
    }

    private fun cardRound(form: Activity, pairs: Int) {
        // A round holds pairs * 2 cards. Tapping card 0 and the first card with another word gives
        // WRONG, and after 1 s the rest are matched. The score is still 0 after the last pair and
        // COMPLETED shows 4 s later, so the points come only with the completed round. Continue
        // starts a new round 2 s later, with the overlay hidden and no card matched.
        val grid = form.findViewById<GridView>(R.id.gridView)
        fun word(i: Int) = (grid.adapter.getItem(i) as VocabWord).word
        fun tap(i: Int) = grid.performItemClick(grid, i, 0L)
        assertEquals(pairs * 2, grid.adapter.count)
        tap(0)
        tap((1 until pairs * 2).first { word(it) != word(0) })
        assertEquals("WRONG", form.text(R.id.txtInfo))
        idle(1000)
        matchAll(grid, pairs)
        assertEquals(0, score())
        idle(4000)
        assertEquals("COMPLETED", form.text(R.id.correctText))
        form.click(R.id.btnContinue)
        idle(2000)
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.relOverlay).visibility)
        assertTrue((0 until pairs * 2).none { (grid.adapter.getItem(it) as VocabWord).isMatched })
    }

    /** A round's last pair matched with under 3 s on its clock (the bar counts the milliseconds left) ends as completed, not as time over. */
    private fun lastPairInTheLastSeconds(form: Activity, pairs: Int) {
        // The bar's progress counts milliseconds left, so the loop waits in 0.1 s steps until 2 s
        // or less remain.
        while (form.findViewById<ProgressBar>(R.id.progressBar).progress > 2000) idle(100)
        matchAll(form.findViewById(R.id.gridView), pairs)
        // 2.5 s is past the point where the clock would have reached 0, yet the overlay must stay
        // hidden; the panel reads COMPLETED 4 s after the last pair, as in cardRound.
        idle(2500)
        assertEquals("no time over", View.INVISIBLE, form.findViewById<View>(R.id.relOverlay).visibility)
        idle(1500)
        assertEquals("COMPLETED", form.text(R.id.correctText))
    }

    /**
     * A card's partner is the first later card with the same word. A card with no later partner is
     * the second of a pair already tapped, so it is skipped: words A, B, A, B give taps 0 and 2,
     * then 1 and 3, and i = 2 and 3 find nothing.
     */
    private fun matchAll(grid: GridView, pairs: Int) {
        fun word(i: Int) = (grid.adapter.getItem(i) as VocabWord).word
        for (i in 0 until pairs * 2) {
            val j = (i + 1 until pairs * 2).firstOrNull { word(it) == word(i) } ?: continue
            grid.performItemClick(grid, i, 0L)
            grid.performItemClick(grid, j, 0L)
        }
    }

    /**
     * Six pairs earn 4 points per completed round: 4 after the first round and 8 after the second.
     */
    @Test
    fun matchGameNewPairsAndNewRound() {
        val form = open(MatchGameNewForm::class.java, 6)
        cardRound(form, 6)
        assertEquals(4, score())
        lastPairInTheLastSeconds(form, 6)
        assertEquals(8, score())
    }

    /**
     * With words_count 4 the grid holds 8 cards, and the first card's image must get a positive
     * width and height.
     */
    @Test
    fun matchGameNewEasyRoundShowsItsCards() {
        val grid = open(MatchGameNewForm::class.java, 4).findViewById<GridView>(R.id.gridView)
        val card = grid.adapter.getView(0, null, grid).findViewById<View>(R.id.image)
        assertEquals(listOf(8, true), listOf(grid.adapter.count, card.layoutParams.width > 0 && card.layoutParams.height > 0))
    }

    /**
     * Eight pairs earn 6 points per round, so the total is 12 after two rounds.
     */
    @Test
    fun pictureMemoryPairsAndNewRound() {
        val form = open(PictureMemoryForm::class.java, 8)
        cardRound(form, 8)
        assertEquals(6, score())
        lastPairInTheLastSeconds(form, 8)
        assertEquals(12, score())
        // A third round left alone for 92 s ends as TIME OVER and adds nothing to the 12.
        form.click(R.id.btnContinue)
        idle(92_000)
        assertEquals("TIME OVER", form.text(R.id.correctText))
        assertEquals(12, score())
    }

    /**
     * Each game gets 1 s of frames before the screen is destroyed. The leaves' rotation, read just
     * after destroy, must not change in the next second.
     */
    @Test
    fun parrotAndLeavesStopWhenTheGameIsDestroyed() {
        for ((cls, wordsCount) in listOf(GameHardForm::class.java to 0, MatchGameNewForm::class.java to 6, MatchTheHalvesForm::class.java to 0)) {
            val game = start(cls, wordsCount)
            idle(1000)
            val leaves = game.get().findViewById<View>(R.id.imgLeaves)
            game.destroy()
            val rotation = leaves.rotation
            idle(1000)
            assertEquals(cls.simpleName, rotation, leaves.rotation)
        }
    }

    @Test
    fun wordGameNewSpellsEveryWordThenStartsAgain() {
        val form = open(WordGameNewForm::class.java)
        val flow = form.findViewById<FlowLayout>(R.id.flowButtons)
        fun letters() = (0 until flow.childCount).map { flow.getChildAt(it) as Button }
        // Each character taps the first enabled letter button with that letter, ignoring case.
        fun spell(word: String) = word.forEach { c -> letters().first { it.isEnabled && it.text.toString().equals("$c", true) }.performClick() }
        // wordList is read by reflection so the words are spelled in the screen's own order.
        val words = form.field<ArrayList<VocabWord>>("wordList")
        // A wrong first letter is tapped and then cleared, so the answer is empty before the real
        // spelling starts.
        letters().first { !it.text.toString().equals(words[0].word.take(1), true) }.performClick()
        form.click(R.id.imgClearAnswer)
        assertEquals("", form.text(R.id.txtAnswer))
        spell(words[0].word)
        // Each spelled word adds 5 points and goes under done code "9".
        assertEquals(5, score())
        assertTrue(done("9").contains(words[0].word))
        for (w in words.drop(1)) {
            form.click(R.id.btnNext)
            spell(w.word)
        }
        assertEquals(5 * words.size, score())
        // Next after the last word returns currentIndex to 0.
        form.click(R.id.btnNext)
        assertEquals(0, form.field<Int>("currentIndex"))
    }

    @Test
    fun shuffledWordTimeOverSolvedAndTheLastWord() {
        val form = open(ShuffledWordForm::class.java)
        // Row n holds the cells of the word's nth space-separated part. txtWord shows the English,
        // which english maps back to the word.
        val rows = listOf(R.id.relWord1, R.id.relWord2, R.id.relWord3).map { form.findViewById<LinearLayout>(it) }
        // Fixes positions left to right: a wrong cell is tapped, then the first later cell holding
        // the needed letter, and the two swap. Earlier positions are already right, so the needed
        // letter can only lie later. For example, part GTAO has T at position 1, so the A at
        // position 2 is tapped and the part reads GATO.
        fun solve() = english(form.text(R.id.txtWord)).uppercase().split(" ").forEachIndexed { n, part ->
            val cells = (0 until rows[n].childCount).map { rows[n].getChildAt(it) as TextView }
            for (i in part.indices) if (cells[i].text != "${part[i]}") {
                cells[i].performClick()
                cells.drop(i + 1).first { it.text == "${part[i]}" }.performClick()
            }
        }
        // A first word left for 90 s ends as TIME OVER with no points.
        idle(90_000)
        assertEquals("TIME OVER", form.text(R.id.correctText))
        assertEquals(0, score())
        form.click(R.id.nextWord)
        val word = english(form.text(R.id.txtWord))
        solve()
        assertEquals("COMPLETED", form.text(R.id.correctText))
        assertEquals(5, score())
        assertTrue(done("16").contains(word))
        // Words are solved until the end dialog appears; Yes on it finishes the screen.
        while (ShadowDialog.getLatestDialog() == null) {
            form.click(R.id.nextWord)
            if (ShadowDialog.getLatestDialog() == null) solve()
        }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYES).performClick()
        assertTrue(form.isFinishing)
    }

    @Test
    fun matchTheHalvesWrongPairFiveMatchesAndNext() {
        fun lefts(f: Activity) = listOf(R.id.cmdLeft1, R.id.cmdLeft2, R.id.cmdLeft3, R.id.cmdLeft4, R.id.cmdLeft5).map { f.findViewById<Button>(it) }
        // a round of Body Parts with "pierna", whose left half "pie" is a word of the topic too
        val form = generateSequence { open(MatchTheHalvesForm::class.java, topic = "BodyParts") }.first { f -> lefts(f).any { it.text == "pie" } }
        val left = lefts(form)
        val right = listOf(R.id.cmdRight1, R.id.cmdRight2, R.id.cmdRight3, R.id.cmdRight4, R.id.cmdRight5).map { form.findViewById<Button>(it) }
        // Each button carries its VocabWord as the tag, so pairs are compared by word and not by
        // the half shown.
        fun word(b: Button) = (b.tag as VocabWord).word
        val pie = left.first { it.text == "pie" }
        pie.performClick()
        // Pairing "pie" with another word's right half must read WRONG!, even though "pie" is a
        // whole word of the topic.
        right.first { word(it) != word(pie) }.performClick()
        assertEquals("WRONG!", form.text(R.id.txtInfo))
        // Each left half then goes with its own right half. Closing the word picture and waiting
        // 0.6 s let the next pair be tapped.
        for (l in left) {
            l.performClick()
            right.first { word(it) == word(l) }.performClick()
            assertEquals("CORRECT!", form.text(R.id.txtInfo))
            form.click(R.id.btnCloseVocabImage)
            idle(600)
        }
        // Five matches earn 3 points and leave the flipper on its second child. cmdNext returns to
        // the pairs with all ten buttons visible again.
        assertEquals(3, score())
        val flipper = form.findViewById<ViewFlipper>(R.id.viewflipper)
        assertEquals(1, flipper.displayedChild)
        form.click(R.id.cmdNext)
        assertEquals(0, flipper.displayedChild)
        assertTrue((left + right).all { it.visibility == View.VISIBLE })
    }

    /**
     * The drop event carries the piece id as text.
     */
    private fun drop(id: Int): DragEvent = GameKit.dropEvent("$id")

    @Test
    fun puzzleWrongThenRightPiecesAndBackToTheFirstWord() {
        val form = open(PuzzleGameForm::class.java)
        val slots = listOf(R.id.btnPic1, R.id.btnPic2, R.id.btnPic3, R.id.btnPic4).map { form.findViewById<ImageButton>(it) }
        // Gives slot n the drop of piece ids[n] directly through the form's inner
        // PartDragListener.
        fun place(vararg ids: Int) = slots.forEachIndexed { n, slot -> form.PartDragListener().onDrag(slot, drop(ids[n])) }
        // With pieces 1 and 0 swapped there are no points and no Continue.
        place(1, 0, 2, 3)
        assertEquals(0, score())
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.btnContinue).visibility)
        form.click(R.id.btnClear)
        // After clearing, pieces 0 to 3 in slot order read CORRECT and add 3 points.
        place(0, 1, 2, 3)
        assertEquals("CORRECT", form.text(R.id.txtInfo))
        assertEquals(3, score())
        val first = form.text(R.id.textWord)
        // One Continue and one correct placement per topic word bring the list round to its first
        // word.
        repeat(animals.size) {
            form.click(R.id.btnContinue)
            place(0, 1, 2, 3)
        }
        assertEquals(first, form.text(R.id.textWord))
        // the pieces are cut by the picture's height too
        assertEquals(listOf(1, 1, 1, 1), splitBitmap(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), 2).map { it.bitmap.height })
    }
}
