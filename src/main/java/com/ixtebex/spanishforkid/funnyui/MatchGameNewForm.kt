/*
 * A memory card game screen: it deals two face-down cards for each chosen word, plays a word's
 * sound on every tap and keeps matched pairs face up. onCreate reads the launch extras and loads a
 * word pool from a topic or a course. startNewRound then builds the shuffled card list and a new
 * adapter. Each grid tap goes through flipCard, which updates the shared counters and card flags
 * and returns a code that the click listener turns into animations. Matching every pair, or the
 * timer running out, ends in showResult's overlay with a score bonus. In course mode there is no
 * timer, and Continue leads to a course result panel, an optional interstitial ad and the next
 * course activity.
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
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Collections
import nl.dionsegijn.konfetti.KonfettiView
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.dpToPx
import app.vocab.enterLeft
import app.vocab.enterRight
import app.vocab.AssetData.getTopicWords
import app.vocab.launchConfettiCustom
import app.vocab.loadImageView
import app.vocab.loadVocabCourse
import app.vocab.loadVocabImageResized
import app.vocab.playWordSound
import app.vocab.preparePlayer
import app.vocab.rainConfettiLong
import app.vocab.pointProgress
import app.vocab.setPointProgress
import app.vocab.awardPointsFromProgress

/**
 * Activity that is also the click listener for its exit, continue and course-next buttons, which
 * onClick tells apart by view id.
 */
class MatchGameNewForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Pairs found this round; the round is won once it reaches wordsCount.
     */
    private var matchedPairs = 0
    /**
     * Set when the last pair is found, so the timer's onFinish won't report time over during the 3
     * s wait before the result shows; startNewRound clears it.
     */
    private var isGameOver = false
    /**
     * Replaced on every card tap and on each result sound, so this field holds only the latest
     * player.
     */
    private lateinit var player: MediaPlayer

    /**
     * Unmatched cards currently face up, kept between 0 and 2: flipCard resets it to 0 as soon as
     * a second card is turned.
     */
    private var flippedCount = 0
    /**
     * The two face-up cards being compared; flipCard sets them and clears them after every
     * comparison.
     */
    private var firstCard: VocabWord? = null
    private var secondCard: VocabWord? = null
    /**
     * Grid cells of those cards, set by the item click listener from flipCard's return code and
     * used only to aim animations and confetti.
     */
    private var firstView: View? = null
    private var secondView: View? = null
    /**
     * Every word available for the topic or course; each round shuffles it and takes the first
     * wordsCount entries.
     */
    private var cardPool: ArrayList<VocabWord>? = null
    /**
     * Cards of the current round, two per chosen word in shuffled order; this list backs the grid
     * adapter.
     */
    private var data: ArrayList<VocabWord>? = null
    /**
     * Pairs per round, taken from the words_count extra and lowered to the pool size when the pool
     * is smaller.
     */
    private var wordsCount = 5

    /**
     * Round length in milliseconds, shown on the progress bar; course mode sets it to 1000 but the
     * timer is only started outside course mode.
     */
    private var totalTime = 90000
    private val tickInterval = 100 // update tiap 100ms

    // Game variables
    private lateinit var gridView: GridView
    /**
     * Pixel width of a grid column and side of each square card image.
     */
    private var columnWidth = 0
    /**
     * Topic enum name, or "-" for no specific topic; it stays empty in course mode.
     */
    private lateinit var topicStr: String
    private var progressBar: ProgressBar? = null
    private lateinit var textInfo: TextView
    private lateinit var textScore: TextView
    /**
     * Rebuilt by each startNewRound; flipCard calls notifyDataSetChanged on it to redraw the card
     * faces.
     */
    private var adapter: CardGridAdapter? = null
    /**
     * Built once in onCreate; startNewRound starts it for each free-play round and showResult
     * cancels it.
     */
    private var countDownTimer: GameTimer? = null
    // The parrot and leaves loops, stopped at destroy.
    private val loopingAnimations = ArrayList<YoYo.YoYoString>()
    /**
     * Chooses which result showResult draws: true for completed, false for time over.
     */
    private var allMatched = false
    private lateinit var overlayScreen: RelativeLayout
    private lateinit var star1: ImageView

    /**
     * True when launched as a course step: no timer and no exit button, and Continue opens the
     * course result panel instead of a new round.
     */
    private var calledFromCourse = false
    private var courseId = 0
    private var level = 0
    private lateinit var relCourseResult: RelativeLayout
    private lateinit var btnCourseNext: Button
    private lateinit var courseTitle: String

    /**
     * Filled asynchronously by loadInterstitialAd and set back to null once the ad is shown, fails
     * or is dismissed, so each loaded ad is used at most once.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnExit, R.id.relBack, R.id.backbutton -> {
                finish()
            }

            // Continue button on the result overlay.
            R.id.btnContinue -> {
                if (!calledFromCourse) {
                    startNewRound(this)
                } else {
                    showResultScreen(true)
                }
            }

            // With an ad loaded, the next activity starts only after the ad is dismissed;
            // otherwise it starts right away.
            R.id.btnCourseNext -> {
                if (interstitialAd != null) showInterstitialAd() else startCourseActivity()
            }
        }
    }

    /**
     * Registers the callbacks before show, so the ad reference is dropped on every outcome and
     * dismissal moves on to the next course activity.
     */
    private fun showInterstitialAd() {
        interstitialAd?.let { ad ->
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    startCourseActivity()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            }
            ad.show(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_match_game_new)

        // Every extra is read through extras!!, so the activity needs an extras bundle; int extras
        // that are absent read as 0.
        level = this.intent.extras!!.getInt("level")

        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        topicStr = ""

        // Without this key the screen stays in free-play mode.
        if (this.intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = this.intent.extras!!.getBoolean("called_from_course")
        }

        if (calledFromCourse) {
            courseId = this.intent.extras!!.getInt("course_id")
            courseTitle = this.intent.extras!!.getString("course_title")!!
            totalTime = 1000 * 1
            progressBar!!.visibility = View.INVISIBLE

            val btnExit = findViewById<Button>(R.id.btnExit)
            btnExit.visibility = View.INVISIBLE
        } else {
            // Must name a Topic constant unless it is "-", since Topic.valueOf below throws
            // IllegalArgumentException for any other name.
            topicStr = this.intent.extras!!.getString("Topic")!!
        }

        // get words count
        wordsCount = this.intent.extras!!.getInt("words_count")

        // Every round gets a fixed 100 dp column. The same width also sizes each card image
        // as a square in getView.
        columnWidth = dpToPx(this, 100)

        val backbutton = findViewById<ImageButton>(R.id.backbutton)
        backbutton.setOnClickListener(this)

        val relBack = findViewById<View>(R.id.relBack) as RelativeLayout
        relBack.setOnClickListener(this)
        val btnRetry = findViewById<Button>(R.id.btnContinue)
        btnRetry.setOnClickListener(this)

        val btnExit = findViewById<Button>(R.id.btnExit)
        btnExit.setOnClickListener(this)

        textInfo = findViewById(R.id.txtInfo)
        textScore = findViewById(R.id.score)

        textInfo.typeface =
            FontLoader.FontCache.getTypeface(
                "fonts/Dosis-Bold.ttf", this
            )
        textScore.typeface =
            FontLoader.FontCache.getTypeface(
                "fonts/Dosis-Bold.ttf", this
            )

        gridView = findViewById(R.id.gridView)
        gridView.columnWidth = columnWidth

        overlayScreen = findViewById(R.id.relOverlay)
        // The overlay holds the round result and stays hidden until showResult.
        overlayScreen.visibility = View.INVISIBLE

        // Assigned before initScoreViews, which loads the star picture into it.
        star1 = findViewById(R.id.star1)

        val formTitle = findViewById<TextView>(R.id.form_title)
        formTitle.typeface =
            FontLoader.FontCache.getTypeface(
                "fonts/Dosis-Bold.ttf", this
            )

        if (!calledFromCourse) {
            if (!topicStr.equals("-", true)) {
                val topic = Topic.valueOf(topicStr)
                formTitle.text = topic.englishTitle
            } else {
                formTitle.text = "Picture Match"
            }
        } else {
            formTitle.text = this.intent.extras!!.getString("course_title")
        }

        // Order matters: initScoreViews needs star1, and GameTimer's init writes to progressBar,
        // both looked up above.
        initScoreViews()
        countDownTimer = GameTimer(totalTime.toLong(), tickInterval.toLong())

        updateScore()
        initResultViews()

        // The pool must be loaded before startNewRound below reads it.
        cardPool = if (!calledFromCourse) {
            getTopicWords(this, topicStr)
        } else {
            loadVocabCourse(this, courseId)
        }

        // Each tap shakes the cell, then flipCard's return code picks the follow-up: 1 remembers
        // the cell as first, 2 (a match) plays a rubber band and confetti on both cells, 0 forgets
        // both cells, and -1 (already matched) leaves them as they are.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            YoYo.with(Techniques.Shake)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .playOn(view)

            when (flipCard(position)) {
                0 -> {
                    firstView = null
                    secondView = null
                }

                1 -> firstView = view
                2 -> {
                    secondView = view

                    if (firstView != null) {
                        YoYo.with(Techniques.RubberBand)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(500)
                            .duration(2000)
                            .repeat(0)
                            .playOn(firstView)
                        val konfetti = findViewById<KonfettiView>(R.id.viewKonfetti)
                        launchConfettiCustom(this, konfetti, firstView!!, 3.0f, 4.0f, 500L, 8, 50)
                    }

                    if (secondView != null) {
                        YoYo.with(Techniques.RubberBand)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(500)
                            .duration(2000)
                            .repeat(0)
                            .playOn(secondView)

                        //confeti
                        val konfetti = findViewById<KonfettiView>(R.id.viewKonfetti)
                        launchConfettiCustom(this, konfetti, secondView!!, 3.0f, 4.0f, 500L, 8, 50)
                    }

                    // Clearing both cells makes the next tap start a fresh pair.
                    firstView = null
                    secondView = null
                }

                else -> {}
            }

        }

        // The first round is dealt only after the click listener and the pool are ready.
        startNewRound(this)

        //animations
        loadImageView(this,
            findViewById(R.id.imgParrot),
            R.drawable.parrot_funny, 160, 160)

        loadImageView(this,
            findViewById(R.id.imgLeaves),
            R.drawable.leaves, 160, 160)

        // Both loops repeat forever, so their handles are kept for onDestroy to stop.
        loopingAnimations += YoYo.with(Techniques.Shake)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000)
            .duration(3000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgParrot))

        //leaves
        loopingAnimations += YoYo.with(Techniques.Wobble)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgLeaves))

        // Load ad
        loadInterstitialAd()
    }

    /**
     * Loads one interstitial in the background; any failure, including a missing ads library
     * class, leaves interstitialAd null, so Next goes straight to the next activity.
     */
    private fun loadInterstitialAd() {
        try {
            val adRequest: AdRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                "YOUR_AD_UNIT_ID",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        this@MatchGameNewForm.interstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        this@MatchGameNewForm.interstitialAd = interstitialAd
                    }
                })
        } catch (ex: NoClassDefFoundError) {
        } catch (ex: Exception) {
        }
    }

    /**
     * Inner so getView can read columnWidth; context and data are both forced non-null with !!.
     */
    inner class CardGridAdapter(
        context: Context?,
        private val layoutResourceId: Int,
        private val data: ArrayList<VocabWord>?
    ) :
        ArrayAdapter<VocabWord>(context!!, layoutResourceId, data!!) {

        /**
         * Redraws every cell from its card's flags: first the unselected back, then the word image
         * if the card is matched, or the selected back if it is only revealed. Grid cells are
         * recycled, so the back is always loaded first and a reused cell never keeps an old face.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View
            val holder: ViewHolder

            // New cells get a ViewHolder in their tag, so recycled cells skip inflation and
            // findViewById.
            if (convertView == null) {
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder()
                holder.image = row.findViewById<View>(R.id.image) as ImageView

                // Square card image, sized to the grid column width.
                holder.image!!.layoutParams.width = columnWidth
                holder.image!!.layoutParams.height = columnWidth

                row.tag = holder

            } else {
                row = convertView
                holder = row.tag as ViewHolder
            }

            val item = data!![position]

            loadImageView(this@MatchGameNewForm,
                holder.image!!, R.drawable.unselecteditem2, 150, 150)

            // Matched is checked first because resetCards clears isRevealed on a pair just before
            // marking it matched, and such cards must still show their picture.
            if (item.isMatched) {
                this@MatchGameNewForm.loadVocabImageResized(
                    holder.image!!, item.imageName, 200, 200)
            } else if (item.isRevealed) {
                loadImageView(this@MatchGameNewForm,
                    holder.image!!, R.drawable.selecteditem2, 150, 150)
            }

            return row
        }
    }

    /**
     * Caches the card ImageView of a grid cell.
     */
    class ViewHolder {
        var image: ImageView? = null
    }

    /**
     * Drains the progress bar from full to empty over the round; inner so it can reach the
     * activity's views and flags.
     */
    private inner class GameTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * The bar counts in milliseconds: with 90000 ms, the max and the start value are both
         * 90000.
         */
        init {
            progressBar!!.max = millisInFuture.toInt()
            progressBar!!.progress = millisInFuture.toInt()
        }

        /**
         * Skips the result while the activity is finishing, and skips time over once a won round
         * has set isGameOver.
         */
        override fun onFinish() {
            try {
                if (!isFinishing) {
                    progressBar!!.progress = 0
                    if (!isGameOver) {
                        onTimeOver()
                    }
                }
            } catch (ex: Exception) {
            }
        }

        /**
         * With 100 ms ticks the bar drops by about 100 each step; for example, 45000 ms remaining
         * shows the bar half full.
         */
        override fun onTick(millisUntilFinished: Long) {
            progressBar!!.progress = millisUntilFinished.toInt()
        }
    }

    /**
     * Cancelling the timer keeps onFinish from touching the views of a destroyed activity;
     * stopping the loops ends the endless parrot and leaves animations.
     */
    override fun onDestroy() {
        super.onDestroy()

        try {
            countDownTimer?.cancel()
            loopingAnimations.forEach { it.stop(true) }
        } catch (ex: Exception) {
        }
    }

    /**
     * With resetAll every card goes face down and unmatched; otherwise only unmatched cards turn
     * face down and matched ones stay shown.
     */
    private fun resetCards(resetAll: Boolean) {
        if (resetAll) {
            for (i in data!!.indices) {
                data!![i].isRevealed = false
                data!![i].isMatched = false
            }
        } else {
            for (i in data!!.indices) {
                if (!data!![i].isMatched) {
                    data!![i].isRevealed = false
                }
            }
        }
    }

    /**
     * Handles one tap on the card at position and returns the new count of face-up unmatched
     * cards. It returns 1 after a first card, 2 after a match, 0 after a mismatch or after turning
     * the only face-up card back, and -1 for an already matched card. Example: with cards A, B,
     * A', tapping A gives 1 and WAITING, then A' gives 2 and MATCHED; tapping B after A instead
     * gives 0 and WRONG.
     */
    private fun flipCard(position: Int): Int {
        val card = data!![position]

        //sound
        player = MediaPlayer()
        // The word's sound plays on every tap, matched cards included, through a fresh
        // MediaPlayer.
        playWordSound(this, card, null, player)

        textInfo.text = ""
        if (card.isMatched) return -1

        // Tapping the face-up first card turns it back and drops the count to 0.
        if (card.isRevealed) {
            card.isRevealed = false
            flippedCount--
        } else {
            card.isRevealed = true
            if (flippedCount < 2) {
                flippedCount++
                if (flippedCount == 1) {
                    firstCard = card //first
                    textInfo.text = "WAITING"
                } else secondCard = card // second
                if (flippedCount == 2) {
                    // Cards match when their words are equal, ignoring case.
                    if (firstCard?.word.equals(
                            secondCard?.word,
                            true
                        )
                    ) {
                        // All unmatched cards turn face down, this pair included since it is not
                        // yet marked, and then the pair is marked matched so getView shows it
                        // through isMatched.
                        matchedPairs++
                        resetCards(false)
                        flippedCount = 0
                        textInfo.text = "MATCHED"
                        firstCard?.isMatched = true
                        secondCard?.isMatched = true

                        firstCard = null
                        secondCard = null

                        // For example, with wordsCount 5 the fifth match ends the round, and
                        // showResult runs 3 s later, after the match animation.
                        if (matchedPairs >= wordsCount) {
                            // The timer must not end the finished round as time over meanwhile.
                            isGameOver = true
                            // Handler() binds to the current thread's looper, which is the main
                            // thread here because this runs from the click.
                            val handler = Handler()
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    try {
                                        // all matched
                                        allMatched = true
                                        showResult()
                                    } catch (ex: Exception) {
                                    }
                                }
                            }, 3000)
                        }
                        adapter?.notifyDataSetChanged()
                        // Returns early because the adapter was already refreshed above.
                        return 2
                    } else {
                        // Both cards turn face down at once, so a wrong pair is not left showing.
                        resetCards(false)
                        flippedCount = 0
                        firstCard = null
                        secondCard = null
                        textInfo.text = "WRONG"
                    }
                }
            } else {
                // reset card
                resetCards(false)
                // Reached only if a tap finds two cards already face up; every unmatched card is
                // then reset.
                flippedCount = 0
                firstCard = null
                secondCard = null
            }
        }

        adapter?.notifyDataSetChanged()

        return flippedCount
    }

    /**
     * Hides the course result panel until showResultScreen runs, and routes its Next button to
     * onClick.
     */
    private fun initResultViews() {
        relCourseResult = findViewById(R.id.relCourseResult)
        relCourseResult.visibility = View.INVISIBLE
        val largeMsg = findViewById<TextView>(R.id.textLargeMsg)
        largeMsg.typeface =
            FontLoader.FontCache.getTypeface(
                "fonts/Dosis-Bold.ttf", this
            )
        val smallMsg = findViewById<TextView>(R.id.textSmallMsg)
        smallMsg.typeface =
            FontLoader.FontCache.getTypeface(
                "fonts/Dosis-Bold.ttf", this
            )
        btnCourseNext = findViewById(R.id.btnCourseNext)
        btnCourseNext.typeface =
            FontLoader.FontCache.getTypeface(
                "fonts/Dosis-Bold.ttf", this
            )
        btnCourseNext.setOnClickListener(this)
    }

    /**
     * Levels 1 and 2 both continue to PictureMemoryForm with six words; NO_HISTORY keeps that
     * screen out of the back stack once it is left. Other levels start nothing.
     */
    private fun startCourseActivity() {
        when (level) {
            1 -> {
                val intent = Intent(this, PictureMemoryForm::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

                intent.putExtra("level", level)
                intent.putExtra("called_from_course", true)
                intent.putExtra("course_id", courseId)
                intent.putExtra("words_count", 6)
                intent.putExtra("course_title", courseTitle)

                startActivity(intent)
            }

            2 -> {
                val intent = Intent(this, PictureMemoryForm::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

                intent.putExtra("level", level)
                intent.putExtra("called_from_course", true)
                intent.putExtra("course_id", courseId)
                intent.putExtra("words_count", 6)
                intent.putExtra("course_title", courseTitle)

                startActivity(intent)
            }

            else -> return
        }
    }

    /**
     * Shows the course result panel. A pass shows the cup, plays claps and confetti, saves
     * progress and reveals the Next button after 3 s; a fail shows the fail face and a try-again
     * label.
     */
    private fun showResultScreen(pass: Boolean) {
        relCourseResult.visibility = View.VISIBLE
        overlayScreen.visibility = View.INVISIBLE

        val cardView = findViewById<View>(R.id.cardView)
        cardView.visibility = View.VISIBLE

        if (pass) {
            loadImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wincup, 200, 200)

            // Hidden first, then made visible by the bounce animation's onStart 3 s later.
            btnCourseNext.visibility = View.INVISIBLE
            btnCourseNext.setBackgroundResource(R.drawable.button_bgr_green)
            btnCourseNext.text = "CONTINUE"

            // show next button after a few seconds
            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    YoYo.with(Techniques.BounceInDown)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(1000)
                        .repeat(0)
                        .onStart(object : YoYo.AnimatorCallback {
                            override fun call(animator: Animator) {
                                btnCourseNext.visibility = View.VISIBLE
                            }
                        })
                        .playOn(btnCourseNext)
                }
            }, 3000)

            val largeMsg = findViewById<TextView>(R.id.textLargeMsg)
            largeMsg.text = "WELL-DONE"
            val smallMsg = findViewById<TextView>(R.id.textSmallMsg)
            smallMsg.text = ""
            largeMsg.setTextColor(Color.rgb(46, 198, 70))

            player = MediaPlayer.create(this, R.raw.clapping)
            preparePlayer(player)

            //save progress
            if (level == 1) {
                // Progress is written only when this course is beyond the saved one, setting step
                // 2 for level 1 and step 5 for level 2, so replaying an earlier course leaves
                // stored progress as it is.
                val savedCourse = ScoreStore.getLevel1Course(this@MatchGameNewForm)
                if (courseId > savedCourse) {
                    ScoreStore.setLevel1Step(this, 2)
                }
            } else if (level == 2) {
                val savedCourse = ScoreStore.getLevel2Course(this@MatchGameNewForm)
                if (courseId > savedCourse) {
                    ScoreStore.setLevel2Step(this, 5)
                }
            }

            // Confeti - course completed
            val konfetti = findViewById<KonfettiView>(R.id.viewKonfetti)
            rainConfettiLong(konfetti)
        } else {
            loadImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)

            btnCourseNext.setBackgroundResource(R.drawable.button_bgr_red)
            btnCourseNext.text = "Try again"
            val largeMsg = findViewById<TextView>(R.id.textLargeMsg)
            largeMsg.text = "FAIL"
            val smallMsg = findViewById<TextView>(R.id.textSmallMsg)
            smallMsg.text = "You have to pass all words"
            largeMsg.setTextColor(Color.rgb(215, 20, 27))
            player = MediaPlayer.create(this, R.raw.fail)
            preparePlayer(player)
        }

        //imgCourseResult
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById(R.id.imgCourseResult))
    }

    /**
     * Sets fonts on the result texts, hides the wrong icon and loads the star picture from the
     * app's assets into star1.
     */
    private fun initScoreViews() {
        val correctText = findViewById<View>(R.id.correctText) as TextView
        correctText.typeface =
            FontLoader.FontCache.getTypeface(
                "fonts/Dosis-Bold.ttf", this
            )
        val bonusText = findViewById<View>(R.id.bonusText) as TextView
        bonusText.typeface =
            FontLoader.FontCache.getTypeface(
                "fonts/Dosis-Bold.ttf", this
            )
        val wrong = findViewById<View>(R.id.wrongicon)
        wrong.visibility = View.GONE

        val uri = Uri.parse("file:///android_asset/images/star1.png") // Uri of the picture
        Glide.with(this).load(uri).into(star1)
    }

    /**
     * Spins the star only when showResult made it visible, that is, after a completed round.
     */
    private fun animateStar() {
        if (star1.visibility == View.VISIBLE) {
            val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
            star1.startAnimation(rotateAnimation)
        }

        val coinBonusContainer = findViewById<View>(R.id.coinbonusContainer)
        coinBonusContainer.bringToFront()
    }

    /**
     * Ends the round: it cancels the timer, fills the overlay for a completed or time-over round,
     * slides the texts in, then swaps the grid's card view for the overlay.
     */
    private fun showResult() {
        countDownTimer!!.cancel()
        if (allMatched) {
            val correctText = findViewById<View>(R.id.correctText) as TextView
            correctText.text = "COMPLETED"
            correctText.setTextColor(Color.rgb(58, 173, 73))

            star1.visibility = View.VISIBLE

            player = MediaPlayer.create(this, R.raw.worddone)
            preparePlayer(player)

            //bonus - coins
            val bonusText = findViewById<View>(R.id.bonusText) as TextView
            // A completed round passes 4 to ScoreStore.addScore and adds 4 to point progress
            // before awardPointsFromProgress and the score refresh.
            bonusText.text = "+4"
            ScoreStore.addScore(this, 4)
            setPointProgress(pointProgress + 4)
            awardPointsFromProgress(this)
            updateScore()
            textInfo.text = "COMPLETED"
        } else {
            // Time Over
            val correctText = findViewById<View>(R.id.correctText) as TextView
            correctText.text = "TIME OVER"
            correctText.setTextColor(Color.rgb(221, 61, 55))

            star1.visibility = View.INVISIBLE

            //bonus - coins
            val bonusText = findViewById<View>(R.id.bonusText) as TextView
            bonusText.text = "+0"
        }

        try {
            val coinBonusContainer = findViewById<View>(R.id.coinbonusContainer)
            // Hidden so the bonus box appears only when its slide-in starts, 500 ms after the
            // heading.
            coinBonusContainer.visibility = View.INVISIBLE

            YoYo.with(enterLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(findViewById(R.id.correctText))

            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    YoYo.with(enterRight)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(500)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                // Posted to the handler so the container turns visible as it
                                // starts sliding in.
                                val handler = Handler()
                                handler.post(object : Runnable {
                                    override fun run() {
                                        val coinBonusContainer =
                                            findViewById<View>(R.id.coinbonusContainer);
                                        coinBonusContainer.setVisibility(View.VISIBLE);
                                    }
                                })
                            }

                            override fun onAnimationEnd(animation: Animator) {}
                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                        .playOn(findViewById(R.id.coinbonusContainer))
                }
            }, 500)
        } catch (ex: Exception) {
        }

        animateStar()
        val cardView = findViewById<View>(R.id.cardView)
        cardView.visibility = View.INVISIBLE

        overlayScreen.visibility = View.VISIBLE
    }

    /**
     * Timer-driven end of a round, shown as time over.
     */
    private fun onTimeOver() {
        allMatched = false
        showResult()
    }

    private fun updateScore() {
        textScore.text = ScoreStore.getScore(this).toString()
    }

    /**
     * Resets counters and flags, hides the overlay, deals a new shuffled set of cards and starts
     * the timer outside course mode. For example, wordsCount 5 with a pool of 3 words gives 3
     * pairs, so 6 cards.
     */
    private fun startNewRound(context: Context) {
        val cardView = findViewById<View>(R.id.cardView)
        cardView.visibility = View.VISIBLE

        overlayScreen.visibility = View.INVISIBLE

        flippedCount = 0
        matchedPairs = 0
        allMatched = false
        isGameOver = false

        // The lowered wordsCount persists for later rounds.
        if (wordsCount > cardPool!!.size) {
            wordsCount = cardPool!!.size
        }

        // Shuffle cardPool
        Collections.shuffle(cardPool!!)

        // Pilih wordsCount kata random untuk round ini
        data = ArrayList()
        // Two cards per chosen word, each from its own copy() call, so their flags are set per
        // card.
        for (i in 0..<wordsCount) {
            data!!.add(cardPool!![i].copy())
            data!!.add(cardPool!![i].copy())
        }

        Collections.shuffle(data!!)

        textInfo.text = "Tap to hear"
        // Clears revealed and matched flags carried in from the pool entries.
        resetCards(true)

        adapter = CardGridAdapter(this, R.layout.row_grid_match_game, data)
        // A new adapter each round replaces the old grid contents.
        gridView.adapter = adapter

        if (!calledFromCourse) {
            countDownTimer!!.start()
        }
    }
}
