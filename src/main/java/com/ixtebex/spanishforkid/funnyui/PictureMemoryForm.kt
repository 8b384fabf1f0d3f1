/*
 * Runs a timed picture-memory game: it picks a number of vocabulary words, lays each out twice as
 * face-down cards in a grid, and lets the player turn two at a time to find matching pairs.
 * onCreate reads the intent extras, binds views, creates the countdown and the word pool, installs
 * the grid tap listener and then calls startGame. Each tap goes through selectCard, which updates
 * the shared card flags and open-card fields, and the listener turns its return code into
 * animations. The round ends through endRound, either 3000 ms after the last pair or when
 * ProgressTimer runs out. In course mode, the Continue button leads to a result panel and then to
 * the next activity of the level, possibly after an interstitial ad.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic

import app.vocab.VocabWord
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.AssetData.getTopicWords
import app.vocab.loadVocabCourse
import app.vocab.loadImageView
import app.vocab.loadVocabImageResized
import app.vocab.preparePlayer
import app.vocab.rainConfettiLong
import app.vocab.launchConfettiCustom
import app.vocab.enterLeft
import app.vocab.enterRight
import app.vocab.exitLeft
import app.vocab.exitRight
import app.vocab.pointProgress
import app.vocab.setPointProgress
import app.vocab.dpToPx
import app.vocab.awardPointsFromProgress
import app.vocab.playWordSound

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.Collections

import nl.dionsegijn.konfetti.KonfettiView

/**
 * The fields below hold one round's state and are shared by the tap listener, selectCard, delayed
 * Handler blocks, the timer and endRound, all on the main thread.
 */
class PictureMemoryForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Number of face-up cards in the current turn. selectCard keeps it between 0 and 2 and sets it
     * back to 0 once a pair is judged.
     */
    private var openCount = 0
    /**
     * Counts the pairs found this round. selectCard ends the round once it reaches pairCount.
     */
    private var matchedPairs = 0
    private var adapter: CardAdapter? = null
    /**
     * The default is replaced in onCreate by the "words_count" extra. startGame then caps it at
     * the size of the word pool.
     */
    private var pairCount = 6
    /**
     * Width in pixels for both the grid columns and each card image. onCreate sets it from 100 dp
     * when pairCount is 6 or 8, and to 0 otherwise.
     */
    private var columnWidth = 0
    /**
     * The cards turned in the current turn. They are cleared after a match, or 1000 ms after a
     * mismatch.
     */
    private var firstCard: VocabWord? = null
    private var secondCard: VocabWord? = null
    /**
     * Grid cell views of the current turn, set by the tap listener from selectCard's result so
     * that both cells of a found pair can be animated.
     */
    private var firstHighlight: View? = null
    private var secondHighlight: View? = null
    /**
     * Set as soon as the last pair is found, before the 3000 ms wait, so that
     * ProgressTimer.onFinish does not call onTimeUp in between. startGame clears it.
     */
    private var gameEnded = false
    /**
     * Countdown length in milliseconds: 90000 (90 s) in free play, replaced by 1000 in course
     * mode.
     */
    private var timeLimit = 90000
    /**
     * Tick period in milliseconds. With 90000 ms the bar is updated about 900 times.
     */
    private val tickInterval = 100
    private var timer: CountDownTimer? = null
    private lateinit var progressBar: ProgressBar
    /**
     * Read only by endRound to choose between the COMPLETED and TIME OVER screens.
     */
    private var allMatched = false
    /**
     * False during the 1000 ms after a mismatch, so that taps in that window return -1.
     */
    private var inputEnabled = false
    /**
     * True when the "called_from_course" extra says so. It removes the timer, shows the course
     * result panel instead of replaying, and loads words by course id.
     */
    private var calledFromCourse = false
    private var courseId = 0
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var nextButton: Button
    private lateinit var courseTitle: String
    private var interstitialAd: InterstitialAd? = null
    /**
     * The "level" extra. It picks which progress step showResult stores and which activity
     * openNextActivity starts.
     */
    private var level = 0
    private lateinit var textInfo: TextView
    private lateinit var textScore: TextView
    private lateinit var overlayScreen: RelativeLayout
    private lateinit var starImage: ImageView
    private lateinit var gridView: GridView
    /**
     * Topic name from the intent in free play. The value "-" shows the generic "Word Matching"
     * title.
     */
    private var topicStr: String = ""
    /**
     * Reassigned for every sound. The tap listener, showResult, endRound and selectCard each
     * create their own player.
     */
    private lateinit var player: MediaPlayer
    /**
     * The round's cards, two entries per chosen word in shuffled order. A grid position is an
     * index into this list.
     */
    private lateinit var cards: ArrayList<VocabWord>
    /**
     * Word pool for the topic or course. It is shuffled at each startGame, and the first pairCount
     * entries become the round's pairs.
     */
    private lateinit var sourceCards: ArrayList<VocabWord>

    /**
     * Draws each card from its flags: every cell first gets the face-down image, and then the
     * word's picture only when the card is matched or revealed.
     */
    inner class CardAdapter(
        context: Context,
        private val layoutResId: Int,
        private val cards: ArrayList<VocabWord>
    ) : ArrayAdapter<VocabWord>(context, layoutResId, cards) {
        // Inflates a cell only when no recycled view is given, and keeps the ImageView in a
        // ViewHolder tag so that recycled cells skip findViewById.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            if (convertView == null) {
                view = (context as Activity).layoutInflater.inflate(layoutResId, parent, false)
                holder = ViewHolder()
                holder.image = view.findViewById(R.id.image)
                // The square size is set only at inflation. Recycled cells keep the columnWidth
                // they were created with.
                holder.image.layoutParams.width = columnWidth
                holder.image.layoutParams.height = columnWidth
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }
            val card = cards[position]
            // The back image is loaded on every bind, so a recycled cell that showed another
            // position's picture is reset before this card's state is applied.
            loadImageView(
                this@PictureMemoryForm,
                holder.image,
                R.drawable.unselecteditem2,
                150,
                150
            )
            // Matched cards stay face up for the rest of the round. Revealed cards are face up
            // only while the turn is open.
            if (card.isMatched || card.isRevealed) {
                this@PictureMemoryForm.loadVocabImageResized(
                    holder.image,
                    card.imageName,
                    200,
                    200
                )
            }
            return view
        }
    }

    /**
     * Holds the cell's image view between binds of a recycled cell.
     */
    class ViewHolder {
        lateinit var image: ImageView
    }

    /**
     * Counts down the round on the progress bar. The bar's max and starting value are both the
     * full duration, and each tick sets the remaining milliseconds.
     */
    private inner class ProgressTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        init {
            // This runs at construction, so progressBar must already be bound. onCreate binds it
            // before it builds the timer.
            progressBar.max = millisInFuture.toInt()
            progressBar.progress = millisInFuture.toInt()
        }

        /**
         * When time runs out, the bar is emptied and the round is ended as time over. Nothing
         * happens if the activity is finishing or the last pair has already been found.
         */
        override fun onFinish() {
            try {
                if (!this@PictureMemoryForm.isFinishing) {
                    progressBar.progress = 0
                    if (!gameEnded) {
                        onTimeUp()
                    }
                }
            } catch (e: Exception) {
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Example: with 45000 ms left of 90000, the bar shows half full.
            progressBar.progress = millisUntilFinished.toInt()
        }
    }

    /**
     * Sets fonts for the round-end texts and loads the star picture. starImage must be bound
     * before this is called, as onCreate does.
     */
    private fun initViews() {
        (findViewById<View>(R.id.correctText) as TextView).typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.bonusText) as TextView).typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<View>(R.id.wrongicon).visibility = View.GONE
        Glide.with(this).load(Uri.parse("file:///android_asset/images/star1.png"))
            .into(starImage)
    }

    /**
     * Spins the star only when endRound made it visible, which happens on COMPLETED. It then
     * raises the coin/bonus container above overlapping views.
     */
    private fun animateStar() {
        if (starImage.visibility == View.VISIBLE) {
            starImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate))
        }
        findViewById<View>(R.id.coinbonusContainer).bringToFront()
    }

    /**
     * Shows the course result panel over the game. On success it shows a cup, clapping, a stored
     * level step and confetti, and reveals a green CONTINUE button after 3000 ms. On failure it
     * shows a red "Try again". In both cases the button click goes to the btnCourseNext branch of
     * onClick.
     */
    private fun showResult(success: Boolean) {
        courseResultLayout.visibility = View.VISIBLE
        overlayScreen.visibility = View.INVISIBLE
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        if (success) {
            loadImageView(
                this,
                findViewById<View>(R.id.imgCourseResult) as ImageView,
                R.drawable.wincup,
                200,
                200
            )
            // The button is hidden here and becomes visible in the onStart of the delayed
            // BounceInDown, so it cannot be pressed before it appears.
            nextButton.visibility = View.INVISIBLE
            nextButton.setBackgroundResource(R.drawable.button_bgr_green)
            nextButton.text = "CONTINUE"
            Handler().postDelayed({
                YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0L)
                    .duration(1000L)
                    .repeat(0)
                    .onStart { nextButton.visibility = View.VISIBLE }
                    .playOn(nextButton)
            }, 3000L)
            (findViewById<View>(R.id.textLargeMsg) as TextView).text = "WELL-DONE"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text = ""
            (findViewById<View>(R.id.textLargeMsg) as TextView).setTextColor(
                Color.rgb(
                    46,
                    198,
                    70
                )
            )
            // showResult creates its own clapping player; preparePlayer then handles it.
            player = MediaPlayer.create(this, R.raw.clapping)
            preparePlayer(player)
            // The level's next step is stored only when this course id is higher than the last
            // course passed.
            if (level == 1) {
                if (courseId > ScoreStore.getLevel1Course(this)) {
                    ScoreStore.setLevel1Step(this, 3)
                }
            } else if (level == 2 && courseId > ScoreStore.getLevel2Course(this)) {
                ScoreStore.setLevel2Step(this, 6)
            }
            rainConfettiLong(findViewById<KonfettiView>(R.id.viewKonfetti))
        } else {
            loadImageView(
                this,
                findViewById<View>(R.id.imgCourseResult) as ImageView,
                R.drawable.wrongface2,
                200,
                200
            )
            nextButton.setBackgroundResource(R.drawable.button_bgr_red)
            nextButton.text = "Try again"
            (findViewById<View>(R.id.textLargeMsg) as TextView).text = "FAIL"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text = "You have to pass all words"
            (findViewById<View>(R.id.textLargeMsg) as TextView).setTextColor(
                Color.rgb(
                    215,
                    20,
                    27
                )
            )
            player = MediaPlayer.create(this, R.raw.fail)
            preparePlayer(player)
        }
        // The result image bounces in on both outcomes.
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0L)
            .duration(700L)
            .repeat(0)
            .playOn(findViewById<View>(R.id.imgCourseResult))
    }

    /**
     * Shows a loaded ad once. Every callback outcome clears the field, and only closing the ad
     * leads on to openNextActivity.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    openNextActivity()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            }
            interstitialAd!!.show(this)
        }
    }

    /**
     * Stops the countdown and shows the round-end overlay with either the COMPLETED bonus or TIME
     * OVER. timer must already exist, as onCreate creates it before the first round.
     */
    private fun endRound() {
        timer!!.cancel()
        if (allMatched) {
            (findViewById<View>(R.id.correctText) as TextView).text = "COMPLETED"
            (findViewById<View>(R.id.correctText) as TextView).setTextColor(
                Color.rgb(
                    58,
                    173,
                    73
                )
            )
            starImage.visibility = View.VISIBLE
            player = MediaPlayer.create(this, R.raw.worddone)
            preparePlayer(player)
            (findViewById<View>(R.id.bonusText) as TextView).text = "+6"
            // Adds the six points to the stored score shown by updateScore below.
            ScoreStore.addScore(this, 6)
            // The score and the point progress both advance by 6, matching the "+6" bonus text shown
            // above.
            setPointProgress(pointProgress + 6)
            awardPointsFromProgress(this)
            updateScore()
            textInfo.text = "COMPLETED"
        } else {
            (findViewById<View>(R.id.correctText) as TextView).text = "TIME OVER"
            (findViewById<View>(R.id.correctText) as TextView).setTextColor(
                Color.rgb(
                    221,
                    61,
                    55
                )
            )
            // With the star hidden, animateStar below skips its rotation.
            starImage.visibility = View.INVISIBLE
            (findViewById<View>(R.id.bonusText) as TextView).text = "+0"
        }
        // The card grid is hidden so that only the overlay shows.
        animateStar()
        findViewById<View>(R.id.cardView).visibility = View.INVISIBLE
        // The overlay is faded in. It is made visible inside the animation's start, posted to the
        // main thread, so the fade plays on a shown view.
        YoYo.with(Techniques.FadeIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0L)
            .duration(500L)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {
                    Handler().post { overlayScreen.visibility = View.VISIBLE }
                }
            })
            .playOn(overlayScreen)
        try {
            // The bonus container starts hidden and slides in 500 ms after the result text begins
            // to enter. It becomes visible once its own animation starts.
            findViewById<View>(R.id.coinbonusContainer).visibility = View.INVISIBLE
            YoYo.with(enterLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0L)
                .duration(700L)
                .repeat(0)
                .playOn(findViewById<View>(R.id.correctText))
            Handler().postDelayed({
                YoYo.with(enterRight)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0L)
                    .duration(500L)
                    .repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {
                            Handler().post {
                                findViewById<View>(R.id.coinbonusContainer).visibility =
                                    View.VISIBLE
                            }
                        }
                    })
                    .playOn(findViewById<View>(R.id.coinbonusContainer))
            }, 500L)
        } catch (e: Exception) {
        }
    }

    /**
     * Reached from the timer's onFinish. allMatched is set false so that endRound shows TIME OVER
     * with +0.
     */
    private fun onTimeUp() {
        allMatched = false
        endRound()
    }

    /**
     * Reads the stored total each time, so the label also reflects points added elsewhere.
     */
    private fun updateScore() {
        textScore.text = ScoreStore.getScore(this).toString()
    }

    /**
     * Starts a fresh round. It resets counters and flags, builds and shuffles a new card list,
     * attaches a new adapter, and starts the same ProgressTimer again only in free play.
     */
    private fun startGame(ctx: Context) {
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        overlayScreen.visibility = View.INVISIBLE
        openCount = 0
        matchedPairs = 0
        allMatched = false
        gameEnded = false
        inputEnabled = true

        // Example: a words_count of 8 with only 5 words in the pool gives 5 pairs, which is 10
        // cards.
        if (pairCount > sourceCards.size) pairCount = sourceCards.size
        // Shuffling the pool first gives each round a different set of words.
        Collections.shuffle(sourceCards)
        cards = arrayListOf()
        for (i in 0 until pairCount) {
            // Each word is added twice, and a pair is judged by word compared without case,
            // not by object identity.
            val first = sourceCards[i].copy()
            first.isSelected = false
            cards.add(first)
            val second = sourceCards[i].copy()
            second.isSelected = false
            cards.add(second)
        }
        // Shuffling the doubled list separates the two cards of a pair across the grid.
        Collections.shuffle(cards)
        // Passing true clears both the matched and revealed flags on every new card.
        resetCards(true)

        // A new adapter is made because cards now refers to a new list.
        adapter = CardAdapter(this, R.layout.row_picture_memory, cards)
        gridView.adapter = adapter
        if (!calledFromCourse) timer!!.start()
    }

    // Returns -1 when the tap is ignored, 1 for the first open card,
    // 2 for a matched pair and 0 when the open cards were reset.
    private fun selectCard(position: Int): Int {
        val card = cards[position]
        textInfo.text = ""
        // Taps on face-up cards, and all taps during the mismatch pause, do nothing.
        if (card.isMatched || card.isRevealed || !inputEnabled) return -1

        var result = 0
        if (openCount < 2) {
            openCount++
            if (openCount == 1) {
                firstCard = card
                card.isRevealed = true
                // The first card stays face up until a second one is chosen.
                textInfo.text = "WAITING"
            } else {
                secondCard = card
                card.isRevealed = true
                // The second card is drawn face up before the pair is judged.
                adapter?.notifyDataSetChanged()
            }
            result = openCount
            if (openCount == 2) {
                // Example: "Gato" and "gato" count as a pair.
                if (firstCard?.word.equals(secondCard?.word, ignoreCase = true)) {
                    // A new player is given to playWordSound for the matched word.
                    player = MediaPlayer()
                    playWordSound(this, firstCard!!, null, player)
                    matchedPairs++
                    resetCards()
                    openCount = 0
                    textInfo.text = "MATCHED"
                    firstCard?.isMatched = true
                    secondCard?.isMatched = true
                    firstCard = null
                    secondCard = null
                    // The round ends 3000 ms after the last pair, so its sound and animations can
                    // play first. allMatched is set inside the delayed block, just before endRound
                    // reads it. gameEnded keeps the timer from ending the round as time over in
                    // between.
                    if (matchedPairs >= pairCount) {
                        // The round end waits 3000 ms so the last match's sound and animations can
                        // finish.
                        gameEnded = true
                        Handler().postDelayed({
                            try {
                                allMatched = true
                                endRound()
                            } catch (e: Exception) {
                            }
                        }, 3000L)
                    }
                } else {
                    // Returns 0 so the listener drops its stored highlight views.
                    result = 0
                    openCount = 0
                    textInfo.text = "WRONG"
                    // Both wrong cards stay visible for 1000 ms, and new taps are refused until
                    // the delayed block below runs.
                    inputEnabled = false
                    Handler().postDelayed({
                        try {
                            // The two cards turn face down and the open-card fields are cleared.
                            firstCard?.isRevealed = false
                            secondCard?.isRevealed = false
                            adapter?.notifyDataSetChanged()
                            firstCard = null
                            secondCard = null
                        } catch (e: Exception) {
                        }
                        // Input is re-enabled outside the try, so a failure while hiding the cards
                        // does not leave taps locked.
                        inputEnabled = true
                    }, 1000L)
                }
            }
        } else {
            // This clears a state with more than two open cards. Matched cards are kept face up.
            resetCards()
            openCount = 0
            firstCard = null
            secondCard = null
        }
        // The grid is redrawn for every handled tap, including the first card.
        adapter?.notifyDataSetChanged()
        return result
    }

    /**
     * Starts the level's next course activity. Level 1 goes to PuzzleGameForm and also passes the
     * level, level 2 goes to MatchTheHalvesForm, and any other level returns without starting
     * anything. FLAG_ACTIVITY_NO_HISTORY keeps the started activity out of the back stack once the
     * user leaves it.
     */
    private fun openNextActivity() {
        var intent: Intent
        if (level == 1) {
            intent = Intent(this, PuzzleGameForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("level", level)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
        } else if (level == 2) {
            intent = Intent(this, MatchTheHalvesForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
        } else return
        // courseTitle is set only in course mode, so this is reached only from the course result
        // button.
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * With true, every card is reset for a new round. Otherwise only unmatched cards are turned
     * face down.
     */
    private fun resetCards(ignoreMatched: Boolean = false) {
        if (ignoreMatched) {
            for (i in cards.indices) {
                cards[i].isRevealed = false
                cards[i].isMatched = false
            }
        } else {
            for (i in cards.indices) {
                if (!cards[i].isMatched) cards[i].isRevealed = false
            }
        }
    }

    /**
     * Binds the course result panel and keeps it hidden until showResult. The next button is sent
     * to onClick.
     */
    private fun bindCourseResultViews() {
        courseResultLayout = findViewById(R.id.relCourseResult)
        courseResultLayout.visibility = View.INVISIBLE
        (findViewById<View>(R.id.textLargeMsg) as TextView).typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.textSmallMsg) as TextView).typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        nextButton = findViewById(R.id.btnCourseNext)
        nextButton.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        nextButton.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The back controls and the exit button all close the activity.
            R.id.backbutton, R.id.relBack, R.id.btnExit -> finish()
            // Slides the round-end texts out. When the second exit animation ends, free play
            // starts a new round and course mode shows the success result.
            R.id.btnContinue -> {
                try {
                    YoYo.with(exitLeft)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0L)
                        .duration(300L)
                        .repeat(0)
                        .playOn(findViewById<View>(R.id.correctText))
                    Handler().postDelayed({
                        YoYo.with(exitRight)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0L)
                            .duration(300L)
                            .repeat(0)
                            .withListener(object : Animator.AnimatorListener {
                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {
                                    Handler().post {
                                        // startGame ignores its context argument, so the
                                        // application context makes no difference here.
                                        if (!calledFromCourse) startGame(applicationContext)
                                        else showResult(true)
                                    }
                                }

                                override fun onAnimationRepeat(animation: Animator) {}
                                override fun onAnimationStart(animation: Animator) {
                                    Handler().post {
                                        findViewById<View>(R.id.coinbonusContainer).visibility =
                                            View.VISIBLE
                                    }
                                }
                            })
                            .playOn(findViewById<View>(R.id.coinbonusContainer))
                    }, 300L)
                } catch (e: Exception) {
                }
            }

            // Without a loaded ad, the next activity opens at once.
            R.id.btnCourseNext -> {
                if (interstitialAd != null) showInterstitialAd()
                else openNextActivity()
            }
        }
    }

    /**
     * Requires intent extras. "level", "course_id" and "words_count" are read with getInt, so a
     * missing key gives 0. A words_count of 0 produces a round with no cards.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_picture_memory)
        level = intent.extras!!.getInt("level")
        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        topicStr = ""
        if (intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        if (calledFromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
            // In course mode the timer is never started by startGame, and the bar and exit button
            // are hidden.
            timeLimit = 1000
            progressBar.visibility = View.INVISIBLE
            findViewById<Button>(R.id.btnExit).visibility = View.INVISIBLE
        } else {
            // In free play a "Topic" string must be present, or the non-null assertion throws.
            topicStr = intent.extras!!.getString("Topic")!!
        }
        pairCount = intent.extras!!.getInt("words_count")
        // Example: 6 or 8 pairs give dpToPx(this, 100); any other count gives dpToPx(this, 0).
        columnWidth =
            (if (pairCount == 6 || pairCount == 8) 100 else 0).let { dpToPx(this, it) }
        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        findViewById<Button>(R.id.btnContinue).setOnClickListener(this)
        findViewById<Button>(R.id.btnExit).setOnClickListener(this)
        textInfo = findViewById(R.id.txtInfo)
        textScore = findViewById(R.id.score)
        textInfo.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        textScore.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        gridView = findViewById(R.id.gridView)
        gridView.setColumnWidth(columnWidth)
        overlayScreen = findViewById(R.id.relOverlay)
        overlayScreen.visibility = View.INVISIBLE
        // starImage must be bound before initViews loads the star into it.
        starImage = findViewById(R.id.star1)
        (findViewById<View>(R.id.form_title) as TextView).typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.form_title) as TextView).text = if (!calledFromCourse) {
            // The topic title comes from Topic.valueOf, so topicStr must name a Topic constant
            // unless it is "-".
            if (!topicStr.equals("-", ignoreCase = true)) Topic.valueOf(topicStr).getEnglishTitle()
            else "Word Matching"
        } else intent.extras!!.getString("course_title")
        initViews()
        // The timer is built after progressBar is bound and timeLimit is final, because its init
        // fills the bar.
        timer = ProgressTimer(timeLimit.toLong(), tickInterval.toLong())
        updateScore()
        // The result panel and nextButton are bound here, before any round can end and call
        // showResult.
        bindCourseResultViews()
        // The pool comes from the topic's words in free play, or from the course's list in course
        // mode.
        sourceCards = if (!calledFromCourse) getTopicWords(this, topicStr)
        else loadVocabCourse(this, courseId)

        // Each tap plays a touch sound and shakes the cell, then acts on selectCard's result code:
        // 1 stores the cell, 2 animates both cells of the pair with confetti, 0 drops the stored
        // cells, and -1 changes nothing.
        gridView.setOnItemClickListener(AdapterView.OnItemClickListener { _, v, position, _ ->
            player = MediaPlayer.create(this, R.raw.touch)
            preparePlayer(player)
            YoYo.with(Techniques.Shake)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0L)
                .duration(800L)
                .repeat(0)
                .playOn(v)
            val matchResult = selectCard(position)
            when (matchResult) {
                0 -> {
                    firstHighlight = null
                    secondHighlight = null
                }

                1 -> firstHighlight = v
                // The first cell comes from the earlier tap that returned 1. It may be null if
                // that turn was cleared.
                2 -> {
                    secondHighlight = v
                    if (firstHighlight != null) {
                        YoYo.with(Techniques.RubberBand)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(500L)
                            .duration(2000L)
                            .repeat(0)
                            .playOn(firstHighlight)
                        launchConfettiCustom(
                            this,
                            findViewById<KonfettiView>(R.id.viewKonfetti),
                            firstHighlight!!,
                            3f,
                            4f,
                            500L,
                            8,
                            50
                        )
                    }
                    if (secondHighlight != null) {
                        YoYo.with(Techniques.RubberBand)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(500L)
                            .duration(2000L)
                            .repeat(0)
                            .playOn(secondHighlight)
                        launchConfettiCustom(
                            this,
                            findViewById<KonfettiView>(R.id.viewKonfetti),
                            secondHighlight!!,
                            3f,
                            4f,
                            500L,
                            8,
                            50
                        )
                    }
                    // Both highlights are cleared so the next turn starts without stale views.
                    firstHighlight = null
                    secondHighlight = null
                }
            }
        })

        // The first round starts only after the listener and word pool are ready.
        startGame(this)
        loadImageView(
            this,
            findViewById<View>(R.id.imgParrot) as ImageView,
            R.drawable.alligator_funny,
            160,
            160
        )
        loadImageView(
            this,
            findViewById<View>(R.id.imgLeaves) as ImageView,
            R.drawable.leaves,
            160,
            160
        )
        // YoYo.INFINITE loops these decorative animations for as long as the views exist.
        YoYo.with(Techniques.Shake)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000L)
            .duration(3000L)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById<View>(R.id.imgParrot))
        YoYo.with(Techniques.Wobble)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0L)
            .duration(15000L)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById<View>(R.id.imgLeaves))
        // The ad loads in the background. If it is not ready when the course button is pressed,
        // onClick opens the next activity directly.
        loadInterstitialAd()
    }

    /**
     * Cancelling the timer keeps onFinish from running after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            timer?.cancel()
        } catch (e: Exception) {
        }
    }

    /**
     * Loads one interstitial into interstitialAd, or leaves it null on failure.
     * NoClassDefFoundError is caught, so a missing ads library at runtime does not crash the
     * activity.
     */
    private fun loadInterstitialAd() {
        try {
            InterstitialAd.load(
                this,
                "YOUR_AD_UNIT_ID",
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
        } catch (e: NoClassDefFoundError) {
        } catch (e: Exception) {
        }
    }
}
