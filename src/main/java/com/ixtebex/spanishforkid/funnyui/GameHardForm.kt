/*
 * Runs a timed listening quiz for one topic, in which each question plays a word's sound and shows
 * six image tiles. onCreate builds one WordChoices per word in the reordered topic list, and
 * advanceQuestion then binds the next question's images, restarts the 15-second QuestionTimer and
 * plays the answer's sound a second later. imgPic_Click accepts only the first tap per question:
 * on a hit it updates the score, the point progress and the stored record under key "7", and
 * either way it advances after 1.5 s. A timer that runs out advances without an answer. The shared
 * questionIndex, answered flag and timer tie these steps together, and the run ends with a dialog
 * that closes the screen.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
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
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.VocabWord
import app.vocab.WordChoices
import app.vocab.ScoreStore
import app.vocab.showInfoDialog
import app.vocab.getAdSize
import app.vocab.enterLeft
import app.vocab.exitLeft
import app.vocab.showLargeConfetti
import app.vocab.preparePlayer
import app.vocab.getCache
import app.vocab.setPointProgress
import app.vocab.pointProgress
import app.vocab.awardPointsFromProgress
import app.vocab.playWordSound
import app.vocab.initCache
import app.vocab.AssetData
import app.vocab.loadVocabImage
import app.vocab.loadImageView
import app.vocab.moveMatchedToEnd
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import nl.dionsegijn.konfetti.KonfettiView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.Collections

class GameHardForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var topic: String

    /**
     * Index into questions of the question on screen; onCreate sets it to -1 so the first
     * advanceQuestion moves it to 0.
     */
    private var questionIndex: Int = 0
    private lateinit var currentWord: VocabWord
    /**
     * Incremented once per correct tap in imgPic_Click; the score display reads ScoreStore
     * instead.
     */
    private var correctCount: Int = 0
    /**
     * Set by the first tile tap of a question and cleared by advanceQuestion, so later taps on the
     * same question return at once.
     */
    private var answered: Boolean = false

    private lateinit var scoreText: TextView
    private lateinit var infoText: TextView
    private lateinit var infoLayout: RelativeLayout

    private lateinit var listenButton: ImageButton
    private lateinit var pic1Button: ImageButton
    private lateinit var pic2Button: ImageButton
    private lateinit var pic3Button: ImageButton
    private lateinit var pic4Button: ImageButton
    private lateinit var pic5Button: ImageButton
    private lateinit var pic6Button: ImageButton

    /**
     * Supplies the choices for each question and is reshuffled before each one is built.
     */
    private lateinit var wordPool: ArrayList<VocabWord>
    /**
     * One entry per word in shuffledWords, in the same order, so questionIndex addresses both.
     */
    private lateinit var questions: ArrayList<WordChoices>
    /**
     * Fixes the question order: shuffled once, then reordered by the words stored for this topic.
     */
    private lateinit var shuffledWords: ArrayList<VocabWord>

    private lateinit var progressBar: ProgressBar

    /**
     * Read only in QuestionTimer.onFinish, where an expired timer skips ahead only while this is
     * false.
     */
    private var roundFinished: Boolean = false
    /**
     * 15000 ms in 100 ms ticks gives about 150 progress bar updates per question.
     */
    private val timerDuration = 15000
    private val timerTick = 100
    /**
     * Built once in onCreate and restarted by each advanceQuestion; an answer and onDestroy cancel
     * it.
     */
    private lateinit var timer: CountDownTimer

    private var adView: AdView? = null
    // The parrot and leaves loops, stopped at destroy.
    private val loopingAnimations = ArrayList<YoYo.YoYoString>()

    /**
     * Replaced by a new MediaPlayer for every sound played.
     */
    private lateinit var player: MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_game_hard)

        // The screen needs a "Topic" extra, and a missing extras bundle or key throws here.
        val extras = intent.getExtras()!!
        topic = extras.getString("Topic")!!

        initCache(this)

        scoreText = findViewById<TextView>(R.id.score)
        scoreText.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        infoText = findViewById<TextView>(R.id.txtInfo1)
        infoText.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        listenButton = findViewById<ImageButton>(R.id.imgListen)
        pic1Button = findViewById<ImageButton>(R.id.imgPic1)
        pic2Button = findViewById<ImageButton>(R.id.imgPic2)
        pic3Button = findViewById<ImageButton>(R.id.imgPic3)
        pic4Button = findViewById<ImageButton>(R.id.imgPic4)
        pic5Button = findViewById<ImageButton>(R.id.imgPic5)
        pic6Button = findViewById<ImageButton>(R.id.imgPic6)

        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        infoLayout = this.findViewById<RelativeLayout>(R.id.relInfo)

        val btnBack = findViewById<View>(R.id.backbutton)
        btnBack.setOnClickListener(this)

        val btnBackForm = findViewById<RelativeLayout>(R.id.relBack)
        btnBackForm.setOnClickListener(this)

        var titleText = findViewById<TextView>(R.id.form_title)
        titleText.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        // "-" shows the title "Hard"; any other value must name a Topic constant, or valueOf
        // throws.
        var title = topic
        if (title.equals("-", ignoreCase = true)) {
            title = "Hard"
        } else {
            title = Topic.valueOf(topic).getEnglishTitle()
        }
        titleText.setText(title)

        listenButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                imgListen_Click(view)
            }

        })
        pic1Button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                imgPic_Click(view)
            }

        })
        pic2Button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                imgPic_Click(view)
            }

        })
        pic3Button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                imgPic_Click(view)
            }

        })
        pic4Button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                imgPic_Click(view)
            }

        })
        pic5Button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                imgPic_Click(view)
            }

        })
        pic6Button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                imgPic_Click(view)
            }

        })

        // Reset before the questions are built so the first advanceQuestion shows question 0.
        questionIndex = -1
        correctCount = 0
        answered = false

        // Gather words and build questions (Hard = 6 choices)
        wordPool = AssetData.getTopicWords(this, topic)
        // shuffledWords decides which word each question asks, while wordPool only feeds the
        // choices.
        shuffledWords = AssetData.getTopicWords(this, topic)
        questions = ArrayList<WordChoices>()

        Collections.shuffle(shuffledWords)

        // Reorder the words using the ones already recorded for this topic
        try {
            // Learned words are read under key "7", the same key saveDoneWord uses when an
            // answer is correct. Any failure here, such as a null cache, keeps the plain shuffled
            // order.
            val skipList = getCache()!!.getDoneWords(topic.trim().lowercase(), "7")
            shuffledWords = moveMatchedToEnd(skipList, shuffledWords)
        } catch (ignored: Exception) { }

        // One question per word, e.g. a 20-word topic gives 20 questions and questionIndex runs 0
        // to 19; currentWord is left holding the last word.
        val qCount = shuffledWords.size
        for (i in 0 until qCount) {
            Collections.shuffle(wordPool)
            currentWord = shuffledWords[i]

            val question = WordChoices()
            // bindChoices reads choices 0 to 5, so every question needs exactly six choices.
            question.buildChoicesDistinct(6, wordPool, currentWord)
            questions.add(question)
        }

        // Built after progressBar is found because QuestionTimer's init sets the bar's max and
        // progress.
        timer = QuestionTimer(timerDuration.toLong(), timerTick.toLong())
        updateScoreText()
        infoText.setText("Listen & pick the right image")
        // Needs questions and timer to be ready, so it comes after both are set.
        advanceQuestion()

        loadImageView(
            this,
            findViewById<ImageView>(R.id.imgParrot),
            R.drawable.alligator_funny,
            160,
            160
        )
        loadImageView(this, findViewById<ImageView>(R.id.imgLeaves), R.drawable.leaves, 160, 160)

        // The shake waits 3 s before starting and then repeats until the screen is destroyed.
        loopingAnimations += YoYo.with(Techniques.Shake)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000)
            .duration(3000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgParrot))

        loopingAnimations += YoYo.with(Techniques.Wobble)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgLeaves))

        loadBannerAd()
    }

    /**
     * Reached when advanceQuestion runs past the last question; its YES button finishes the
     * screen.
     */
    private fun showFinishedDialog() {
        val dialog = showInfoDialog(
            this,
            "You've finished the max level.",
            150
        )
        (dialog.findViewById<Button>(R.id.btnYES)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                closeScreen()
                dialog.dismiss()
            }
        })
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * Back finishes the screen at once, with no confirmation.
     */
    public override fun onBackPressed() {
        closeScreen()
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.backbutton || id == R.id.relBack) {
            closeScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    /**
     * isInitialized guards the lateinit timer in case onCreate failed before creating it; any
     * failure while releasing is swallowed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            adView?.destroy()
            if (this::timer.isInitialized) timer.cancel()
            loopingAnimations.forEach { it.stop(true) }
        } catch (ignored: Exception) { }
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    /**
     * Builds a banner inside adViewContainerMain; the listener shows it on load and hides it on
     * failure.
     */
    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            // Tạo AdView
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }
                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()

            // The size is set before loadAd, which a banner needs before it loads.
            adView!!.setAdSize(
                getAdSize(this)
            )
            adView!!.loadAd(adRequest)
        } catch (cnf: NoClassDefFoundError) {
            adView?.setVisibility(View.GONE)
        } catch (ex: Exception) {
            adView?.setVisibility(View.GONE)
        }
    }

    /**
     * Moves to the next question while one remains; e.g. with 20 questions, a call at index 19
     * opens the finished dialog instead.
     */
    private fun advanceQuestion() {
        if (questionIndex < questions.size - 1) {
            answered = false

            // Slides the current pane out (mode is ignored when hiding), then 500 ms later slides
            // the listening prompt back in.
            showInfoPane(-1, false, "")
            Handler().postDelayed({
                showInfoPane(2, true, "Listen & pick the right image")
            }, 500)

            // Incremented before bindChoices because it reads questions[questionIndex].
            questionIndex++
            bindChoices()
            // Restarts the countdown from the full 15 s, including after a skip by an expired
            // timer.
            timer.start()

            // Waits 1 s off the UI thread, then plays the answer's sound on the UI thread, reading
            // questionIndex when it plays.
            Thread(object : Runnable {
                override fun run() {
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            player = MediaPlayer()
                            playWordSound(
                                this@GameHardForm,
                                questions[questionIndex].answer!!, null, player
                            )
                        }
                    })
                }
            }).start()
        } else {
            showFinishedDialog()
        }
    }

    /**
     * Loads the six choice images, clears the tile highlights and tags, then tags as "1" the first
     * tile whose word equals the answer's. If no tile matches, every tap counts as wrong; if
     * several match, only the first is tagged.
     */
    private fun bindChoices() {
        loadVocabImage(
            this,
            pic1Button,
            questions[questionIndex].choices!![0].imageName,
            180,
            180
        )
        loadVocabImage(
            this,
            pic2Button,
            questions[questionIndex].choices!![1].imageName,
            180,
            180
        )
        loadVocabImage(
            this,
            pic3Button,
            questions[questionIndex].choices!![2].imageName,
            180,
            180
        )
        loadVocabImage(
            this,
            pic4Button,
            questions[questionIndex].choices!![3].imageName,
            180,
            180
        )
        loadVocabImage(
            this,
            pic5Button,
            questions[questionIndex].choices!![4].imageName,
            180,
            180
        )
        loadVocabImage(
            this,
            pic6Button,
            questions[questionIndex].choices!![5].imageName,
            180,
            180
        )

        pic1Button.setBackgroundColor(Color.TRANSPARENT)
        pic2Button.setBackgroundColor(Color.TRANSPARENT)
        pic3Button.setBackgroundColor(Color.TRANSPARENT)
        pic4Button.setBackgroundColor(Color.TRANSPARENT)
        pic5Button.setBackgroundColor(Color.TRANSPARENT)
        pic6Button.setBackgroundColor(Color.TRANSPARENT)

        // Each tag must be reset so a "1" left from the last question cannot mark a wrong tile as
        // correct.
        pic1Button.setTag("0")
        pic2Button.setTag("0")
        pic3Button.setTag("0")
        pic4Button.setTag("0")
        pic5Button.setTag("0")
        pic6Button.setTag("0")

        // Words compare without regard to case, e.g. "Gato" matches "gato".
        if (questions[questionIndex].choices!![0].word
                .lowercase().equals(questions[questionIndex].answer!!.word.lowercase(), ignoreCase = true)
        ) {
            pic1Button.setTag("1")
        } else if (questions[questionIndex].choices!![1].word
                .lowercase().equals(questions[questionIndex].answer!!.word.lowercase(), ignoreCase = true)
        ) {
            pic2Button.setTag("1")
        } else if (questions[questionIndex].choices!![2].word
                .lowercase().equals(questions[questionIndex].answer!!.word.lowercase(), ignoreCase = true)
        ) {
            pic3Button.setTag("1")
        } else if (questions[questionIndex].choices!![3].word
                .lowercase().equals(questions[questionIndex].answer!!.word.lowercase(), ignoreCase = true)
        ) {
            pic4Button.setTag("1")
        } else if (questions[questionIndex].choices!![4].word
                .lowercase().equals(questions[questionIndex].answer!!.word.lowercase(), ignoreCase = true)
        ) {
            pic5Button.setTag("1")
        } else if (questions[questionIndex].choices!![5].word
                .lowercase().equals(questions[questionIndex].answer!!.word.lowercase(), ignoreCase = true)
        ) {
            pic6Button.setTag("1")
        }
    }

    /**
     * Replays the current answer's sound on a new player; failures are swallowed.
     */
    fun imgListen_Click(v: View) {
        try {
            player = MediaPlayer()
            playWordSound(
                this,
                questions[questionIndex].answer!!,
                null,
                player
            )
        } catch (ignored: Exception) { }
    }

    /**
     * Judges the tapped tile by the tag bindChoices set, gives feedback, and schedules the next
     * question; any exception is swallowed, leaving answered set.
     */
    fun imgPic_Click(v: View) {
        // Click an image tile to answer
        try {
            // answered is set before any feedback so a second quick tap cannot score twice.
            if (answered) return
            answered = true

            // Only the tile bindChoices tagged "1" counts as correct.
            if (v.getTag().toString().equals("1", ignoreCase = true)) {
                // Correct
                v.setBackgroundColor(Color.rgb(181, 255, 190))

                val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti)
                showLargeConfetti(this@GameHardForm, viewKonfetti, v)

                player = MediaPlayer.create(this, R.raw.correct)
                preparePlayer(player)

                correctCount++

                // Award 4 points and advance the lesson progress by 4
                ScoreStore.addScore(this@GameHardForm, 4)
                // The point progress moves by the same 4 as the score, then awardPointsFromProgress
                // is applied.
                setPointProgress(pointProgress + 4)
                awardPointsFromProgress(this@GameHardForm)

                // The success pane shows the answer's word.
                showInfoPane(0, true, questions[questionIndex].answer!!.word)

                // Record the answered word for this topic
                val jsonCache = getCache()
                // With no cache the word is not recorded, and onCreate's reordering will not see
                // it next time.
                if (jsonCache != null) {
                    val answeredWord = questions[questionIndex].answer!!
                    jsonCache.saveDoneWord(answeredWord, topic.lowercase(), "7")
                }
            } else {
                // Wrong
                v.setBackgroundColor(Color.rgb(255, 198, 192))

                player = MediaPlayer.create(this, R.raw.wrong)
                preparePlayer(player)

                // The wrong pane shows the fixed text "WRONG" and does not reveal the answer.
                showInfoPane(1, true, "WRONG")
            }

            // Stop timer on answer, then move to next question after short delay
            timer.cancel()
            // Reads the stored total, so a correct answer's 4 points show here.
            updateScoreText()

            // Waits 1.5 s off the UI thread so the feedback stays visible before the next
            // question.
            Thread(object : Runnable {
                override fun run() {
                    try {
                        Thread.sleep(1500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            // A screen closed during the pause gets no next question.
                            if (!isFinishing) advanceQuestion()
                        }
                    })
                }
            }).start()
        } catch (ignored: Exception) { }
    }

    /**
     * mode 0, 1 and 2 choose the success, wrong or info background and slide the pane in over 700
     * ms. Any other mode with show true only sets the text and visibility. Hiding slides out over
     * 400 ms and then sets INVISIBLE.
     */
    private fun showInfoPane(mode: Int, show: Boolean, text: String) {
        var effects: YoYo.AnimationComposer

        if (show) {
            infoText.setText(text)
            infoLayout.setVisibility(View.VISIBLE)

            if (mode == 0) { // Success
                infoLayout.setBackgroundResource(R.drawable.success_pane)
                effects = YoYo.with(enterLeft)
                    .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(700)
                    .repeat(0)
                effects.playOn(infoLayout)
            } else if (mode == 1) { // Wrong
                infoLayout.setBackgroundResource(R.drawable.wrong_pane)
                effects = YoYo.with(enterLeft)
                    .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(700)
                    .repeat(0)
                effects.playOn(infoLayout)
            } else if (mode == 2) { // Info
                infoLayout.setBackgroundResource(R.drawable.info_pane)
                effects = YoYo.with(enterLeft)
                    .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(700)
                    .repeat(0)
                effects.playOn(infoLayout)
            }
        } else {
            effects = YoYo.with(exitLeft)
                .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(400)
                .repeat(0)

            effects.withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Posted rather than set directly, so the visibility change runs after the
                    // animator's end callback returns.
                    Handler().post(object : Runnable {
                        override fun run() {
                            infoLayout.setVisibility(View.INVISIBLE)
                        }

                    })
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }

            })

            effects.playOn(infoLayout)
        }
    }

    /**
     * Called when the timer runs out; it advances with no score change and no feedback pane.
     */
    private fun skipQuestion() {
        advanceQuestion()
    }

    /**
     * Shows the total from ScoreStore, not correctCount.
     */
    private fun updateScoreText() {
        scoreText.setText(ScoreStore.getScore(this).toString())
    }

    /**
     * Inner class so its callbacks can reach progressBar and the activity's state; init fills the
     * bar to the full duration.
     */
    private inner class QuestionTimer(timeMillis: Long, tickAmount: Long) :
        CountDownTimer(timeMillis, tickAmount) {
        init {
            progressBar.setMax(timeMillis.toInt())
            progressBar.setProgress(timeMillis.toInt())
        }

        /**
         * A finishing screen gets no skip; otherwise the bar empties and, while roundFinished is
         * false, the next question comes up.
         */
        override fun onFinish() {
            try {
                if (!isFinishing) {
                    progressBar.setProgress(0)
                    if (roundFinished == false) {
                        skipQuestion()
                    }
                }
            } catch (ignored: Exception) { }
        }

        /**
         * The bar tracks the time left, e.g. 7500 ms shows it half full against the 15000 max.
         */
        override fun onTick(millisTillDone: Long) {
            progressBar.setProgress(millisTillDone.toInt())
        }
    }
}
