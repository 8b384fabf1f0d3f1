/*
 * Runs a timed listening quiz: each round plays the sound of a word and shows four images, and the
 * player taps the one that matches. onCreate reads the intent extras to choose between a topic
 * quiz and a course test. It then builds one WordChoices per word in dataQuestions from a
 * reshuffled wordPool and calls loadNextQuestion, which advances questionIndex, restarts
 * ProgressTimer, loads the images and plays the sound after a pause. A tap on an image, or the
 * timer running out, leads back to loadNextQuestion. When the questions run out, a topic quiz
 * offers the next level and a course test shows a pass or fail panel. The click handlers, the
 * timer and background threads that hop back to the UI thread all share the answered flag,
 * questionIndex and the player field.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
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
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.WordChoices
import app.vocab.awardPointsFromProgress
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.enterLeft
import app.vocab.exitLeft
import app.vocab.pointProgress
import app.vocab.AssetData.getTopicWords
import app.vocab.initCache
import app.vocab.loadImageView
import app.vocab.loadVocabCourse
import app.vocab.loadVocabImage
import app.vocab.moveMatchedToEnd
import app.vocab.playWordSound
import app.vocab.preparePlayer
import app.vocab.rainConfettiLong
import app.vocab.setPointProgress
import app.vocab.showConfirmDialog
import app.vocab.showLargeConfetti
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import nl.dionsegijn.konfetti.KonfettiView
import java.util.Collections
import java.util.Locale

/**
 * Serves as the click listener for the back views and btnCourseNext through onClick, while the
 * listen and image buttons use lambdas.
 */
class GameMediumForm : AppCompatActivity(), View.OnClickListener {

    private lateinit var topicStr: String
    private lateinit var scoreView: TextView
    private lateinit var infoText: TextView
    private lateinit var btnListen: Button
    private lateinit var imgPic1: ImageButton
    private lateinit var imgPic2: ImageButton
    private lateinit var imgPic3: ImageButton
    private lateinit var imgPic4: ImageButton
    private lateinit var imgLionBaby: ImageView
    private lateinit var imgLionBaby2: ImageView
    private lateinit var relInfo: RelativeLayout
    /**
     * Per-question countdown in milliseconds; onCreate always replaces it with 60000 for a course
     * test or 15000 for a topic quiz.
     */
    private var timeLimitMs: Int = 12000
    /**
     * Milliseconds between onTick calls, so a 15000 ms round updates the bar about 150 times.
     */
    private val tickInterval = 100
    /**
     * Read only in ProgressTimer.onFinish: while it is false, an expired round moves on to the
     * next question.
     */
    private var timeUp = false

    /**
     * Created once in onCreate and restarted for every round; it is cancelled by a tap, by
     * restartTest and in onDestroy.
     */
    private var timer: ProgressTimer? = null

    private lateinit var progressBar: ProgressBar
    /**
     * Reassigned to a new MediaPlayer for every sound, so it refers only to the most recent one.
     */
    private lateinit var player: MediaPlayer

    /**
     * Source of the four images per question; in a course test with fewer than 4 words it is
     * padded with repeats.
     */
    private lateinit var wordPool: ArrayList<VocabWord>
    private lateinit var currentWord: VocabWord
    /**
     * Index of the current round in questions; it is -1 before the first round so the increment in
     * loadNextQuestion lands on 0.
     */
    private var questionIndex = 0
    private var correctCount = 0
    /**
     * One WordChoices per entry of dataQuestions, built in the same order.
     */
    private lateinit var questions: ArrayList<WordChoices>
    /**
     * Set by the first tap of a round so later taps are ignored; loadNextQuestion clears it.
     */
    private var answered = false

    private var calledFromCourse = false

    private  var courseId: Int = 0
    private lateinit var courseTitle: String
    /**
     * Decided when a course test ends; onClick uses it to choose between going on and restarting.
     */
    private var coursePassed = false


    /**
     * Words that are asked, kept apart from wordPool so shuffling or reordering the questions
     * leaves the choice pool alone.
     */
    private lateinit var dataQuestions: ArrayList<VocabWord>
    private lateinit var relCourseResult: RelativeLayout
    private lateinit var btnCourseNext: Button
    /**
     * True when wordPool was padded with repeated words, which switches question building from
     * buildChoicesDistinct to buildChoices.
     */
    private var useFallbackWords = false
    /**
     * Taken from the "level" extra; 1 and 2 select the stored course progress and the next game,
     * and any other value makes startCourseGame return without starting anything.
     */
    private var level : Int = 0


    /**
     * Needs a "level" extra; the extras!! calls throw if the intent has no extras, course mode
     * needs course_id and course_title, and topic mode needs "Topic".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.form_game_medium)

        level = intent.extras!!.getInt("level")

        // Starts empty so course mode still has a value when later code reads topicStr.
        topicStr = "";
        if (intent.extras!!.containsKey("called_from_course"))
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        if (calledFromCourse)
        {
            courseId =  intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!

            timeLimitMs = 60000 // 1 min
        }
        else
        {
            topicStr =  intent.extras!!.getString("Topic")!!

            timeLimitMs = 15000 // 15 sec
        }

        initCache(this)

        scoreView = findViewById<TextView>(R.id.score)
        scoreView.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        infoText = findViewById<TextView>(R.id.txtInfo1)
        infoText.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        btnListen = findViewById<Button>(R.id.imgListen)

        imgPic1 = findViewById<ImageButton>(R.id.imgPic1)
        imgPic2 = findViewById<ImageButton>(R.id.imgPic2)
        imgPic3 = findViewById<ImageButton>(R.id.imgPic3)
        imgPic4 = findViewById<ImageButton>(R.id.imgPic4)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)

        relInfo = findViewById<RelativeLayout>(R.id.relInfo)

        imgLionBaby = findViewById<ImageView>(R.id.imgLionBaby)
        loadImageView(this, imgLionBaby, R.drawable.lion_baby, 200, 200)

        imgLionBaby2 = findViewById<ImageView>(R.id.imgLionBaby2)
        loadImageView(this, imgLionBaby2, R.drawable.lion_baby_2, 200, 200)

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        val title = findViewById<TextView>(R.id.form_title)
        title.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        // A topic quiz shows the englishTitle of the Topic enum entry, or "Medium" when the topic
        // is "-"; Topic.valueOf throws for a name that is not in the enum.
        title.text = if (!calledFromCourse) (if (!topicStr.equals("-", ignoreCase = true)) Topic.valueOf(topicStr).englishTitle else "Medium") else intent.extras!!.getString("course_title")

        btnListen.setOnClickListener { view -> imgListen_Click(view) }
        imgPic1.setOnClickListener { view -> imgPic_Click(view) }
        imgPic2.setOnClickListener { view -> imgPic_Click(view) }
        imgPic3.setOnClickListener { view -> imgPic_Click(view) }
        imgPic4.setOnClickListener { view -> imgPic_Click(view) }

        // Must run before loadNextQuestion, which sets relCourseResult's visibility on its first
        // line.
        bindCourseResultViews()
        questionIndex = -1
        correctCount = 0
        answered = false
        coursePassed = false
        if (!calledFromCourse) {
            wordPool = getTopicWords(this, topicStr)
            dataQuestions = getTopicWords(this, topicStr) // make a fresh copy
        } else {
            wordPool = loadVocabCourse(this, courseId)
            dataQuestions = loadVocabCourse(this, courseId) // make a fresh copy
            wordPool = loadVocabCourse(this, courseId)
            dataQuestions = loadVocabCourse(this, courseId) // make a fresh copy
            // If not enough words, repeat words (so there are always at least 4 choices)
            this.useFallbackWords = false
            // Padding example: a course with 2 words gives missing = 2, so dataQuestions[0] and
            // [1] are added again and wordPool reaches 4. With 1 word, i wraps to 0 each time and
            // that word is added three times. dataQuestions has not been shuffled yet at this
            // point.
            if (wordPool.size < 4) {
                useFallbackWords = true
                var i = 0
                val missing = 4 - wordPool.size
                for (rep in 0 until missing) {
                    wordPool.add(dataQuestions[i])
                    i++
                    if (i >= dataQuestions.size) i = 0
                }
            }
        }
        questions = ArrayList<WordChoices>()
        // Shuffling here changes the order of rounds on each run; in a topic quiz the cache step
        // below can then reorder the list again.
        Collections.shuffle(dataQuestions)
        if (!calledFromCourse) {
            //mixup from memory
            try {
                // Any failure here, including a null cache, is swallowed and the shuffled order is
                // kept. The topic key and "6" must stay in step with saveDoneWord in imgPic_Click.
                val wordcache = getCache()!!
                val topicKey = topicStr.trim().lowercase(Locale.getDefault())

                val oldWords = wordcache.getDoneWords(topicKey, "6")
                dataQuestions = moveMatchedToEnd(oldWords, dataQuestions);
            } catch (ex: Exception) {
            }
        }
        // build one question per word
        for (i in 0 until dataQuestions.size) {
            // wordPool is reshuffled before each question so the choice builder gets a new order
            // each time, with currentWord passed as the answer.
            Collections.shuffle(wordPool)
            currentWord = dataQuestions[i]
            val q = WordChoices()
            // Repeats in a padded pool would leave too few distinct words for
            // buildChoicesDistinct, so a padded course test uses buildChoices.
            if (calledFromCourse && useFallbackWords) q.buildChoices(4, wordPool, currentWord) else q.buildChoicesDistinct(
                4,
                wordPool,
                currentWord
            )
            questions.add(q)
        }

        // Created after progressBar is bound, because the timer's init block writes the bar's max
        // and progress.
        timer = ProgressTimer(timeLimitMs.toLong(), tickInterval.toLong())
        updateScoreView()
        loadNextQuestion()
        
        // Ads are requested after the first round starts, so the quiz runs whatever the ads do.
        loadBannerAd()
        loadInterstitialAd()
    }
    /**
     * lateinit, so every lifecycle method checks isInitialized first; loadBannerAd can fail before
     * this is assigned.
     */
    private lateinit var adView: AdView

    /**
     * Builds the banner in code and adds it to the container; the listener shows it on load and
     * hides it on failure. NoClassDefFoundError is an Error rather than an Exception, so it needs
     * its own catch.
     */
    private fun loadBannerAd() {
        try {
            val bannerAdView = findViewById<LinearLayout>(R.id.adViewContainerMain)

            adView = AdView(this)
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")

            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    adView.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView.visibility = View.GONE
                }
            })

            // Shown before the request completes; onAdFailedToLoad hides it again.
            adView.visibility = View.VISIBLE
            bannerAdView.addView(adView) // Add to container

            val adRequest = AdRequest.Builder().build()
            // The ad size and unit id must be set on an AdView before loadAd is called.
            adView.setAdSize(getAdSize(this))
            adView.loadAd(adRequest)

        } catch (ex: NoClassDefFoundError) {
            if (::adView.isInitialized) adView.visibility = View.GONE
        } catch (ex: Exception) {
            if (::adView.isInitialized) adView.visibility = View.GONE
        }
    }

    /**
     * Cancelling the timer keeps onFinish from advancing a round after the screen is gone; any
     * exception during cleanup is ignored.
     */
    public override fun onDestroy() {
        super.onDestroy()
        try {
            if (::adView.isInitialized) adView.destroy()
            timer?.cancel()
        } catch (exx: Exception) {
        }
    }

    public override fun onPause() {
        if (::adView.isInitialized) adView.pause()
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) adView.resume()
    }

    //region   Ad mob
    private var interstitialAd: InterstitialAd? = null


    /**
     * Loads asynchronously. interstitialAd is non-null only after a successful load, and onClick
     * checks it before showing the ad.
     */
    private fun loadInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }
                }
            )
        } catch (ex: NoClassDefFoundError) {
            // Safe fallback
        } catch (ex: Exception) {
            // Safe fallback
        }
    }
    //endregion

    private fun showInterstitialAd() {
        // The callback is set before show. Closing the ad continues to startCourseGame, so the
        // next game starts only after the ad is gone. A failed show only clears the reference, so
        // another tap on btnCourseNext goes straight to startCourseGame.
        interstitialAd?.let { ad ->
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Set the ad reference to null so the ad is not shown a second time.
                    interstitialAd = null
                    startCourseGame()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Set the ad reference to null so the ad is not shown a second time.
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    // Set the reference to null so it is not shown a second time.
                    interstitialAd = null
                }
            }
            interstitialAd?.show(this)
        }

    }

    private fun exitScreen() {
        finish()
    }

    /**
     * Shown after a topic quiz ends. YES closes this screen and opens GameHardForm with the same
     * Topic extra; NO only closes the dialog and this screen.
     */
    private fun showLevelCompleteDialog()
    {
        val dialog = showConfirmDialog(
            this, "English 4 kids",
            "You've finished this test.\nWould you like to test the next level?", 160
        )
        dialog.findViewById<Button>(R.id.btnYES).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
                // finish only marks the activity to close, so starting the next activity
                // afterwards still works.
                val intent = Intent(this@GameMediumForm, GameHardForm::class.java)
                intent.putExtra("Topic", topicStr)
                startActivity(intent)
                dialog.dismiss()
            }
        })
        dialog.findViewById<Button>(R.id.btnNO).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                finish()
            }
        })
    }



    /**
     * Resets the result panel and the lion images, then either starts the next round or ends the
     * game. Example with 6 questions: at index 4 the check 4 < 5 passes and index becomes 5; on
     * the next call 5 < 5 fails and the game ends.
     */
    private fun loadNextQuestion() {
        relCourseResult.visibility = View.INVISIBLE
        imgLionBaby.visibility = View.VISIBLE
        imgLionBaby2.visibility = View.INVISIBLE

        if (questionIndex < questions.size - 1) {
            answered = false
            // A call with show = false plays the slide-out animation, and its listener then hides
            // the pane.
            showFeedback(-1, false, ""); // hide feedback
            val handler = Handler()
            // The hint appears 500 ms later, after the 400 ms slide-out has finished.
            handler.postDelayed({
                showFeedback(2, true, "Listen & pick the right image"); // show hint
            }, 500)

            // Must come before showOptionButtons and the sound runnable, which both read
            // questions[questionIndex].
            questionIndex++
            timer!!.start()

            //Load images
            showOptionButtons()
            //play from speech
            Thread(Runnable {
                try {
                    java.lang.Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // The sound plays on the UI thread after a one-second pause on a background
                // thread. questionIndex is read when this runnable runs, so it uses whichever
                // round is current at that moment.
                runOnUiThread(Runnable {
                    player = MediaPlayer()

                    playWordSound(this@GameMediumForm, questions[questionIndex].answer!!, null, player)
                })
            }).start()
        } else  //GAME over
        {
            // A topic quiz always gets the next-level dialog, whatever the score; only a course
            // test is graded.
            if (!calledFromCourse) {
                //always progress
                showLevelCompleteDialog()
            } else {
                // Counts the questions marked isEnabled in imgPic_Click. Example: 6 questions with
                // 3 marked pass, and 2 marked fail.
                val correctQuestions: Int = questions.filter { it.enabled }.count()
                coursePassed = true
                //course test passed only if correct 3 answers or more
                if (correctQuestions < 3) coursePassed = false
                // Shows the result panel; btnCourseNext then continues or restarts depending on
                // coursePassed.
                showCourseResult(coursePassed)
            }
        }
    }


    /**
     * Used after a failed course test. It reuses the same word lists, cancels the running timer,
     * reshuffles dataQuestions and rebuilds every question. The topic-cache reordering from
     * onCreate is not applied here.
     */
    private fun restartTest() {
        questionIndex = -1
        correctCount = 0
        answered = false
        coursePassed = false
        timer!!.cancel()
        Collections.shuffle(dataQuestions)
        // questions is cleared before rebuilding so its entries, and their enabled flags from the
        // last attempt, stay in step with dataQuestions.
        questions.clear()
        for (i in 0 until dataQuestions.size) {
            Collections.shuffle(wordPool)
            currentWord = dataQuestions[i]
            val q: WordChoices = WordChoices()
            if (calledFromCourse && useFallbackWords) q.buildChoices(
                4,
                wordPool,
                currentWord
            ) else q.buildChoicesDistinct(4, wordPool, currentWord)
            questions.add(q)
        }
        loadNextQuestion()
    }

    ///////////////////////////////////COURSE TEST//////////////////////////////////
    private fun bindCourseResultViews() {
        // Binds the result panel, sets its fonts and makes this activity the listener for
        // btnCourseNext, so taps on it reach onClick.
        relCourseResult = findViewById<RelativeLayout>(R.id.relCourseResult)
        relCourseResult.visibility = View.INVISIBLE
        val textLargeMsg = findViewById<TextView>(R.id.textLargeMsg)
        textLargeMsg.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        val textSmallMsg = findViewById<TextView>(R.id.textSmallMsg)
        textSmallMsg.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        btnCourseNext = findViewById<Button>(R.id.btnCourseNext)
        btnCourseNext.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        btnCourseNext.setOnClickListener(this)
    }

    /**
     * On a pass it shows the cup, the green CONTINUE button, clapping and confetti, and updates
     * stored course progress. On a fail it shows the red Try again button and the fail sound. In
     * both cases the result image bounces in.
     */
    private fun showCourseResult(passed: Boolean) {
        relCourseResult.visibility = View.VISIBLE

        if (passed) {
            loadImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
            // Kept invisible for 3000 ms, until the onStart of the bounce animation shows it, so
            // it cannot be tapped while the panel is arriving.
            btnCourseNext.visibility = View.INVISIBLE
            btnCourseNext.setBackgroundResource(R.drawable.button_bgr_green)
            btnCourseNext.text = "CONTINUE"

            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    val composer = YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000).repeat(0)
                    composer.onStart(object : YoYo.AnimatorCallback {
                        override fun call(animator: Animator?) {
                            btnCourseNext.visibility = View.VISIBLE
                        }
                    }).playOn(btnCourseNext)
                }
            }, 3000)

            val textLargeMsg = findViewById<TextView>(R.id.textLargeMsg)
            textLargeMsg.text = "WELL-DONE"
            val textSmallMsg = findViewById<TextView>(R.id.textSmallMsg)
            textSmallMsg.text = ""
            textLargeMsg.setTextColor(Color.rgb(46, 198, 70))

            player = MediaPlayer.create(this, R.raw.clapping)
            preparePlayer(player)

            // The level's step is written only when courseId is above the stored course index for
            // that level, so retaking an earlier course leaves the stored progress as it was.
            if (level == 1) {
                val lessonIndex: Int = ScoreStore.getLevel1Course(this)
                if (courseId > lessonIndex) {
                    ScoreStore.setLevel1Step(this, 1)
                }
            } else if (level == 2) {
                val lessonIndex = ScoreStore.getLevel2Course(this)
                if (courseId > lessonIndex) {
                    ScoreStore.setLevel2Step(this, 2)
                }
            }
            //rain confetti
            val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti)
            rainConfettiLong(viewKonfetti)
        } else {
            loadImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)

            btnCourseNext.setBackgroundResource(R.drawable.button_bgr_red)
            btnCourseNext.text = "Try again"
            val textLargeMsg = findViewById<TextView>(R.id.textLargeMsg)
            textLargeMsg.text = "FAIL"
            val textSmallMsg = findViewById<TextView>(R.id.textSmallMsg)
            textSmallMsg.text = "You must complete at least 3 words. Come on!"
            textLargeMsg.setTextColor(Color.rgb(215, 20, 27))

            player = MediaPlayer.create(this, R.raw.fail)
            preparePlayer(player)
        }
        val composer = YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
        composer.playOn(findViewById<ImageView>(R.id.imgCourseResult))
    }

    /**
     * Opens the next game of the course chain for the level, passing the course id and title.
     * NO_HISTORY keeps the launched screen off the back stack once it is left. This screen is not
     * finished here.
     */
    private fun startCourseGame() {
        var intent: Intent? = null
        if (level == 1) {
            intent = Intent(this, MatchGameNewForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("level", level)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
            intent.putExtra("words_count", 6)
        } else if (level == 2) {
            intent = Intent(this, WordGameNewForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
        } else {
            return
        }
        // Reached only for level 1 or 2, so intent is non-null at this point.
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    ///////////////////////////////////////////////////////////////////
    private fun showOptionButtons() {
        // Needs at least 4 choices; words[3] throws otherwise.
        val words = questions[questionIndex].choices!!
        loadVocabImage(this, imgPic1, words[0].imageName, 180, 180)
        loadVocabImage(this, imgPic2, words[1].imageName, 180, 180)
        loadVocabImage(this, imgPic3, words[2].imageName, 180, 180)
        loadVocabImage(this, imgPic4, words[3].imageName, 180, 180)

        imgPic1.setBackgroundColor(Color.TRANSPARENT)
        imgPic2.setBackgroundColor(Color.TRANSPARENT)
        imgPic3.setBackgroundColor(Color.TRANSPARENT)
        imgPic4.setBackgroundColor(Color.TRANSPARENT)

        // Every tag is reset to "0" first so the previous round's "1" does not carry over.
        imgPic1.tag = "0"
        imgPic2.tag = "0"
        imgPic3.tag = "0"
        imgPic4.tag = "0"

        // Only the first image whose english matches gets "1"; a later repeated image of the same
        // word, possible with buildChoices, stays "0".
        val answerWord = questions[questionIndex].answer!!.english.lowercase(Locale.getDefault())

        //Set correct answer
        if (words[0].english.lowercase(Locale.getDefault()).equals(answerWord, ignoreCase = true)) imgPic1.tag = "1"
        else if (words[1].english.lowercase(Locale.getDefault()).equals(answerWord, ignoreCase = true)) imgPic2.tag = "1"
        else if (words[2].english.lowercase(Locale.getDefault()).equals(answerWord, ignoreCase = true)) imgPic3.tag = "1"
        else if (words[3].english.lowercase(Locale.getDefault()).equals(answerWord, ignoreCase = true)) imgPic4.tag = "1"


        // Neighbouring images bounce in from alternating sides.
        var composer = YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
        composer.playOn(imgPic1)
        composer = YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
        composer.playOn(imgPic2)
        composer = YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
        composer.playOn(imgPic3)
        composer = YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
        composer.playOn(imgPic4)
    }

    /**
     * Types 0, 1 and 2 pick the success, wrong and info panes and slide the pane in. show = false
     * slides it out and hides it afterwards. Any other type with show = true sets the text and
     * makes the pane visible, but returns without animating.
     */
    private fun showFeedback(type: Int, show: Boolean, info: String) {
        var composer: YoYo.AnimationComposer? = null

        if (show) {
            infoText.text = info

            relInfo.visibility = View.VISIBLE
            if (type == 0) {
                //success
                relInfo.setBackgroundResource(R.drawable.success_pane)
                composer = YoYo.with(enterLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
            } else if (type == 1) {
                //wrong
                relInfo.setBackgroundResource(R.drawable.wrong_pane)
                composer = YoYo.with(enterLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
            } else if (type == 2) {
                //info
                relInfo.setBackgroundResource(R.drawable.info_pane)
                composer = YoYo.with(enterLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
            } else return
        } else {
            composer = YoYo.with(exitLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(400).repeat(0).withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Hide the info pane once the exit animation is done
                    Handler().post {
                        relInfo.visibility = View.INVISIBLE
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
        }

        if (composer != null) {
            composer.playOn(relInfo)
        }
    }


    private fun skipToNextQuestion() {
        loadNextQuestion()
    }

    /**
     * Replays the current answer's sound on a new player; any exception, such as none being
     * available yet, is ignored.
     */
    fun imgListen_Click(view: View) {
        try {
            player = MediaPlayer()
            val answerWord = questions[questionIndex].answer!!

            playWordSound(this, answerWord, null, player)
        } catch (ex: Exception) {
        }
    }


    /**
     * Only the first tap of a round counts. The tag set by showOptionButtons decides right or
     * wrong, and in both cases the timer is stopped and the next round follows after 1.5 s.
     */
    fun imgPic_Click(view: View) {
        try {
            // The check and the lock come first so a double tap cannot score twice or schedule two
            // next rounds.
            if (answered) return  // ← stop here if already clicked

            answered = true  // ← lock ALL subsequent clicks


            if (view.tag.toString().equals("1", ignoreCase = true)) {
                imgLionBaby.visibility = View.INVISIBLE
                imgLionBaby2.visibility = View.VISIBLE

                var composer = YoYo.with(Techniques.Swing).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
                composer.playOn(imgLionBaby2)

                view.setBackgroundColor(Color.rgb(181, 255, 190))
                val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti)
                showLargeConfetti(this, viewKonfetti, view)

                player = MediaPlayer.create(this, R.raw.correct)
                preparePlayer(player)

                //set correct count
                correctCount++
                ScoreStore.addScore(this, 3)
                // Each correct answer adds 3 to the score and 3 to the point progress.
                setPointProgress(pointProgress + 3)
                // Called after pointProgress has been raised, so the award sees the new total.
                awardPointsFromProgress(this)

                //show info
                val answerWord = questions[questionIndex].answer!!
                // The success pane shows the answer's English word, while the wrong pane shows
                // only "WRONG".
                showFeedback(0, true, answerWord.english)
                //remember word
                if (!calledFromCourse) {
                    val wordcache = getCache()
                    if (wordcache != null) {
                        val topicKey = topicStr.lowercase(Locale.getDefault())
                        wordcache.saveDoneWord(answerWord, topicKey, "6")
                    }
                } else
                    questions[questionIndex].enabled = true //mark for correct number of words
            } else {
                view.setBackgroundColor(Color.rgb(255, 198, 192))

                player = MediaPlayer.create(this, R.raw.wrong)
                preparePlayer(player)

                showFeedback(1, true, "WRONG")
            }
            // Stopping the timer keeps onFinish from also advancing this round; loadNextQuestion
            // restarts it.
            timer!!.cancel()


            // Runs after ScoreStore.addScore, so a stored score of 12 shows as 15 after a correct
            // tap.
            updateScoreView()
            // The 1.5 s pause runs on a background thread so the feedback stays visible without
            // blocking the UI thread.
            Thread(Runnable {
                try {
                    // sleep to get effect
                    java.lang.Thread.sleep(1500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // loadNextQuestion touches views, so it must run on the UI thread. A screen closed
                // during the pause gets no next question.
                runOnUiThread(Runnable { if (!isFinishing) loadNextQuestion() })
            }).start()
        } catch (ex: Exception) {
        }
    }


    /**
     * Shows the stored total from ScoreStore rather than correctCount.
     */
    private fun updateScoreView() {
        scoreView.text = "" + ScoreStore.getScore(this)
    }

    override
    /**
     * Back closes the screen in the same way as the on-screen back views.
     */
    fun onBackPressed() {
        exitScreen()
    }

    /**
     * Back views close the screen. btnCourseNext goes on after a pass, showing the interstitial
     * first when one has loaded, or restarts the test after a fail.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.backbutton || v.id == R.id.relBack) {
            exitScreen()
        } else if (v.id == R.id.btnCourseNext) {
            if (coursePassed) {
                if (interstitialAd != null) {
                    showInterstitialAd()
                    // Returns because the ad's dismissal callback calls startCourseGame itself;
                    // continuing here would start the next game twice.
                    return
                } else {
                    startCourseGame()
                }
            } else {
                restartTest()
            }
        }
    }

    /**
     * Inner so it can reach progressBar and the activity. The bar shows the remaining milliseconds
     * and drains to 0 over the round.
     */
    private inner class ProgressTimer(
        millisInFuture: Long, countDownInterval: Long
    ) : CountDownTimer(millisInFuture, countDownInterval) {
        init {
            // The bar's max and progress start at the full time, for example 15000, so it starts
            // full.
            progressBar.max = millisInFuture.toInt()
            progressBar.progress = millisInFuture.toInt()
        }

        /**
         * A timeout counts as a missed round: no feedback is shown, enabled stays false, and the
         * next round loads unless the screen is closing.
         */
        override fun onFinish() {
            try {
                // Timer finished
                if (!this@GameMediumForm.isFinishing()) {
                    progressBar.progress = 0

                    if (!timeUp) skipToNextQuestion()
                }
            } catch (exx: Exception) {
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Example: with 7500 ms left in a 15000 ms round the bar is half full.
            progressBar.progress = millisUntilFinished.toInt()
        }
    }
}
