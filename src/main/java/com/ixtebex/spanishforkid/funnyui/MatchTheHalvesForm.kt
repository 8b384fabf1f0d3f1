/*
 * Runs a word-halves matching game. Each round takes five words and shows their first halves on
 * the left buttons in one order and their second halves on the right buttons in another order, and
 * the child taps one button from each column. A pair is judged by joining the two button texts and
 * looking the result up in wordPairs. A hit hides both buttons and shows the word's image, and
 * closing that image is the step that checks whether all five pairs are solved. A finished round
 * adds points and flips to a summary page, from which free play deals a new round and course mode
 * shows a result card leading to PuzzleGameForm.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.pointProgress
import app.vocab.AssetData.getTopicWords
import app.vocab.loadImageView
import app.vocab.loadVocabCourse
import app.vocab.loadVocabImageResized
import app.vocab.playWordSound
import app.vocab.preparePlayer
import app.vocab.rainConfettiLong
import app.vocab.setPointProgress
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Collections

/**
 * The activity is also its own click listener. onCreate registers it on the ten answer buttons,
 * the next button, the image overlay, the overlay's close button and both back views, and onClick
 * routes each id to a handler. Each answer button carries a VocabWord as its tag. Selection state
 * lives in those tags' isSelected flags together with the selection fields below.
 */
class MatchTheHalvesForm : AppCompatActivity(), View.OnClickListener {

    // -------------------------------------------------------------------------
    // TOPIC
    // -------------------------------------------------------------------------
    private var topic: String?   = ""

    // -------------------------------------------------------------------------
    // VIEW FLIPPER
    // -------------------------------------------------------------------------
    private lateinit var viewFlipper: ViewFlipper

    // -------------------------------------------------------------------------
    // GAME VIEWS
    // -------------------------------------------------------------------------
    private lateinit var leftButton1:  Button
    private lateinit var leftButton2:  Button
    private lateinit var leftButton3:  Button
    private lateinit var leftButton4:  Button
    private lateinit var leftButton5:  Button
    private lateinit var rightButton1: Button
    private lateinit var rightButton2: Button
    private lateinit var rightButton3: Button
    private lateinit var rightButton4: Button
    private lateinit var rightButton5: Button
    private lateinit var nextButton:   Button
    private lateinit var scoreText:    TextView

    // -------------------------------------------------------------------------
    // RESULT / INFO TEXT
    // -------------------------------------------------------------------------
    private lateinit var resultText: TextView
    private lateinit var infoText:   TextView

    // -------------------------------------------------------------------------
    // GAME STATE
    // -------------------------------------------------------------------------
    private var selectedLeftButton:  Button? = null
    private var selectedRightButton: Button? = null
    /**
     * Is 0 when no pick is pending and 1 when one is. answer_click branches on these two values
     * and does nothing for any other value.
     */
    private var selectionCount              = 0
    /**
     * Counts the pairs matched this round. resetRound sets it to zero, and checkRoundComplete
     * compares it against exactly 5.
     */
    private var solvedCount                 = 0
    private var matchCount                  = 0

    /**
     * Holds the word list for the topic or the course. resetRound shuffles it in place and deals
     * its first five entries, while findMatchingWord searches all of it.
     */
    private lateinit var wordPairs: ArrayList<VocabWord>
    /**
     * A new player is assigned here for each sound, whether for a correct answer, a wrong answer
     * or a result.
     */
    private lateinit var mediaPlayer: MediaPlayer

    // -------------------------------------------------------------------------
    // VOCAB IMAGE
    // -------------------------------------------------------------------------
    private var vocabImageClosing = false

    // -------------------------------------------------------------------------
    // COURSE MODE
    // -------------------------------------------------------------------------
    private var calledFromCourse   = false
    private var courseId           = 0
    private lateinit var courseTitle: String

    private lateinit var relCourseResult: RelativeLayout
    private lateinit var courseNextButton: Button

    // -------------------------------------------------------------------------
    // AD
    // -------------------------------------------------------------------------
    private var interstitialAd: InterstitialAd? = null
    private var adView: AdView? = null
    // The parrot and leaves loops, stopped at destroy.
    private val loopingAnimations = ArrayList<YoYo.YoYoString>()

    // =========================================================================
    // BLINK BUTTON
    // =========================================================================
    private fun blinkButton(button: Button) {
        // Fades the button from opaque to clear over 100 ms. With repeatCount 2 and REVERSE it
        // plays three passes (out, in, out), about 300 ms in all. Because fillAfter is not set,
        // the button returns to full opacity when the animation ends.
        val animation = AlphaAnimation(1.0f, 0.0f)
        animation.duration      = 100
        animation.interpolator  = LinearInterpolator()
        animation.repeatCount   = 2
        animation.repeatMode    = Animation.REVERSE
        button.startAnimation(animation)
    }

    // =========================================================================
    // ROUND COMPLETE CHECK
    // =========================================================================
    private fun checkRoundComplete() {
        // Runs only when the image overlay finishes sliding out. So the fifth match completes the
        // round once the child closes that word's image, not at the moment of the match.
        if (solvedCount != 5) return

        // Runs before the points are added. The summary reads the left tags, which are still in
        // place because hiding a matched button does not clear its tag.
        showResultSummary()

        // Each finished round adds 3 points and moves the point progress forward by 3.
        ScoreStore.addScore(this, 3)
        setPointProgress(pointProgress + 3)
        awardPointsFromProgress(this)

        // The score view only changes through updateScoreText, so it is refreshed here after
        // addScore.
        updateScoreText()
        // The next button stays hidden for the whole round and is the only way on from the summary
        // page.
        nextButton.visibility = View.VISIBLE
    }

    // =========================================================================
    // COPY FIRST N WORDS
    // =========================================================================
    private fun copyFirstWords(list: ArrayList<VocabWord>, count: Int): ArrayList<VocabWord> {
        // Needs count to be no larger than list.size, or the index throws. Each entry is passed
        // through copy(), so the returned list holds what copy() returns rather than the list's
        // own objects.
        val result = ArrayList<VocabWord>()
        for (i in 0 until count) {
            result.add(list[i].copy())
        }
        return result
    }

    // =========================================================================
    // SHOW ALL BUTTONS
    // =========================================================================
    private fun showAllButtons() {
        // Undoes the INVISIBLE state that answer_click sets on matched buttons, so every slot can
        // be reused in the next round.
        leftButton1.visibility  = View.VISIBLE
        leftButton2.visibility  = View.VISIBLE
        leftButton3.visibility  = View.VISIBLE
        leftButton4.visibility  = View.VISIBLE
        leftButton5.visibility  = View.VISIBLE
        rightButton1.visibility = View.VISIBLE
        rightButton2.visibility = View.VISIBLE
        rightButton3.visibility = View.VISIBLE
        rightButton4.visibility = View.VISIBLE
        rightButton5.visibility = View.VISIBLE
    }

    // =========================================================================
    // CLOSE FORM
    // =========================================================================
    private fun closeForm() {
        // Both the back key and the on-screen back views end here, and no result is set for the
        // caller.
        finish()
    }

    // =========================================================================
    // LOAD INTERSTITIAL AD
    // =========================================================================
    private fun loadInterstitialAd() {
        // Loads the ad in the background; the callback stores it on success and clears it on
        // failure. A NoClassDefFoundError or any other exception thrown by the call is swallowed.
        // In that case interstitialAd stays null, and the course button goes straight to the
        // puzzle.
        try {
            InterstitialAd.load(
                this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }
                }
            )
        } catch (ex: NoClassDefFoundError) {

        } catch (ex: Exception) {

        }
    }

    // =========================================================================
    // FIND MATCHING WORD
    // =========================================================================
    private fun findMatchingWord(left: String, right: String): VocabWord? {
        // Returns the first entry whose word equals the joined halves, or null if none does. Every
        // entry in wordPairs is checked, not just the five on screen, so any join that spells a
        // listed word counts as a match.
        var i = 0
        while (i < wordPairs.size) {
            val combined = left + right
            // A pair counts as matched when the joined halves spell an entry in wordPairs, compared
            // case-insensitively. "pe" + "rro" gives "perro"; "pie" (from "pierna") + "ja" is no word.
            if (combined.equals(wordPairs[i].word, ignoreCase = true)) {
                return wordPairs[i]
            }
            i++
        }
        return null
    }

    // =========================================================================
    // IS LEFT COLUMN
    // =========================================================================
    private fun isLeftColumn(button: Button): Boolean {
        // Decides the column by view id, not by which list the tag came from. The background
        // drawables and each branch of answer_click depend on this split.
        return when (button.id) {
            R.id.cmdLeft1,
            R.id.cmdLeft2,
            R.id.cmdLeft3,
            R.id.cmdLeft4,
            R.id.cmdLeft5 -> true
            else          -> false
        }
    }

    // =========================================================================
    // START PUZZLE GAME
    // =========================================================================
    private fun startPuzzleGame() {
        // FLAG_ACTIVITY_NO_HISTORY keeps the puzzle activity out of the back stack once the child
        // leaves it. The extras pass on level 2 and the course id and title. This activity is not
        // finished here and stays beneath the puzzle.
        val intent = Intent(this, PuzzleGameForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("level",              2)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id",          courseId)
        intent.putExtra("course_title",       courseTitle)
        startActivity(intent)
    }

    // =========================================================================
    // RESET ROUND
    // =========================================================================
    private fun resetRound() {
        try {
            // Clears any half-made pick before the tags are replaced below. The left tags are
            // wordPairs entries that are reused across rounds, so a flag left true would carry
            // into a later round where that word is dealt again.
            infoText.text = "Match the halves."

            selectedLeftButton?.let {
                (it.tag as VocabWord).isSelected = false
            }
            selectedRightButton?.let {
                (it.tag as VocabWord).isSelected = false
            }

            selectedRightButton = null
            selectedLeftButton  = null

            // Both counters restart from zero. The ViewFlipper page is not changed here, which is
            // why next_click flips back to the game page before calling this.
            solvedCount    = 0
            selectionCount = 0
            updateScoreText()

            // Shuffling wordPairs in place puts a fresh set of five words at indices 0 to 4. Those
            // five are copied and shuffled again for the right column, so both columns hold the
            // same five words in separate orders. The second shuffle may, by chance, keep the same
            // order.
            Collections.shuffle(wordPairs)
            val shuffledRight = copyFirstWords(wordPairs, 5)
            Collections.shuffle(shuffledRight)

            showAllButtons()
            setBlueBackgrounds()
            nextButton.visibility = View.INVISIBLE

            // Left column first half
            leftButton1.text = wordPairs[0].word.substring(0, wordPairs[0].word.length / 2)
            leftButton2.text = wordPairs[1].word.substring(0, wordPairs[1].word.length / 2)
            leftButton3.text = wordPairs[2].word.substring(0, wordPairs[2].word.length / 2)
            leftButton4.text = wordPairs[3].word.substring(0, wordPairs[3].word.length / 2)
            leftButton5.text = wordPairs[4].word.substring(0, wordPairs[4].word.length / 2)

            // Store word on left buttons — untouched order
            leftButton1.tag = wordPairs[0]
            leftButton2.tag = wordPairs[1]
            leftButton3.tag = wordPairs[2]
            leftButton4.tag = wordPairs[3]
            leftButton5.tag = wordPairs[4]

            // Right column second half — shuffled
            rightButton1.text = shuffledRight[0].word.substring(
                shuffledRight[0].word.length / 2
            )
            rightButton2.text = shuffledRight[1].word.substring(
                shuffledRight[1].word.length / 2
            )
            rightButton3.text = shuffledRight[2].word.substring(
                shuffledRight[2].word.length / 2
            )
            rightButton4.text = shuffledRight[3].word.substring(
                shuffledRight[3].word.length / 2
            )
            rightButton5.text = shuffledRight[4].word.substring(
                shuffledRight[4].word.length / 2
            )

            // Store word on right buttons — SHUFFLED order
            rightButton1.tag = shuffledRight[0]
            rightButton2.tag = shuffledRight[1]
            rightButton3.tag = shuffledRight[2]
            rightButton4.tag = shuffledRight[3]
            rightButton5.tag = shuffledRight[4]

        } catch (ex: Exception) {

        } finally {

        }
    }

    // =========================================================================
    // SET BLUE BACKGROUNDS
    // =========================================================================
    private fun setBlueBackgrounds() {
        // The left and right columns use mirrored drawables. resetButtonBackground and
        // setSelectedBackground choose between the same two shapes through isLeftColumn.
        leftButton1.setBackgroundResource(R.drawable.roundleft_bluebutton)
        leftButton2.setBackgroundResource(R.drawable.roundleft_bluebutton)
        leftButton3.setBackgroundResource(R.drawable.roundleft_bluebutton)
        leftButton4.setBackgroundResource(R.drawable.roundleft_bluebutton)
        leftButton5.setBackgroundResource(R.drawable.roundleft_bluebutton)
        rightButton1.setBackgroundResource(R.drawable.roundright_bluebutton)
        rightButton2.setBackgroundResource(R.drawable.roundright_bluebutton)
        rightButton3.setBackgroundResource(R.drawable.roundright_bluebutton)
        rightButton4.setBackgroundResource(R.drawable.roundright_bluebutton)
        rightButton5.setBackgroundResource(R.drawable.roundright_bluebutton)
    }

    // =========================================================================
    // SET SELECTED BACKGROUND
    // =========================================================================
    private fun setSelectedBackground(button: Button) {
        if (isLeftColumn(button)) {
            button.setBackgroundResource(R.drawable.roundleft_selectedbutton)
        } else {
            button.setBackgroundResource(R.drawable.roundright_selectedbutton)
        }
    }

    // =========================================================================
    // INIT COURSE RESULT VIEWS
    // =========================================================================
    private fun initCourseResultViews() {
        // Must run before showCourseResult, which uses relCourseResult and courseNextButton.
        // onCreate calls it in both modes, so these lateinit fields are always set. The result
        // card starts hidden.
        relCourseResult = findViewById(R.id.relCourseResult)
        relCourseResult.visibility = View.INVISIBLE

        findViewById<TextView>(R.id.textLargeMsg).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.textSmallMsg).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        courseNextButton = findViewById(R.id.btnCourseNext)
        courseNextButton.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        courseNextButton.setOnClickListener(this)
    }

    // =========================================================================
    // SHOW COURSE RESULT
    // =========================================================================
    private fun showCourseResult(passed: Boolean) {
        // Covers the game with the result card. A pass shows the cup, confetti and clapping, and
        // reveals the continue button after a delay. A fail shows red retry styling and plays the
        // fail sound. Both branches end with the result image bouncing in.
        relCourseResult.visibility = View.VISIBLE
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE

        nextButton.visibility = View.INVISIBLE

        if (passed) {
            loadImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
            // The button stays hidden until the delayed animation below. After 3000 ms the bounce
            // starts, and its onStart callback makes the button visible, so it appears already
            // moving.
            courseNextButton.visibility = View.INVISIBLE
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_green)
            courseNextButton.text = "CONTINUE"

            Handler().postDelayed(object : Runnable {
                override fun run() {
                    YoYo.with(Techniques.BounceInDown)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(1000)
                        .repeat(0)
                        .onStart(object : YoYo.AnimatorCallback {
                            override fun call(animator: Animator) {
                                courseNextButton.visibility = View.VISIBLE
                            }
                        })
                        .playOn(courseNextButton)
                }
            }, 3000)

            findViewById<TextView>(R.id.textLargeMsg).text = "WELL-DONE"
            findViewById<TextView>(R.id.textSmallMsg).text = ""
            findViewById<TextView>(R.id.textLargeMsg)
                .setTextColor(Color.rgb(46, 198, 70))

            mediaPlayer = MediaPlayer.create(this, R.raw.clapping)
            preparePlayer(mediaPlayer)

            // The next step is stored only when this course id is above the last course passed.
            if (courseId > ScoreStore.getLevel2Course(this)) {
                ScoreStore.setLevel2Step(this, 7)
            }

            findViewById<Button>(R.id.cmdNext).visibility = View.INVISIBLE
            rainConfettiLong(findViewById(R.id.viewKonfetti))

        } else {
            loadImageView(this, findViewById(R.id.imgCourseResult),
                R.drawable.wrongface2, 200, 200)
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_red)
            courseNextButton.text = "Try again"
            findViewById<TextView>(R.id.textLargeMsg).text = "FAIL"
            findViewById<TextView>(R.id.textSmallMsg)
                .text = "You have to pass all words"
            findViewById<TextView>(R.id.textLargeMsg)
                .setTextColor(Color.rgb(215, 20, 27))
            mediaPlayer = MediaPlayer.create(this, R.raw.fail)
            preparePlayer(mediaPlayer)
        }

        // Runs for both pass and fail, bouncing the result image in over 700 ms.
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById<View>(R.id.imgCourseResult))
    }

    // =========================================================================
    // SHOW AD THEN NEXT
    // =========================================================================
    private fun showAdThenNext() {
        // Does nothing when no ad is loaded, and onClick only calls this after checking for one.
        // Each callback clears the reference so the same ad is never shown twice. Only dismissal
        // of the ad goes on to startPuzzleGame.
        if (interstitialAd == null) return
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                startPuzzleGame()
            }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
            }
            override fun onAdShowedFullScreenContent() {
                interstitialAd = null
            }
        }
        interstitialAd?.show(this)
    }

    // =========================================================================
    // SHOW RESULT SUMMARY
    // =========================================================================
    private fun showResultSummary() {
        // Lists the five full words in left-column order, one per line with no trailing newline.
        // The words are read from the tags, not from the half-texts on the buttons. showNext then
        // moves the flipper from the game page to the result page, and next_click's showPrevious
        // moves it back.
        var summary = (leftButton1.tag as VocabWord).word  + "\n"
        summary = summary + (leftButton2.tag as VocabWord).word + "\n"
        summary = summary + (leftButton3.tag as VocabWord).word + "\n"
        summary = summary + (leftButton4.tag as VocabWord).word + "\n"
        summary = summary + (leftButton5.tag as VocabWord).word
        resultText.text = summary
        infoText.text   = "COMPLETE"
        viewFlipper.showNext()
    }

    // =========================================================================
    // UPDATE SCORE TEXT
    // =========================================================================
    private fun updateScoreText() {
        // Shows the stored total from ScoreStore, not a count for this round. answer_click writes
        // nothing to ScoreStore, so its calls after each match re-read the same stored value.
        scoreText.text = ScoreStore.getScore(this).toString()
    }

    // =========================================================================
    // SHOW VOCAB IMAGE
    // =========================================================================
    private fun showVocabImage(word: VocabWord?) {
        // Clears the closing guard so the new overlay can be dismissed. The next button is hidden
        // even when word is null. Only a non-null word opens the overlay and slides it in from the
        // left over 500 ms.
        vocabImageClosing = false

        findViewById<Button>(R.id.cmdNext).visibility = View.INVISIBLE

        if (word == null) return

        findViewById<RelativeLayout>(R.id.relVocabImage).visibility = View.VISIBLE
        loadVocabImageResized(
            findViewById(R.id.imgVocabImage),
            word.imageName,
            200,
            200
        )

        YoYo.with(Techniques.BounceInLeft)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .playOn(findViewById<View>(R.id.relVocabImage))
    }

    // =========================================================================
    // RESET BUTTON BACKGROUND
    // =========================================================================
    private fun resetButtonBackground(button: Button) {
        // Only the drawable is reset here; clearing the tag's isSelected flag is left to the
        // caller.
        if (isLeftColumn(button)) {
            button.setBackgroundResource(R.drawable.roundleft_bluebutton)
        } else {
            button.setBackgroundResource(R.drawable.roundright_bluebutton)
        }
    }

    // =========================================================================
    // ANSWER CLICK
    // =========================================================================
    fun answer_click(v: View) {
        // Handles one tap on any of the ten half buttons as a two-step pick driven by
        // selectionCount. With nothing pending, the tap becomes the pending pick in its column.
        // With one pick pending, a tap in the same column moves or cancels it and returns. A tap
        // in the other column joins the two texts, left first, and checks the join.
        infoText.text = "Tap to match the halves."

        // Every view routed here is an answer button, and resetRound gives each of those a
        // VocabWord tag.
        val word = v.tag as VocabWord

        // On the first pick, the arrow text points toward the column the second tap must come
        // from.
        if (selectionCount == 0) {
            val button = v as Button
            if (isLeftColumn(button)) {
                selectionCount  = selectionCount + 1
                word.isSelected = true
                setSelectedBackground(button)
                selectedLeftButton = button
                infoText.text = "-->"
            } else {
                selectionCount  = selectionCount + 1
                word.isSelected = true
                setSelectedBackground(button)
                selectedRightButton = button
                infoText.text = "<--"
            }

        } else if (selectionCount == 1) {
            val button = v as Button
            if (isLeftColumn(button)) {
                // A left pick is pending and a left button is tapped again. A different button
                // takes over the pick and the count stays 1. The same button, whose tag is already
                // flagged, cancels the pick and drops the count to 0.
                if (selectedLeftButton != null && selectedRightButton == null) {
                    if (!word.isSelected) {
                        // Deselect old, select new
                        resetButtonBackground(selectedLeftButton!!)
                        (selectedLeftButton!!.tag as VocabWord).isSelected = false
                        setSelectedBackground(button)
                        word.isSelected    = true
                        selectedLeftButton = button
                    } else {
                        // Deselect same button
                        selectionCount  = selectionCount - 1
                        word.isSelected = false
                        selectedLeftButton = null
                        resetButtonBackground(button)
                    }
                    // Selection count is left as set above
                    return
                } else if (selectedLeftButton == null && selectedRightButton != null) {
                    selectedLeftButton = button
                    val foundWord = findMatchingWord(
                        button.text.toString(),
                        selectedRightButton!!.text.toString()
                    )
                    // On a match, both buttons are hidden for the rest of the round and the image
                    // overlay opens. Closing the overlay runs checkRoundComplete, with solvedCount
                    // now one step closer to 5.
                    if (foundWord != null) {
                        matchCount   = matchCount  + 1
                        solvedCount  = solvedCount + 1
                        updateScoreText()
                        infoText.text = "CORRECT!"
                        mediaPlayer   = MediaPlayer()
                        playWordSound(this, foundWord, null, mediaPlayer)
                        showVocabImage(foundWord)
                        selectedLeftButton!!.visibility  = View.INVISIBLE
                        selectedRightButton!!.visibility = View.INVISIBLE
                        selectedRightButton = null
                        selectedLeftButton  = null
                    } else {
                        mediaPlayer = MediaPlayer.create(this, R.raw.wrong)
                        preparePlayer(mediaPlayer)
                        infoText.text = "WRONG!"
                        resetButtonBackground(selectedRightButton!!)
                        blinkButton(selectedLeftButton!!)
                        blinkButton(selectedRightButton!!)
                        (selectedRightButton!!.tag as VocabWord).isSelected = false
                        selectedLeftButton  = null
                        selectedRightButton = null
                    }
                } else {
                    return
                }
            } else {
                // Right column clicked
                if (selectedRightButton != null && selectedLeftButton == null) {
                    if (!word.isSelected) {
                        resetButtonBackground(selectedRightButton!!)
                        (selectedRightButton!!.tag as VocabWord).isSelected = false
                        setSelectedBackground(button)
                        word.isSelected     = true
                        selectedRightButton = button
                    } else {
                        selectionCount  = selectionCount - 1
                        word.isSelected = false
                        selectedRightButton = null
                        resetButtonBackground(button)
                    }
                    // Selection count is left as set above
                    return
                } else if (selectedRightButton == null && selectedLeftButton != null) {
                    selectedRightButton = button
                    val foundWord = findMatchingWord(
                        selectedLeftButton!!.text.toString(),
                        button.text.toString()
                    )
                    // On a match, the left word's flag is cleared and both buttons are hidden. The
                    // tapped right word was never made the pending pick, so its flag was never
                    // set.
                    if (foundWord != null) {
                        solvedCount = solvedCount + 1
                        matchCount  = matchCount  + 1
                        updateScoreText()
                        infoText.text = "CORRECT!"
                        mediaPlayer   = MediaPlayer()
                        playWordSound(this, foundWord, null, mediaPlayer)
                        showVocabImage(foundWord)
                        selectedLeftButton!!.visibility = View.INVISIBLE
                        (selectedLeftButton!!.tag as VocabWord).isSelected = false
                        button.visibility               = View.INVISIBLE
                        selectedRightButton = null
                        selectedLeftButton  = null
                    } else {
                        mediaPlayer = MediaPlayer.create(this, R.raw.wrong)
                        preparePlayer(mediaPlayer)
                        infoText.text = "WRONG!"
                        resetButtonBackground(selectedLeftButton!!)
                        blinkButton(selectedLeftButton!!)
                        blinkButton(selectedRightButton!!)
                        (selectedLeftButton!!.tag as VocabWord).isSelected = false
                        selectedLeftButton  = null
                        selectedRightButton = null
                    }
                } else {
                    return
                }
            }
            // Reached only after a pair was judged, hit or miss, so the next tap is treated as a
            // fresh first pick.
            selectionCount = 0
        }
    }

    // =========================================================================
    // NEXT CLICK
    // =========================================================================
    fun next_click(v: View) {
        // In free play, flips back from the summary page to the game page and deals a new round.
        // In course mode, one finished round ends the exercise with a pass.
        if (!calledFromCourse) {
            viewFlipper.showPrevious()
            resetRound()
        } else {
            showCourseResult(true)
        }
    }

    // =========================================================================
    // BACK PRESSED
    // =========================================================================
    override fun onBackPressed() {
        // Finishes the activity directly, without the superclass back handling.
        closeForm()
    }

    override fun onClick(v: View) {
        // Acts as the single listener for every clickable view wired in onCreate.
        when (v.id) {
            R.id.cmdLeft1,
            R.id.cmdLeft2,
            R.id.cmdLeft3,
            R.id.cmdLeft4,
            R.id.cmdLeft5,
            R.id.cmdRight1,
            R.id.cmdRight2,
            R.id.cmdRight3,
            R.id.cmdRight4,
            R.id.cmdRight5      -> answer_click(v)
            R.id.cmdNext        -> next_click(v)
            R.id.backbutton,
            R.id.relBack        -> closeForm()

            R.id.relVocabImage,
            R.id.btnCloseVocabImage -> {
                // Slides the overlay out over 500 ms. Only when the slide ends does the overlay
                // hide and the round check run.
                if (!vocabImageClosing) {
                    vocabImageClosing = true
                    YoYo.with(Techniques.SlideOutLeft)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .duration(500)
                        .onEnd(object : YoYo.AnimatorCallback {
                            override fun call(animator: Animator) {
                                findViewById<RelativeLayout>(R.id.relVocabImage)
                                    .visibility = View.INVISIBLE
                                checkRoundComplete()
                            }
                        })
                        .playOn(findViewById<View>(R.id.relVocabImage))
                }
            }

            // For the course continue button, shows the ad if one is loaded, otherwise starts the
            // puzzle directly.
            R.id.btnCourseNext -> {
                if (interstitialAd != null) {
                    showAdThenNext()
                } else {
                    startPuzzleGame()
                }
            }
        }
    }

    // =========================================================================
    // ON CREATE
    // =========================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        // Requires intent extras, since extras!! throws without them. Free play needs a "Topic"
        // string and course mode needs "course_title"; the !! calls on getString throw if the
        // needed one is missing.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_matchthehalves)

        topic = ""
        // A missing "called_from_course" key leaves the activity in free play.
        if (intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }

        if (!calledFromCourse) {
            topic = intent.extras!!.getString("Topic")!!
        } else {
            courseId    = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        }

        viewFlipper    = findViewById(R.id.viewflipper)
        scoreText      = findViewById(R.id.score)
        scoreText.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        resultText     = findViewById(R.id.txtResult)
        resultText.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        infoText       = findViewById(R.id.txtInfo)
        infoText.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        leftButton1    = findViewById(R.id.cmdLeft1)
        leftButton1.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        leftButton2    = findViewById(R.id.cmdLeft2)
        leftButton2.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        leftButton3    = findViewById(R.id.cmdLeft3)
        leftButton3.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        leftButton4    = findViewById(R.id.cmdLeft4)
        leftButton4.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        leftButton5    = findViewById(R.id.cmdLeft5)
        leftButton5.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        rightButton1   = findViewById(R.id.cmdRight1)
        rightButton1.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        rightButton2   = findViewById(R.id.cmdRight2)
        rightButton2.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        rightButton3   = findViewById(R.id.cmdRight3)
        rightButton3.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        rightButton4   = findViewById(R.id.cmdRight4)
        rightButton4.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        rightButton5   = findViewById(R.id.cmdRight5)
        rightButton5.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        nextButton     = findViewById(R.id.cmdNext)
        nextButton.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        leftButton1.setOnClickListener(this)
        leftButton2.setOnClickListener(this)
        leftButton3.setOnClickListener(this)
        leftButton4.setOnClickListener(this)
        leftButton5.setOnClickListener(this)
        rightButton1.setOnClickListener(this)
        rightButton2.setOnClickListener(this)
        rightButton3.setOnClickListener(this)
        rightButton4.setOnClickListener(this)
        rightButton5.setOnClickListener(this)
        nextButton.setOnClickListener(this)

        findViewById<Button>(R.id.btnCloseVocabImage).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relVocabImage).setOnClickListener(this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        findViewById<TextView>(R.id.form_title).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        // A topic containing "-" gets a fixed title. Any other topic must name a Topic constant,
        // or valueOf throws IllegalArgumentException.
        val formTitle: String? = if (!calledFromCourse) {
            if (topic!!.contains("-", ignoreCase = true)) {
                "Match the halves"
            } else {
                Topic.valueOf(topic!!).englishTitle
            }
        } else {
            intent.extras!!.getString("course_title")
        }

        findViewById<TextView>(R.id.form_title).text = formTitle

        initCourseResultViews()

        // Words come from the topic data in free play and from the course data in course mode.
        // resetRound below needs at least five of them.
        wordPairs = if (!calledFromCourse) {
            getTopicWords(this, topic!!)
        } else {
            loadVocabCourse(this, courseId)
        }

        // resetRound also refreshes the score, and it must follow the word load because it
        // shuffles wordPairs.
        updateScoreText()
        resetRound()

        loadImageView(this, findViewById(R.id.imgParrot), R.drawable.parrot_funny, 160, 160)
        loadImageView(this, findViewById(R.id.imgLeaves), R.drawable.leaves, 160, 160)

        // The parrot shakes in 3000 ms cycles after a 3000 ms delay, repeating without end. The
        // handle is kept so onDestroy can stop the animation.
        loopingAnimations += YoYo.with(Techniques.Shake)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000)
            .duration(3000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById<View>(R.id.imgParrot))

        // The leaves wobble in 15000 ms cycles, also without end.
        loopingAnimations += YoYo.with(Techniques.Wobble)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById<View>(R.id.imgLeaves))

        // The word image overlay starts hidden; showVocabImage opens it after each match.
        findViewById<RelativeLayout>(R.id.relVocabImage).visibility = View.INVISIBLE

        // Starts last, so if the result card is reached before the load completes, the course
        // button goes straight to the puzzle.
        loadInterstitialAd()
    }

    // =========================================================================
    // ON DESTROY
    // =========================================================================
    override fun onDestroy() {
        // Stops the endless animations and destroys the banner if one is set. Any exception during
        // this cleanup is swallowed.
        super.onDestroy()
        try {
            adView?.destroy()
            loopingAnimations.forEach { it.stop(true) }
        } catch (ex: Exception) {

        }
    }

    // =========================================================================
    // ON PAUSE
    // =========================================================================
    override fun onPause() {
        super.onPause()
        // Forwards the pause to the banner; when adView is null, this and the resume call below do
        // nothing.
        adView?.pause()
    }

    // =========================================================================
    // ON RESUME
    // =========================================================================
    override fun onResume() {
        super.onResume()
        adView?.resume()
    }
}
