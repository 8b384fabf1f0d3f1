/*
 * Runs the easy listening quiz: each round plays a word's audio and shows three pictures, and the
 * student taps the one that matches. onCreate reads whether the screen was opened from a course or
 * a topic, loads the word lists, orders and shuffles them, builds one WordChoices per word into
 * rounds, creates the countdown timer and calls loadNextRound to start. loadNextRound advances
 * questionIndex, fills the three picture buttons, restarts the timer and plays the audio;
 * imgPic_Click after a tap, or the timer's onFinish after a timeout, calls it again. The answered
 * flag, questionIndex and the timer are shared by these paths, so a tap cancels the timer and
 * blocks further taps until the next round clears the flag. When the rounds run out, topic mode
 * offers the medium level, and course mode shows a pass or fail panel whose button can restart the
 * rounds.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.*
import app.vocab.AssetData.getTopicWords
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import androidx.appcompat.app.AppCompatActivity
import java.util.Collections
import java.util.Locale
import nl.dionsegijn.konfetti.KonfettiView

class GameEasyForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Index into rounds of the round on screen; onCreate and restartRounds set it to -1 so the
     * first loadNextRound lands on 0.
     */
    private var questionIndex = 0        // Which quiz question we are on
    /**
     * Counts correct taps in the current run and is reset by restartRounds.
     */
    private var correctCount = 0
    /**
     * Set by the first tap in a round so later taps are ignored; loadNextRound clears it for the
     * next round.
     */
    private var answered = false

    private lateinit var topic: String
    private lateinit var scoreView: TextView
    /**
     * Checked by GameTimer.onFinish, which skips the timeout path when it is true.
     */
    private var finished = false

    /**
     * Countdown length in milliseconds; onCreate sets 60000 for course mode and 15000 for topic
     * mode, so 10000 applies only if neither branch runs.
     */
    private var timeLimit = 10000 // Default time for the round
    /**
     * Milliseconds between timer ticks, so a 15000 ms round updates the bar about 150 times.
     */
    private val tickInterval = 100
    /**
     * Created once in onCreate and restarted with start() in each round, so the same instance
     * serves every question.
     */
    private lateinit var timer: GameTimer
    private lateinit var timerBar: ProgressBar
    private lateinit var infoLayout: RelativeLayout
    private lateinit var infoText: TextView

    /**
     * True when the intent extra "called_from_course" is true; it selects course word lists, the
     * longer time limit and the pass or fail panel at the end.
     */
    private var fromCourse = false
    private var courseId = 0
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var nextButton: Button
    private var coursePassed = false
    /**
     * Set in onCreate when the course pool had fewer than three words and was padded with repeats;
     * rounds then use buildChoices instead of buildChoicesDistinct.
     */
    private var useFallbackWords = false

    /**
     * Replaced with a new MediaPlayer for each sound that is played.
     */
    private lateinit var player: MediaPlayer
    private var adView: AdView? = null

    // Vocabulary state
    private lateinit var questions: ArrayList<VocabWord>
    /**
     * One round is built per entry in words, while questions is the pool the three choices are
     * drawn from.
     */
    private lateinit var words: ArrayList<VocabWord>
    /**
     * Parallel to words after it is built: rounds[i] holds the choices and answer for words[i].
     */
    private lateinit var rounds: ArrayList<WordChoices>

    // UI buttons
    private lateinit var listenButton: ImageButton
    private lateinit var pic1Button: ImageButton
    private lateinit var pic2Button: ImageButton
    private lateinit var pic3Button: ImageButton
    /**
     * Holds the answer word while rounds are being built in onCreate and restartRounds.
     */
    private lateinit var currentWord: VocabWord

    // GameTimer implementation for countdown
    private inner class GameTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * Sets the bar's max and progress to the full duration, so the bar starts full and drains
         * as onTick lowers progress.
         */
        init {
            timerBar.max = millisInFuture.toInt()
            timerBar.progress = millisInFuture.toInt()
        }

        /**
         * Progress equals the remaining milliseconds, so halfway through a 15000 ms round the bar
         * shows 7500 of 15000.
         */
        override fun onTick(millisUntilFinished: Long) {
            timerBar.progress = millisUntilFinished.toInt()
        }

        /**
         * Skips the timeout if the activity is finishing or finished is set; any exception raised
         * while advancing is swallowed.
         */
        override fun onFinish() {
            try {
                if (!isFinishing) {
                    timerBar.progress = 0
                    if (!finished) onRoundTimeout()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Yes opens GameMediumForm with the same "Topic" extra, and both buttons dismiss the dialog
     * and close this screen.
     */
    private fun showFinishDialog() {
        // This dialog asks the student if they'd like the medium test next.
        val dialog: Dialog = showConfirmDialog(this, "English 4 kids", "You've finished this test.\nWould you like to test the next level?",160)
        dialog.findViewById<Button>(R.id.btnYES).setOnClickListener {
            startActivity(Intent(this, GameMediumForm::class.java).apply {
                putExtra("Topic", topic)
            })
            dialog.dismiss()
            finish()
        }
        dialog.findViewById<Button>(R.id.btnNO).setOnClickListener {
            dialog.dismiss()
            finish()
        }
    }

    /**
     * Used by the back button, the back layout and the system back press.
     */
    private fun exitForm() {
        finish()
    }

    // Create the banner ad and load it into its container
    private fun loadAd() {
        // Builds the banner in code, adds it to adViewContainerMain and loads it; the listener
        // shows it on success and hides it on failure.
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (_: NoClassDefFoundError) {
            // NoClassDefFoundError is an Error rather than an Exception, so it needs its own
            // catch; both cases hide the banner if it was created.
            if (adView != null) adView!!.setVisibility(View.GONE)
        } catch (_: Exception) {
            if (adView != null) adView!!.setVisibility(View.GONE)
        }
    }

    /**
     * Called from onClick when the course result button is pressed after a pass.
     */
    private fun onCoursePassed() {
        // Nothing is done when the course was passed.
    }

    // Prepare the next question in the run
    private fun loadNextRound() {
        // Hides any earlier course result panel before the next round or the end-of-list branch
        // runs.
        courseResultLayout.setVisibility(View.INVISIBLE)
        // With 5 rounds, indices 0 to 4 are played; once questionIndex is 4, 4 < 4 fails and the
        // end-of-run branch runs instead.
        if (questionIndex < rounds.size - 1) {
            answered = false
            // type -1 with visible false plays the exit animation that hides the pane left from
            // the previous answer.
            showInfo(-1, false, "")

            // Show the instructions after a short delay.
            Handler().postDelayed({
                // Runs 500 ms later so the instruction pane enters after the exit animation has
                // started.
                showInfo(2, true, "Listen & pick the right image")
            }, 500)

            // Move to the next question in the list
            questionIndex++

            // Display 3 image choices,
            showRoundOptions()

            // timer
            timer.start()

            // Play the word after a short pause.
            Thread {
                // pause
                try {
                    // Runs on a background thread so the 600 ms wait does not block the UI; the
                    // sound itself starts back on the UI thread.
                    Thread.sleep(600)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                // Play audio
                runOnUiThread {
                    // questionIndex is read when this posted block runs, after the 600 ms wait.
                    player = MediaPlayer()
                    playWordSound(this, rounds[questionIndex].answer!!, null, player)
                }
            }.start()
        } else {
            // finished question list
            if (!fromCourse) {
                // Asks the student if they would like to try the medium level.
                showFinishDialog()
            } else {
                // Course mode: passed only if every round was answered correctly.
                coursePassed = true
                // A round counts only if enabled is true, which imgPic_Click sets on a correct
                // answer in course mode; one false round makes the run fail.
                for (r in rounds) {
                    if (!r.enabled) {
                        coursePassed = false
                    }
                }
                showCourseResult(coursePassed)
            }
        }
    }

    /**
     * Driven by the course result button after a failed run: it resets the run state and rebuilds
     * every round from a fresh shuffle.
     */
    private fun restartRounds() {
        questionIndex = -1
        correctCount = 0
        answered = false
        coursePassed = false

        // Stops any countdown still running before loadNextRound starts the timer again.
        timer.cancel()

        // Recreate and scramble quiz.
        Collections.shuffle(words)
        // Reuses the same rounds list object, so nothing keeps a reference to the old rounds.
        rounds.clear()
        // Questions are reshuffled before each round so each answer gets a differently ordered
        // choice pool.
        for (i in words.indices) {
            Collections.shuffle(questions)
            currentWord = words[i]
            val item = WordChoices()
            if (fromCourse && useFallbackWords) {  // Course list was padded with repeated words.
                item.buildChoices(3, questions, currentWord)
            } else {
                item.buildChoicesDistinct(3, questions, currentWord)
            }
            rounds.add(item)
        }

        // Move on to the following round.
        loadNextRound()
    }

    /**
     * Must run before the first loadNextRound, which sets courseResultLayout's visibility.
     */
    private fun bindViews() {
        courseResultLayout = findViewById(R.id.relCourseResult)
        courseResultLayout.visibility = View.INVISIBLE

        var textView = findViewById<TextView>(R.id.textLargeMsg)
        textView.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        textView = findViewById(R.id.textSmallMsg)
        textView.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        nextButton = findViewById(R.id.btnCourseNext)
        nextButton.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        nextButton.setOnClickListener(this)
    }

    /**
     * A pass shows the cup image, a green CONTINUE button and the welldone sound; a fail shows the
     * wrong face, a red Try again button and the fail sound.
     */
    private fun showCourseResult(pass: Boolean) {
        courseResultLayout.visibility = View.VISIBLE
        if (pass) {
            // Course passed
            // Display the success image.
            loadImageView(this, findViewById<View>(R.id.imgCourseResult) as ImageView, R.drawable.wincup, 200, 200)
            // The button text only reflects the result; onClick reads coursePassed to decide
            // whether to restart.
            nextButton.setBackgroundResource(R.drawable.greenbutton)
            nextButton.text = "CONTINUE"

            findViewById<TextView>(R.id.textLargeMsg).text = "WELL-DONE"
            findViewById<TextView>(R.id.textSmallMsg).text = ""
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(46, 198, 70))
            player = MediaPlayer.create(this, R.raw.welldone)
            preparePlayer(player)
        } else {
            loadImageView(this, findViewById<View>(R.id.imgCourseResult) as ImageView, R.drawable.wrongface2, 200, 200)
            nextButton.setBackgroundResource(R.drawable.redbutton)
            nextButton.text = "Try again"

            findViewById<TextView>(R.id.textLargeMsg).text = "FAIL"
            findViewById<TextView>(R.id.textSmallMsg).text = "You have to pass all words"
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(215, 20, 27))
            player = MediaPlayer.create(this, R.raw.fail)
            preparePlayer(player)
        }

        // Show
        YoYo.with(Techniques.BounceIn)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(findViewById<View>(R.id.imgCourseResult))
    }

    // Display the three photos that may be answered.
    private fun showRoundOptions() {
        // Needs at least three entries in choices, one per picture button, in the same order that
        // the tag check below uses.
        loadVocabImage(this, pic1Button, rounds[questionIndex].choices!![0].imageName, 180, 180)
        loadVocabImage(this, pic2Button, rounds[questionIndex].choices!![1].imageName, 180, 180)
        loadVocabImage(this, pic3Button, rounds[questionIndex].choices!![2].imageName, 180, 180)
        // Clears the green or red answer highlight left from the previous round.
        pic1Button.setBackgroundColor(Color.TRANSPARENT)
        pic2Button.setBackgroundColor(Color.TRANSPARENT)
        pic3Button.setBackgroundColor(Color.TRANSPARENT)

        // Set wrong answers'tag to "0"
        pic1Button.tag = "0"
        // imgPic_Click treats only a tag of "1" as correct.
        pic2Button.tag = "0"
        pic3Button.tag = "0"
        // Designate the right answer tag as "1"
        if (rounds[questionIndex].choices!![0].word.lowercase(Locale.getDefault()).equals(rounds[questionIndex].answer!!.word.lowercase(Locale.getDefault()), true)) {
            // Word match ignores case, and only the first matching choice gets "1"; if no choice
            // matches, all three stay "0" and every tap counts as wrong.
            pic1Button.tag = "1" // right choice 1
        } else if (rounds[questionIndex].choices!![1].word.lowercase(Locale.getDefault()).equals(rounds[questionIndex].answer!!.word.lowercase(Locale.getDefault()), true)) {
            pic2Button.tag = "1" // right choice 2
        } else if (rounds[questionIndex].choices!![2].word.lowercase(Locale.getDefault()).equals(rounds[questionIndex].answer!!.word.lowercase(Locale.getDefault()), true)) {
            pic3Button.tag = "1" // right choice 3
        }
    }

    // Show or hide the info pane
    private fun showInfo(type: Int, visible: Boolean, message: String) {
        // Types 0, 1 and 2 pick the success, wrong and info backgrounds and enter animations;
        // visible false plays the exit animation instead.
        var animator: YoYo.AnimationComposer
        if (visible) {
            infoText.text = message
            infoLayout.visibility = View.VISIBLE
            // enterLeft and exitLeft are values available to this class that are passed to
            // YoYo.with.
            if (type == 0) {
                // success
                infoLayout.setBackgroundResource(R.drawable.success_pane)
                animator = YoYo.with(enterLeft)
            } else if (type == 1) {
                infoLayout.setBackgroundResource(R.drawable.wrong_pane)
                animator = YoYo.with(enterLeft)
            } else if (type == 2) {
                infoLayout.setBackgroundResource(R.drawable.info_pane)
                animator = YoYo.with(enterLeft)
            } else {
                // An unknown type with visible true has already set the text and made the pane
                // visible, but returns before any animation plays.
                return
            }
        } else {
            animator = YoYo.with(exitLeft)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        // Hides the pane only after the exit animation ends, so the slide-out
                        // stays visible.
                        Handler().post { infoLayout.visibility = View.INVISIBLE }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}

                })
        }
        // Play animation
        animator.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(if (visible) 700 else 400)
            .repeat(0)
            .playOn(infoLayout)
    }

    // Time's up dealing with the timer
    private fun onRoundTimeout() {
        // Proceed to the next question.
        loadNextRound()
    }

    /**
     * Shows the stored total from ScoreStore, not correctCount.
     */
    private fun updateScore() {
        scoreView.text = ScoreStore.getScore(this).toString()
    }

    /**
     * Replays the current answer's audio; any exception, such as no round loaded yet, is
     * swallowed.
     */
    fun imgListen_Click(v: View) {
        try {
            player = MediaPlayer()
            playWordSound(this, rounds[questionIndex].answer!!, null, player)
        } catch (_: Exception) {
        }
    }

    /**
     * All three picture handlers share imgPic_Click, which reads the result from the tapped view's
     * tag.
     */
    fun imgPic1_Click(v: View) {
        imgPic_Click(v)
    }

    fun imgPic2_Click(v: View) {
        imgPic_Click(v)
    }

    fun imgPic3_Click(v: View) {
        imgPic_Click(v)
    }

    // The student may only choose once.
    fun imgPic_Click(v: View) {
        // Setting answered before anything else means a second tap in the same round returns at
        // the check above.
        try {

            // Ignore clicks once answered
            if (answered) return

            answered = true

            // Compares the tag set by showRoundOptions, ignoring case.
            if (v.tag.toString().equals("1",true)) { // Correct answer
                player = MediaPlayer.create(this,
                    R.raw.correct
                )
                v.setBackgroundColor(Color.rgb(181, 255, 190))
                findViewById<TextView>(R.id.txtInfo1).text = ""
                preparePlayer(player)

                // confetti
                showLargeConfetti(this,
                    findViewById<View>(R.id.viewKonfetti) as KonfettiView, v)
                // A correct answer adds 2 to the stored score and 2 to pointProgress;
                // awardPointsFromProgress then runs on the new progress.
                correctCount++
                ScoreStore.addScore(this, 2) // +2 score
                // Each correct answer adds 2 to the score and 2 to the point progress.
                setPointProgress(pointProgress + 2)
                awardPointsFromProgress(this)
                // The success pane shows the answer word; a wrong answer shows "WRONG" instead.
                showInfo(0, true, rounds[questionIndex].answer!!.word)
                // Record the word for this topic with level "5".
                if (!fromCourse) {
                    // Topic mode saves the answered word under the lowercased topic with level
                    // "5", the same key onCreate reads to order words.
                    getCache()?.saveDoneWord(rounds[questionIndex].answer!!, topic.lowercase(Locale.getDefault()), "5")
                } else {
                    // Course mode marks the round as passed for the check that runs when the
                    // rounds run out.
                    rounds[questionIndex].enabled = true
                }
            } else { // Answered incorrectly
                player = MediaPlayer.create(this,
                    R.raw.wrong
                )
                v.setBackgroundColor(Color.rgb(255, 198, 192))
                preparePlayer(player)
                showInfo(1, true, "WRONG")
            }

            // Stop the timer
            timer.cancel()

            // Refresh the score
            updateScore()

            // Go to the next question after a pause.
            Thread {
                try {
                    // Waits 1500 ms off the UI thread so the student sees the result before the
                    // next round.
                    Thread.sleep(1500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                //UI thread. A screen closed during the pause gets no next round.
                runOnUiThread { if (!isFinishing) loadNextRound() }
            }.start()
        } catch (_: Exception) {
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        exitForm()
    }

    /**
     * Back button and back layout close the screen; the course result button restarts a failed run
     * or calls onCoursePassed after a pass.
     */
    override fun onClick(v: View) {
        val id = v.id

        if (id == R.id.backbutton) {
            exitForm()
            return
        }

        if (id == R.id.relBack) {
            exitForm()
        } else if (id == R.id.btnCourseNext) {
            if (coursePassed) {
                onCoursePassed()
            } else {
                restartRounds()
            }
        }
    }

    /**
     * Assumes intent extras exist; topic mode also needs a "Topic" string, since bundle!! and
     * getString(...)!! throw otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_game_easy)
        // Course mode leaves topic empty, since it is set only from the "Topic" extra in topic
        // mode.
        topic = ""
        val bundle = intent.extras

        // Is the call from the course?
        if (bundle!!.containsKey("called_from_course")) {
            fromCourse = bundle.getBoolean("called_from_course")
        }
        if (fromCourse) {
            courseId = bundle.getInt("course_id")
            timeLimit = 60000
        } else {
            topic = bundle.getString("Topic")!!
            timeLimit = 15000
        }

        initCache(this)
        // UI Connection
        scoreView = findViewById<TextView>(R.id.score).apply {
            typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@GameEasyForm)
        }
        listenButton = findViewById(R.id.imgListen)
        pic1Button = findViewById(R.id.imgPic1)
        pic2Button = findViewById(R.id.imgPic2)
        pic3Button = findViewById(R.id.imgPic3)
        timerBar = findViewById(R.id.progressBar)
        infoLayout = findViewById(R.id.relInfo)
        infoText = findViewById<TextView>(R.id.txtInfo1).apply {
            typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@GameEasyForm)
        }
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<TextView>(R.id.form_title).apply {
            typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@GameEasyForm)
            text = if (!fromCourse) {
                // A topic of "-" shows "Easy"; any other value must be a Topic constant name, or
                // the enum's valueOf throws.
                if (!topic.equals("-",true)) Topic.valueOf(topic).englishTitle else "Easy"
            } else {
                intent.extras!!.getString("course_title")
            }
        }

        listenButton.setOnClickListener { v -> imgListen_Click(v) }
        pic1Button.setOnClickListener { v -> imgPic1_Click(v) }
        pic2Button.setOnClickListener { v -> imgPic2_Click(v) }
        pic3Button.setOnClickListener { v -> imgPic3_Click(v) }
        // Views are bound, and state reset, before the first loadNextRound, which uses them.
        bindViews()
        questionIndex = -1
        correctCount = 0
        answered = false
        coursePassed = false

        // Preparing lists according to whether they are called from the course section or not.
        if (!fromCourse) {
            // Both lists are fetched separately, so shuffling or padding one does not reorder the
            // other.
            questions = getTopicWords(this, topic)
            words = getTopicWords(this, topic)
        } else {
            questions = loadVocabCourse(this, courseId)
            words = loadVocabCourse(this, courseId)

            questions = loadVocabCourse(this, courseId)
            words = loadVocabCourse(this, courseId)

            // Pad the choice pool to at least three words
            useFallbackWords = false
            // buildChoices needs three choices; with one course word the pool gets words[0] twice,
            // and with two words it gets words[0] once.
            if (questions.size < 3) {
                useFallbackWords = true
                // At least 3 questions
                var need = 3 - questions.size
                // idx wraps to 0 at the end of words so repeats cycle through the list.
                var idx = 0
                while (need > 0) {
                    questions.add(words[idx])
                    idx++
                    if (idx >= words.size) idx = 0
                    need--
                }
            }
        }

        // Rounds of the game
        rounds = ArrayList<WordChoices>()

        // preparing test
        Collections.shuffle(words)

        // from course ?
        if (!fromCourse) {
            // is this topic exercised before ?
            try {
                // getCache()!! throws when no cache exists, and the catch then keeps the shuffled
                // order without reordering.
                val cache = getCache()!!

                //Get easy form words
                val cacheWords = cache.getDoneWords(topic.trim().lowercase(Locale.getDefault()),"5")

                //move words to the end of list
                words = moveMatchedToEnd(cacheWords, words)
            } catch (_: Exception) {
            }
        }

        // Rounds are built before the timer is created and before loadNextRound, which reads
        // rounds and starts the timer.
        for (i in words.indices) {
            Collections.shuffle(questions)
            currentWord = words[i]
            val item = WordChoices()
            if (fromCourse && useFallbackWords) {  // Course list was padded with repeated words.
                item.buildChoices(3, questions, currentWord)
            } else {
                item.buildChoicesDistinct(3, questions, currentWord)
            }
            rounds.add(item)
        }

        // Countdown for each question
        timer = GameTimer(timeLimit.toLong(),  tickInterval.toLong())

        // Update score
        updateScore()

        // Begin the game by advancing to the next round.
        loadNextRound()

        // These decorations load after the first round has started.
        loadImageView(this, findViewById<View>(R.id.imgParrot) as ImageView, R.drawable.alligator_funny, 160,160)
        loadImageView(this, findViewById<View>(R.id.imgLeaves) as ImageView, R.drawable.leaves, 160,160)

        //Parrot animation
        YoYo.with(Techniques.Shake)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000)
            .duration(3000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById<View>(R.id.imgParrot))

        //Leaves animation
        YoYo.with(Techniques.Wobble)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById<View>(R.id.imgLeaves))

        // The ad loads last, and any failure only hides the banner.
        loadAd()
    }

    /**
     * Destroys the banner and stops the countdown so onFinish cannot fire for a closed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            adView?.destroy()
            // The isInitialized check covers an onCreate that threw before timer was assigned.
            if (this::timer.isInitialized) timer.cancel()
        } catch (_: Exception) {
        }
    }

    /**
     * Pauses the banner while the screen is not in the foreground.
     */
    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    /**
     * Resumes the banner paused in onPause.
     */
    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }
}
