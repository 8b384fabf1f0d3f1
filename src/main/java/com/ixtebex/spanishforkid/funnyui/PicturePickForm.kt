/*
 * Runs a timed picture quiz: each round shows one word and nine pictures, and the player taps the
 * picture whose word matches. onCreate loads the words for either a topic or a course, builds one
 * WordChoices per question into roundList, and calls nextRound. nextRound advances roundIndex,
 * draws the round with showRound and starts the countdown. A tap goes to answer_click and an
 * expired timer goes to showTimeOver. Both cancel the timer, disable the grid and show the
 * overlay, and the next-word button then animates out and calls nextRound again. After the last
 * round, topic play asks whether to play again, while course play shows a pass or fail panel that
 * needs at least three correct rounds.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.plattysoft.leonids.ParticleSystem
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.WordChoices
import app.vocab.awardPointsFromProgress
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.enterLeft
import app.vocab.enterRight
import app.vocab.exitLeft
import app.vocab.exitRight
import app.vocab.pointProgress
import app.vocab.AssetData.getTopicWords
import app.vocab.initCache
import app.vocab.countTopicLines
import app.vocab.loadImageView
import app.vocab.loadVocabCourse
import app.vocab.loadVocabImage
import app.vocab.moveMatchedToEnd
import app.vocab.setPointProgress
import app.vocab.playBounceAnimation
import app.vocab.playTadaOnce
import app.vocab.playWordSound
import app.vocab.preparePlayer
import app.vocab.rainConfettiLong
import java.util.Collections
import nl.dionsegijn.konfetti.KonfettiView

/**
 * Activity for the picture pick quiz; it is its own click listener for the nine pictures, the
 * pronounce, back and next-word buttons, and the course result button.
 */
class PicturePickForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Index into roundList of the round on screen; onCreate and restartRounds set it to -1 so that
     * the first nextRound moves it to 0.
     */
    private var roundIndex = 0
    /**
     * Counts correct picks since the start or since the last restartRounds.
     */
    private var correctCount = 0
    private lateinit var topicName: String
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var wordText: TextView
    private lateinit var scoreText: TextView
    private lateinit var answerButton1: ImageButton
    private lateinit var answerButton2: ImageButton
    private lateinit var answerButton3: ImageButton

    private lateinit var progressBar: ProgressBar
    private lateinit var countDownTimer: CountDownTimer
    /**
     * onCreate replaces this in both branches before the timer is built from it: 60000 ms for a
     * course and 15000 ms for a topic.
     */
    private var timeLimitMs = 10000 // 10 segundos
    /**
     * Timer tick period in milliseconds; each tick writes the remaining milliseconds into the
     * progress bar.
     */
    private val tickIntervalMs = 100
    /**
     * Pool that the nine pictures of each round are drawn from; for a small course it is padded to
     * nine entries with repeats.
     */
    private lateinit var pictureChoices: ArrayList<VocabWord>
    /**
     * Question words in play order. roundList[i] is built from dataQuestions[i], so the pronounce
     * button can index this list with roundIndex.
     */
    private lateinit var dataQuestions: ArrayList<VocabWord>
    private lateinit var overlayLayout: RelativeLayout
    private lateinit var starIcon: ImageView
    private lateinit var resultText: TextView
    private var marqueeText: TextView? = null
    /**
     * Line count of the topic from countTopicLines; the topic counts as complete when its
     * done-word count reaches this number.
     */
    private var topicIndex = 0
    /**
     * True while the topic is not yet complete, so the star bursts and marquee run at most once
     * per screen, on the pick that completes it.
     */
    private var hasTopicIndex = false

    /**
     * One entry per question, holding the answer and the nine choices shown for that round.
     */
    private lateinit var roundList: ArrayList<WordChoices>
    /**
     * Handlers that keep re-posting star bursts after a topic is completed; cancelEmitters clears
     * their queues.
     */
    private var emitterHandler1: Handler? = null
    private var emitterHandler2: Handler? = null
    private var emitterHandler3: Handler? = null

    // Course特有
    private var fromCourse = false
    private var courseId = 0
    private lateinit var courseTitle: String
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var courseNextButton: Button
    /**
     * Set by nextRound at the end of a course and read by the course button to choose between the
     * next game and a retry.
     */
    private var courseWon = false

    // Set when a course has fewer than 9 words and the picture pool was padded to 9
    private var questionsPadded = false

    /**
     * Null until setupAdView creates it, and it stays null if creating it throws.
     */
    private var adView: AdView? = null

    /**
     * Builds a banner ad into the main ad container, sized by getAdSize, and loads a request.
     * NoClassDefFoundError needs its own catch because it is an Error, not an Exception. Both
     * catch paths hide the banner so the quiz keeps working without ads.
     */
    private fun setupAdView() {
        try {
            val banner = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                // This callback receives an error and hides the banner; onAdLoaded shows it again.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }

                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }
            })
            // Shown at once; the listener above hides it again if loading fails.
            adView!!.setVisibility(View.VISIBLE)
            banner.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.setVisibility(View.GONE)
        } catch (e: Exception) {
            if (adView != null) adView!!.setVisibility(View.GONE)
        }
    }
    /**
     * Closes the screen; used by the back key and by both back buttons.
     */
    private fun exitForm() {
        finish()
    }
    /**
     * Opens the level 2 game for the same course after a passed course. FLAG_ACTIVITY_NO_HISTORY
     * keeps that activity off the back stack once the user leaves it; this screen is not finished
     * here.
     */
    private fun openCourseGame() {
        val intent = Intent(this, GameMediumForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("level", 2)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }
    /**
     * Resets the card, the next-word button, the grid and the overlays, then either shows the next
     * round or ends play. Example with 5 rounds: roundIndex goes from 0 to 4, and on the call
     * after round 4 the test 4 < 4 fails, so play ends. With no rounds at all, -1 < -1 fails on
     * the first call, so an empty course ends at once as failed.
     */
    private fun nextRound() {
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        // playNextWordAnimation turns this off on tap; it is turned back on here for the next
        // answer.
        findViewById<View>(R.id.nextWord).isClickable = true
        enableAnswerButtons()
        overlayLayout.visibility = View.INVISIBLE
        courseResultLayout.visibility = View.INVISIBLE

        if (roundIndex < roundList.size - 1) {
            roundIndex++
            showRound()
            // start restarts the countdown from the full limit for every round.
            countDownTimer.start()
        } else {

            if (fromCourse) {
                // Fim do course: passa se >= 3 acertos
                courseWon = true
                // Counts the rounds that answer_click flagged as correct in course play. Example:
                // 2 correct out of 5 gives 2, which is below 3, so the course fails.
                val correctQuestions = roundList.count { it.enabled }
                if (correctQuestions < 3) {
                    courseWon = false
                }
                showCourseResult(courseWon)
            } else {
                // Stops any star bursts still running before the dialog appears.
                cancelEmitters()
                showPlayAgainDialog()
            }
        }
    }

    /**
     * Runs when the next-word button is tapped. The result text slides out to the left, and 300 ms
     * later the score badge slides out to the right. When that second animation ends, nextRound is
     * posted. Exceptions from the animations are ignored.
     */
    private fun playNextWordAnimation() {
        try {
            YoYo.with(exitLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300).repeat(0).playOn(resultText)
            Handler().postDelayed(object : Runnable {
                public override fun run() {
                    YoYo.with(exitRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300).repeat(0).withListener(object : Animator.AnimatorListener {
                        public override fun onAnimationStart(animator: Animator) {
                            Handler().post(object : Runnable {
                                public override fun run() {
                                    // Keeps the badge visible for the length of its exit
                                    // animation.
                                    findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
                                }
                            })
                        }

                        public override fun onAnimationEnd(animator: Animator) {
                            // Posting runs nextRound after the animator callback returns rather
                            // than inside it.
                            Handler().post(object : Runnable {
                                public override fun run() {
                                    nextRound()
                                }
                            })
                        }

                        public override fun onAnimationRepeat(animator: Animator) {
                        }

                        public override fun onAnimationCancel(animator: Animator) {
                        }
                    }).playOn(findViewById<View>(R.id.coinbonusContainer))
                }
            }, 300)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Sets the overlay to the time-over state: orange text, the wrong icon, no bonus or star, and
     * a dimmed grid.
     */
    private fun showTimeOverResult() {
        resultText.setTextColor(Color.rgb(255, 99, 2))
        resultText.text = "Time Over"
        findViewById<View>(R.id.bonusText).visibility = View.GONE
        findViewById<View>(R.id.scoreicon).visibility = View.GONE
        findViewById<View>(R.id.wrongicon).visibility = View.VISIBLE
        starIcon.clearAnimation()
        starIcon.visibility = View.GONE
        dimAnswerButtons()
    }
    /**
     * Same layout as the time-over result but with the wrong-answer text; used after a wrong pick.
     */
    private fun showTryAgainResult() {
        resultText.setTextColor(Color.rgb(255, 99, 2))
        resultText.text = "TRY AGAIN"
        findViewById<View>(R.id.bonusText).visibility = View.GONE
        findViewById<View>(R.id.scoreicon).visibility = View.GONE
        findViewById<View>(R.id.wrongicon).visibility = View.VISIBLE
        starIcon.clearAnimation()
        starIcon.visibility = View.GONE
        dimAnswerButtons()
    }

    /**
     * Restarts play with a new question order and new choices, built the same way as in onCreate.
     * YES in the play-again dialog and the course button after a failed course both call it.
     * roundIndex -1 lets nextRound begin at round 0, and the pronounce button is shown again
     * because showCourseResult hides it.
     */
    private fun restartRounds() {
        correctCount = 0
        roundIndex = -1
        courseWon = false
        (findViewById<View>(R.id.btnPronounce) as Button).visibility = View.VISIBLE
        // Stops a running countdown before nextRound starts a new one.
        countDownTimer.cancel()
        updateScoreText()
        Collections.shuffle(dataQuestions)
        roundList.clear()
        for (i in dataQuestions.indices) {
            // Shuffled before each question so that each round gets a different draw of pictures.
            Collections.shuffle(pictureChoices)
            val currentQuestion = dataQuestions[i]
            val choices = WordChoices()
            // A padded pool contains repeated words, so it uses buildChoices; every other pool
            // uses buildChoicesDistinct.
            if (fromCourse && questionsPadded) {
                choices.buildChoices(9, pictureChoices, currentQuestion)
            } else {
                choices.buildChoicesDistinct(9, pictureChoices, currentQuestion)
            }
            roundList.add(choices)
        }
        nextRound()
    }

    /**
     * Shows the total score stored in ScoreStore, not correctCount.
     */
    private fun updateScoreText() {
        scoreText.text = ScoreStore.getScore(this).toString()
    }


    /**
     * Called by the timer on expiry. The round counts as missed, and the player moves on with the
     * next-word button, as after a wrong pick.
     */
    private fun showTimeOver() {
        showTimeOverResult()
        try {
            findViewById<View>(R.id.coinbonusContainer).visibility = View.INVISIBLE
            // The result text slides in; after 500 ms the score badge slides in and becomes
            // visible when that animation starts.
            YoYo.with(enterLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0).playOn(resultText)
            Handler().postDelayed(object : Runnable {
                public override fun run() {
                    YoYo.with(enterRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0).withListener(object : Animator.AnimatorListener {
                        public override fun onAnimationStart(animator: Animator) {
                            Handler().post(object : Runnable {
                                public override fun run() {
                                    findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
                                }
                            })
                        }

                        public override fun onAnimationEnd(animator: Animator) {
                        }

                        public override fun onAnimationRepeat(animator: Animator) {
                        }

                        public override fun onAnimationCancel(animator: Animator) {
                        }
                    }).playOn(findViewById<View>(R.id.coinbonusContainer))
                }
            }, 500)
        } catch (ignored: Exception) {
        }
        // Runs after showTimeOverResult has hidden the star, so only the badge is brought to the
        // front.
        playStarRotation()
        findViewById<View>(R.id.cardView).visibility = View.INVISIBLE
        overlayLayout.visibility = View.VISIBLE
        marqueeText?.visibility = View.INVISIBLE
        // A new player is created for each sound and assigned to mediaPlayer.
        mediaPlayer = MediaPlayer.create(this, R.raw.fail)
        preparePlayer(mediaPlayer)
        // Cancelling keeps onFinish from firing again for this round.
        countDownTimer.cancel()
        updateScoreText()
        disableAnswerButtons()
    }

    /**
     * Draws the round at roundIndex: the word, the nine pictures and their tags. It needs at least
     * nine choices, since indices 0 to 8 are read with !!. It first cancels the emitters, so a
     * completion burst stops when the next round appears.
     */
    private fun showRound() {
        cancelEmitters()
        wordText.text = roundList[roundIndex].answer!!.word
        // Each picture is loaded into its button at 180 by 180.
        loadVocabImage(this, answerButton1, roundList[roundIndex].choices!![0].imageName, 180, 180)
        loadVocabImage(this, answerButton2, roundList[roundIndex].choices!![1].imageName, 180, 180)
        loadVocabImage(this, answerButton3, roundList[roundIndex].choices!![2].imageName, 180, 180)
        loadVocabImage(this, answerButton4, roundList[roundIndex].choices!![3].imageName, 180, 180)
        loadVocabImage(this, answerButton5, roundList[roundIndex].choices!![4].imageName, 180, 180)
        loadVocabImage(this, answerButton6, roundList[roundIndex].choices!![5].imageName, 180, 180)
        loadVocabImage(this, answerButton7, roundList[roundIndex].choices!![6].imageName, 180, 180)
        loadVocabImage(this, answerButton8, roundList[roundIndex].choices!![7].imageName, 180, 180)
        loadVocabImage(this, answerButton9, roundList[roundIndex].choices!![8].imageName, 180, 180)

        // Tags hold the lowercase word used to check the answer
        answerButton1.tag = roundList[roundIndex].choices!![0].word.lowercase()
        answerButton2.tag = roundList[roundIndex].choices!![1].word.lowercase()
        answerButton3.tag = roundList[roundIndex].choices!![2].word.lowercase()
        answerButton4.tag = roundList[roundIndex].choices!![3].word.lowercase()
        answerButton5.tag = roundList[roundIndex].choices!![4].word.lowercase()
        answerButton6.tag = roundList[roundIndex].choices!![5].word.lowercase()
        answerButton7.tag = roundList[roundIndex].choices!![6].word.lowercase()
        answerButton8.tag = roundList[roundIndex].choices!![7].word.lowercase()
        answerButton9.tag = roundList[roundIndex].choices!![8].word.lowercase()

        // Staggered durations from 500 to 1500 ms make the pictures land one after another.
        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0).playOn(answerButton1)
        YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(600).repeat(0).playOn(answerButton2)
        YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0).playOn(answerButton3)
        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0).playOn(answerButton4)
        YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000).repeat(0).playOn(answerButton5)
        YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1200).repeat(0).playOn(answerButton6)
        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1300).repeat(0).playOn(answerButton7)
        YoYo.with(Techniques.BounceInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1400).repeat(0).playOn(answerButton8)
        YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1500).repeat(0).playOn(answerButton9)
    }

    /**
     * Countdown that drives the progress bar, which runs from millisInFuture down to 0. Its init
     * reads progressBar, so it can only be built after onCreate assigns progressBar.
     */
    private inner class ProgressBarEntity(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        init {
            progressBar.max = millisInFuture.toInt()
            progressBar.progress = millisInFuture.toInt()
        }

        override fun onFinish() {
            try {
                // Skips the UI work if the activity is already finishing when the timer ends.
                if (!this@PicturePickForm.isFinishing) {
                    progressBar.progress = 0
                    // timeUp stays false in this class, so each expiry shows the time-over result.
                    if (!timeUp) {
                        showTimeOver()
                    }
                }
            } catch (ignored: Exception) {
            }
        }

        /**
         * Example: with a 15000 ms limit and 7500 ms left, the bar is at half.
         */
        override fun onTick(millisUntilFinished: Long) {
            progressBar.progress = millisUntilFinished.toInt()
        }

    }

    /**
     * Read by the timer's onFinish; while it is false, expiry shows the time-over result.
     */
    private var timeUp = false

    /**
     * End of topic play. YES restarts with restartRounds and NO closes the screen. The NO path
     * reads the "Topic" extra with !!; onCreate already read that extra in topic mode, the only
     * mode that reaches this dialog.
     */
    private fun showPlayAgainDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    restartRounds()
                    dialog.dismiss()
                }

                DialogInterface.BUTTON_NEGATIVE -> finishForm(intent.extras!!.getString("Topic")!!)
            }
        }
        AlertDialog.Builder(this).setMessage("Do you want to play again?").setPositiveButton("YES", dialogClickListener).setNegativeButton("NO", dialogClickListener).show()
    }

    /**
     * Closes the screen.
     */
    private fun finishForm(topic: String) {
        finish()
    }

    /**
     * Starts three repeating star bursts from the emiter1, emiter2 and emiter3 views. The first
     * starts at 0 ms and repeats every 1500 ms, and the second starts at 1100 ms and repeats every
     * 1600 ms. The third starts at 2100 ms, repeats every 1600 ms, and emits a white and a cyan
     * burst each time. Each runnable re-posts itself until cancelEmitters clears its handler.
     */
    private fun startEmitters() {
        try {
            emitterHandler1 = Handler()
            emitterHandler1!!.postDelayed(object : Runnable {
                override fun run() {
                    // 100 particles, each living 1000 ms; oneShot below emits 70 of them.
                    val emitter = ParticleSystem(this@PicturePickForm, 100, R.drawable.star_white, 1000L)
                    emitter.setScaleRange(0.06f, 0.2f)
                    emitter.setSpeedRange(0.1f, 0.25f)
                    emitter.setRotationSpeedRange(90f, 180f)
                    emitter.setFadeOut(500L, AccelerateInterpolator())
                    emitter.oneShot(findViewById<View>(R.id.emiter1), 70, DecelerateInterpolator())
                    // Re-posts itself every 1500 ms until cancelEmitters removes the pending
                    // callbacks.
                    emitterHandler1?.postDelayed(this, 1500)
                }
            }, 0)

            emitterHandler2 = Handler()
            emitterHandler2!!.postDelayed(object : Runnable {
                override fun run() {
                    val emitter = ParticleSystem(this@PicturePickForm, 100, R.drawable.star_pink, 1000L)
                    emitter.setScaleRange(0.06f, 0.2f)
                    emitter.setSpeedRange(0.1f, 0.25f)
                    emitter.setRotationSpeedRange(90f, 180f)
                    emitter.setFadeOut(500L, AccelerateInterpolator())
                    emitter.oneShot(findViewById<View>(R.id.emiter2), 70, DecelerateInterpolator())
                    emitterHandler2?.postDelayed(this, 1600)
                }
            }, 1100)

            emitterHandler3 = Handler()
            emitterHandler3!!.postDelayed(object : Runnable {
                override fun run() {
                    var emitter = ParticleSystem(this@PicturePickForm, 100, R.drawable.star_white, 1000L)
                    emitter.setScaleRange(0.06f, 0.2f)
                    emitter.setSpeedRange(0.1f, 0.25f)
                    emitter.setRotationSpeedRange(90f, 180f)
                    emitter.setFadeOut(500L, AccelerateInterpolator())
                    emitter.oneShot(findViewById<View>(R.id.emiter3), 70, DecelerateInterpolator())
                    emitter = ParticleSystem(this@PicturePickForm, 100, R.drawable.star_cyan, 1000L)
                    emitter.setScaleRange(0.06f, 0.2f)
                    emitter.setSpeedRange(0.1f, 0.25f)
                    emitter.setRotationSpeedRange(90f, 180f)
                    emitter.setFadeOut(500L, AccelerateInterpolator())
                    emitter.oneShot(findViewById<View>(R.id.emiter3), 70, DecelerateInterpolator())
                    emitterHandler3?.postDelayed(this, 1600)
                }
            }, 2100)
        } catch (ignored: Exception) {
        }
    }

    /**
     * This is called at every showRound, at the end of topic play and at destroy, so bursts never
     * outlast the round or the screen that started them.
     */
    private fun cancelEmitters() {
        try {
            if (emitterHandler1 != null) emitterHandler1!!.removeCallbacksAndMessages(null)
            if (emitterHandler2 != null) emitterHandler2!!.removeCallbacksAndMessages(null)
            if (emitterHandler3 != null) emitterHandler3!!.removeCallbacksAndMessages(null)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Loads a drawable into view with Glide, using the loading drawable as the placeholder and on
     * error. Width and height both 0 means no size override; otherwise the image is resized to w
     * by h. A null view throws at the !!, and the catch ignores it.
     */
    private fun loadImage(view: ImageView?, resId: Int, w: Int, h: Int) {
        try {
            if (w == 0 && h == 0) {
                Glide.with(this).load(resId).apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading)).into(view!!)
            } else {
                Glide.with(this).load(resId).apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(w, h)).into(view!!)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Handles a tap on one of the nine pictures by comparing the tag set in showRound with the
     * shown word, ignoring case. A correct pick adds 2 to the stored score and to the point
     * progress and, outside a course, records the word as done. A wrong pick shows the try-again
     * result. Either way, the result animation plays, the overlay fades in, the timer is
     * cancelled, and the grid stays disabled until nextRound.
     */
    fun answer_click(v: View) {
        val selectedWord = v.tag.toString()
        val currentWord = wordText.text.toString()
        findViewById<View>(R.id.cardView).visibility = View.INVISIBLE

        if (selectedWord.equals(currentWord, true)) {
            marqueeText?.visibility = View.INVISIBLE
            mediaPlayer = MediaPlayer.create(this, R.raw.worddone)
            preparePlayer(mediaPlayer)
            resultText.setTextColor(Color.rgb(38, 243, 23))
            resultText.text = "CORRECT"
            (findViewById<View>(R.id.bonusText) as TextView).text = "+2"
            ScoreStore.addScore(this, 2)
            // Each correct pick adds 2 to the stored score and moves the point progress forward by
            // 2.
            setPointProgress(pointProgress + 2)
            awardPointsFromProgress(this)
            findViewById<View>(R.id.bonusText).visibility = View.VISIBLE
            findViewById<View>(R.id.scoreicon).visibility = View.VISIBLE
            findViewById<View>(R.id.wrongicon).visibility = View.GONE
            starIcon.visibility = View.VISIBLE
            // All pictures are dimmed, then the tapped one is set back to full alpha so it stands
            // out.
            dimAnswerButtons()
            v.alpha = 1f
            correctCount++

            if (fromCourse) {
                // No final do course, contabiliza acerto para passar ou não
                roundList[roundIndex].enabled = true
            } else {
                // Records the answer under the lowercased topic and the "13" key, the same key
                // that onCreate reads for the done-word count and the reordering.
                getCache()?.saveDoneWord(roundList[roundIndex].answer!!, topicName.lowercase(), "13")
                // Fires once, when this pick makes the done-word count equal the topic line count.
                // Example: a topic of 20 lines with 19 done; the 20th correct word gives 20 == 20,
                // so the stars and marquee start and hasTopicIndex turns off. The "-" topic never
                // fires.
                if (!topicName.equals("-", true) && hasTopicIndex && topicIndex == getCache()?.getDoneWords(topicName.lowercase(), "13")?.size) {
                    hasTopicIndex = false
                    startEmitters()
                    marqueeText?.visibility = View.VISIBLE
                }
            }
        } else {
            marqueeText?.visibility = View.INVISIBLE
            mediaPlayer = MediaPlayer.create(this, R.raw.wrong)
            preparePlayer(mediaPlayer)
            showTryAgainResult()
        }

        try {
            findViewById<View>(R.id.coinbonusContainer).visibility = View.INVISIBLE
            // Same slide-in of the result text and badge as in showTimeOver.
            YoYo.with(enterLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0).playOn(resultText)
            Handler().postDelayed(object : Runnable {
                public override fun run() {
                    YoYo.with(enterRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0).withListener(object : Animator.AnimatorListener {
                        public override fun onAnimationStart(animator: Animator) {
                            Handler().post(object : Runnable {
                                public override fun run() {
                                    findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
                                }
                            })
                        }

                        public override fun onAnimationEnd(animator: Animator) {
                        }

                        public override fun onAnimationRepeat(animator: Animator) {
                        }

                        public override fun onAnimationCancel(animator: Animator) {
                        }
                    }).playOn(findViewById<View>(R.id.coinbonusContainer))
                }
            }, 500)
        } catch (ignored: Exception) {
        }
        playStarRotation()
        // The overlay becomes visible as its fade-in starts.
        YoYo.with(Techniques.FadeIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0).withListener(object : Animator.AnimatorListener {
            public override fun onAnimationStart(animator: Animator) {
                Handler().post(object : Runnable {
                    public override fun run() {
                        overlayLayout.visibility = View.VISIBLE
                    }
                })
            }

            public override fun onAnimationEnd(animator: Animator) {}
            public override fun onAnimationRepeat(animator: Animator) {}
            public override fun onAnimationCancel(animator: Animator) {}
        }).playOn(overlayLayout)
        countDownTimer.cancel()
        updateScoreText()
        disableAnswerButtons()
    }

    /**
     * Dims every picture to 0.4 alpha without disabling it.
     */
    private fun dimAnswerButtons() {
        answerButton1.alpha = 0.4f
        answerButton2.alpha = 0.4f
        answerButton3.alpha = 0.4f
        answerButton4.alpha = 0.4f
        answerButton5.alpha = 0.4f
        answerButton6.alpha = 0.4f
        answerButton7.alpha = 0.4f
        answerButton8.alpha = 0.4f
        answerButton9.alpha = 0.4f
    }

    /**
     * Disabled pictures ignore further taps until enableAnswerButtons runs in nextRound.
     */
    private fun disableAnswerButtons() {
        answerButton1.isEnabled = false
        answerButton2.isEnabled = false
        answerButton3.isEnabled = false
        answerButton4.isEnabled = false
        answerButton5.isEnabled = false
        answerButton6.isEnabled = false
        answerButton7.isEnabled = false
        answerButton8.isEnabled = false
        answerButton9.isEnabled = false
    }

    /**
     * Re-enables all nine pictures and restores full alpha; nextRound calls it.
     */
    private fun enableAnswerButtons() {
        answerButton1.isEnabled = true
        answerButton2.isEnabled = true
        answerButton3.isEnabled = true
        answerButton4.isEnabled = true
        answerButton5.isEnabled = true
        answerButton6.isEnabled = true
        answerButton7.isEnabled = true
        answerButton8.isEnabled = true
        answerButton9.isEnabled = true
        answerButton1.alpha = 1f
        answerButton2.alpha = 1f
        answerButton3.alpha = 1f
        answerButton4.alpha = 1f
        answerButton5.alpha = 1f
        answerButton6.alpha = 1f
        answerButton7.alpha = 1f
        answerButton8.alpha = 1f
        answerButton9.alpha = 1f
    }

    private lateinit var answerButton4: ImageButton
    private lateinit var answerButton5: ImageButton
    private lateinit var answerButton6: ImageButton
    private lateinit var answerButton7: ImageButton
    private lateinit var answerButton8: ImageButton
    private lateinit var answerButton9: ImageButton

    /**
     * Sets up the overlay views shared by all results: fonts, the hidden wrong icon, the score and
     * wrong icon images, the star image from the assets, and the intro animations. It also assigns
     * courseResultLayout, which nextRound uses, so it must run before the first nextRound.
     */
    private fun setupCourseResultViews() {
        courseResultLayout = findViewById(R.id.relCourseResult)
        (findViewById<View>(R.id.correctText) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.bonusText) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<View>(R.id.wrongicon).visibility = View.GONE
        loadImage(findViewById<ImageView>(R.id.scoreicon), R.drawable.favorite, 80, 80)
        loadImage(findViewById<ImageView>(R.id.wrongicon), R.drawable.wrongface2, 120, 120)
        // The star is loaded from the app's assets through a file URI at 180 by 180.
        Glide.with(this).load(Uri.parse("file:///android_asset/images/star1_1.png")).apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(180, 180)).into(starIcon)

        playTadaOnce(findViewById<View>(R.id.coinbonusContainer))

        // BounceAnimation
        playBounceAnimation(findViewById<View>(R.id.nextWord))

    }

    /**
     * Spins the star only when the result shows it, which happens only after a correct pick. It
     * then raises the score badge above its sibling views.
     */
    private fun playStarRotation() {
        if (starIcon.visibility == View.VISIBLE) {
            val rotation = AnimationUtils.loadAnimation(this, R.anim.rotate)
            starIcon.startAnimation(rotation)
        }
        findViewById<View>(R.id.coinbonusContainer).bringToFront()
    }

    /**
     * Sets fonts and wires the course result button; it assigns courseNextButton, which
     * showCourseResult needs.
     */
    private fun setupFontsAndButtons() {
        (findViewById<View>(R.id.textLargeMsg) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        (findViewById<View>(R.id.textSmallMsg) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        courseNextButton = findViewById(R.id.btnCourseNext)
        courseNextButton.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        courseNextButton.setOnClickListener(this)

    }

    /**
     * Shows the course end panel. A pass shows a cup and hides the button, which bounces in as
     * CONTINUE after 3000 ms. A pass also plays clapping, may advance the stored progress and
     * rains confetti. A fail shows a red Try again button at once and plays the fail sound.
     */
    private fun showCourseResult(won: Boolean) {
        courseResultLayout.visibility = View.VISIBLE
        (findViewById<View>(R.id.btnPronounce) as Button).visibility = View.INVISIBLE

        if (won) {
            loadImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
            courseNextButton.visibility = View.INVISIBLE

            courseNextButton.setBackgroundResource(R.drawable.button_bgr_green)
            courseNextButton.text = "CONTINUE"
            Handler().postDelayed(object : Runnable {
                public override fun run() {
                    YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000).repeat(0).onStart(object : YoYo.AnimatorCallback {
                        public override fun call(animator: Animator?) {
                            courseNextButton.visibility = View.VISIBLE
                        }
                    }).playOn(courseNextButton)
                }
            }, 3000)
            (findViewById<View>(R.id.textLargeMsg) as TextView).text = "WELL-DONE"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text = ""
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(46, 198, 70))
            mediaPlayer = MediaPlayer.create(this, R.raw.clapping)
            preparePlayer(mediaPlayer)
            // Advance the stored course progress when this course is beyond it
            if (courseId > ScoreStore.getLevel2Course(this)) {
                ScoreStore.setLevel2Step(this, 1)
            }
            rainConfettiLong(findViewById<KonfettiView>(R.id.viewKonfetti))
        } else {
            loadImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_red)
            courseNextButton.text = "Try again"

            (findViewById<View>(R.id.textLargeMsg) as TextView).text = "FAIL"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text = "You must complete at least 3 words. Come on!"
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(215, 20, 27))
            mediaPlayer = MediaPlayer.create(this, R.raw.fail)
            preparePlayer(mediaPlayer)
        }
        YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0).playOn(findViewById<View>(R.id.imgCourseResult))
    }


    /**
     * Reads the mode from the intent, loads the word lists, builds the rounds and starts the first
     * one. Order matters: the views must be found before the timer is built, and the timer,
     * overlays and course panel must exist before nextRound. The ad is set up last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_picturepick)
        topicName = ""
        // The key check leaves fromCourse false when the extra is absent.
        if (intent.extras!!.containsKey("called_from_course")) fromCourse = intent.extras!!.getBoolean("called_from_course")
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
            timeLimitMs = 60000
        } else {
            topicName = intent.extras!!.getString("Topic")!!
            timeLimitMs = 15000
        }


        initCache(this)

        roundIndex = -1
        correctCount = 0
        hasTopicIndex = false
        // The "-" topic has no line count and no done-word tracking.
        if (!fromCourse && !topicName.equals("-", true)) {
            topicIndex = countTopicLines(this, topicName)
            hasTopicIndex = true
            // A topic that is already complete when the screen opens does not celebrate again.
            if (topicIndex == getCache()?.getDoneWords(topicName.lowercase(), "13")?.size) {
                hasTopicIndex = false
            }
        }

        wordText = findViewById<View>(R.id.txtWord) as TextView
        scoreText = findViewById<View>(R.id.score) as TextView
        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        resultText = findViewById<View>(R.id.correctText) as TextView
        val txtTitle = findViewById<View>(R.id.form_title) as TextView
        txtTitle.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        // The title is the course title, the enum's English title for a named topic, or a fixed
        // text for "-". Topic.valueOf throws if the name is not an enum constant.
        txtTitle.text = if (fromCourse) intent.extras!!.getString("course_title") else if (!topicName.equals("-", true)) Topic.valueOf(topicName).englishTitle else "Pick a picture"
        (findViewById<View>(R.id.btnPronounce) as? Button)?.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.btnPronounce) as Button).setOnClickListener(this)
        overlayLayout = findViewById<View>(R.id.relOverlay) as RelativeLayout
        overlayLayout.visibility = View.INVISIBLE
        starIcon = findViewById<View>(R.id.star1) as ImageView
        marqueeText = findViewById<View>(R.id.textMarquee) as TextView

        marqueeText?.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        marqueeText?.isSelected = true
        wordText.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        scoreText.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        answerButton1 = findViewById<View>(R.id.imgPic1) as ImageButton
        answerButton2 = findViewById<View>(R.id.imgPic2) as ImageButton
        answerButton3 = findViewById<View>(R.id.imgPic3) as ImageButton
        answerButton4 = findViewById<View>(R.id.imgPic4) as ImageButton
        answerButton5 = findViewById<View>(R.id.imgPic5) as ImageButton
        answerButton6 = findViewById<View>(R.id.imgPic6) as ImageButton
        answerButton7 = findViewById<View>(R.id.imgPic7) as ImageButton
        answerButton8 = findViewById<View>(R.id.imgPic8) as ImageButton
        answerButton9 = findViewById<View>(R.id.imgPic9) as ImageButton

        answerButton1.setOnClickListener(this)
        answerButton2.setOnClickListener(this)
        answerButton3.setOnClickListener(this)
        answerButton4.setOnClickListener(this)
        answerButton5.setOnClickListener(this)
        answerButton6.setOnClickListener(this)
        answerButton7.setOnClickListener(this)
        answerButton8.setOnClickListener(this)
        answerButton9.setOnClickListener(this)
        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.nextWord) as Button).setOnClickListener(this)
        (findViewById<View>(R.id.nextWord) as Button).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        setupCourseResultViews()
        setupFontsAndButtons()

        if (!fromCourse) {
            // The same words are loaded twice: once as the picture pool and once as the question
            // list.
            pictureChoices = getTopicWords(this, topicName)
            dataQuestions = getTopicWords(this, topicName)
        } else {
            pictureChoices = loadVocabCourse(this, courseId)
            dataQuestions = loadVocabCourse(this, courseId)

            // The 3x3 grid needs 9 pictures: pad a smaller course pool by cycling through its words
            questionsPadded = false
            // An empty course is not padded: it has no rounds and ends as a failed course.
            if (pictureChoices.size < 9 && dataQuestions.isNotEmpty()) {
                questionsPadded = true
                // Example: a 4-word course gives remaining 5, and the words at indexes 0, 1, 2, 3
                // and 0 are added, making a pool of 9 with repeats.
                var remaining = 9 - pictureChoices.size
                var i = 0
                while (remaining > 0) {
                    pictureChoices.add(dataQuestions[i])
                    i++
                    if (i >= dataQuestions.size) i = 0
                    remaining--
                }
            }
        }
        // The shuffle comes first; in topic play the reorder below then works on the shuffled
        // list, and a failure in the reorder leaves the shuffled order.
        Collections.shuffle(dataQuestions)
        if (!fromCourse) {
            try {
                // Reorder the questions by the words already answered correctly in this topic
                val matchedSet = getCache()!!.getDoneWords(topicName.trim().lowercase(), "13")
                dataQuestions = moveMatchedToEnd(matchedSet, dataQuestions)
            } catch (ignored: Exception) {
            }
        }
        // Built here, after progressBar is assigned, because the timer's init sets the bar's
        // range.
        countDownTimer = ProgressBarEntity(timeLimitMs.toLong(), tickIntervalMs.toLong())
        roundList = ArrayList()
        for (i in dataQuestions.indices) {
            Collections.shuffle(pictureChoices)
            val currentQuestion = dataQuestions[i]
            val choices = WordChoices()
            if (fromCourse && questionsPadded) {
                choices.buildChoices(9, pictureChoices, currentQuestion)
            } else {
                choices.buildChoicesDistinct(9, pictureChoices, currentQuestion)
            }
            roundList.add(choices)
        }
        updateScoreText()
        // nextRound moves roundIndex from -1 to 0, shows the first round and starts the timer.
        nextRound()
        setupAdView()
    }

    /**
     * The back key closes the screen, the same as the back buttons.
     */
    override fun onBackPressed() {
        exitForm()
    }


    /**
     * Dispatches all the clicks registered in onCreate and setupFontsAndButtons.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4, R.id.imgPic5, R.id.imgPic6, R.id.imgPic7, R.id.imgPic8, R.id.imgPic9 -> answer_click(v)
            R.id.btnPronounce -> {
                // A fresh player is created for each pronunciation, and the word is taken from
                // dataQuestions at the same index as the round.
                mediaPlayer = MediaPlayer()
                playWordSound(this, dataQuestions[roundIndex], null, mediaPlayer)
            }

            R.id.relBack, R.id.backbutton -> exitForm()
            // One tap per answer: a second tap during the exit animation would skip a round.
            R.id.nextWord -> { v.isClickable = false; playNextWordAnimation() }
            // After a pass this opens the next course game; after a fail it restarts the same
            // course.
            R.id.btnCourseNext -> if (courseWon) openCourseGame() else restartRounds()
        }
    }

    /**
     * Cancelling the timer keeps onFinish from running after destroy, and cancelling the emitters
     * stops the star bursts. Failures here are ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (adView != null) adView!!.destroy()
            countDownTimer.cancel()
            cancelEmitters()

        } catch (ignored: Exception) {
        }
    }
}
