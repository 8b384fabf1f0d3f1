/*
 * Runs an unscramble game in which each word's letters are shuffled into rows of tappable tiles,
 * and the player swaps two tiles at a time until the rows spell the word. onCreate loads the word
 * list for a topic or a course, then nextWord splits each word on spaces into at most three
 * segments, one per row, and fillWordRow builds the tiles. Every swap in answer_click calls
 * checkAnswer, which joins the rows and, on a match, calls finishWord to award points and show the
 * overlay. In topic mode a WordTimer counts down each word, and expiry goes through onWordFailed
 * to the same finishWord. In course mode no timer runs, and after enough words showResult offers a
 * button that opens the match game, with an interstitial ad first if one has loaded.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import app.vocab.BaseActivity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.pointProgress
import app.vocab.AssetData.getTopicWords
import app.vocab.initCache
import app.vocab.loadImageView
import app.vocab.loadVocabCourse
import app.vocab.moveMatchedToEnd
import app.vocab.playBounceAnimation
import app.vocab.playTadaOnce
import app.vocab.preparePlayer
import app.vocab.rainConfettiLong
import app.vocab.setPointProgress
import app.vocab.showInfoDialog

import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic

import java.util.Collections
import java.util.Locale

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

import nl.dionsegijn.konfetti.KonfettiView

class ShuffledWordForm : BaseActivity(), View.OnClickListener {
    /**
     * Words left after onCreate filters and shuffles them; currentIndex points into this list.
     */
    private lateinit var questions: ArrayList<VocabWord>
    private var currentIndex = 0
    /**
     * Set once a word is solved or its time runs out; answer_click ignores taps while it is true,
     * and nextWord clears it.
     */
    private var isAnswered = false
    /**
     * Stays empty in course mode; in topic mode it is both a Topic constant name and, lowercased,
     * the cache key for finished words.
     */
    private var topic = ""
    private lateinit var scoreText: TextView
    private lateinit var infoText: TextView
    /**
     * The first tile of a pending swap; null means the next tap starts a new selection.
     */
    private var selectedView: TextView? = null
    private var adView: AdView? = null
    /**
     * Read only by WordTimer.onFinish, where a false value lets timer expiry fail the word.
     */
    private var isCompleted = false
    /**
     * Countdown length in milliseconds: 90000 (90 s) per word in topic mode, 1000 in course mode.
     */
    private var timeLimit = 90000
    /**
     * Milliseconds between onTick calls, so the progress bar moves in 100 ms steps.
     */
    private val tickInterval = 100
    private lateinit var timer: WordTimer
    private lateinit var progressBar: ProgressBar
    /**
     * Picks the success or time-over branch in finishWord.
     */
    private var isCorrect = false
    private var calledFromCourse = false
    private var courseId = 0
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var nextCourseButton: Button
    private lateinit var courseTitle: String
    private var interstitialAd: InterstitialAd? = null
    private var wordRow1: LinearLayout? = null
    private var wordRow2: LinearLayout? = null
    private var wordRow3: LinearLayout? = null
    private lateinit var overlayLayout: RelativeLayout
    private lateinit var starImage: ImageView
    /**
     * Physical screen diagonal in inches, read by fillWordRow to choose the gap between tiles.
     */
    private var screenDiagonal = 0.0
    /**
     * Reassigned to a new player for each sound effect.
     */
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * Splits the word into one-character strings and reshuffles up to 10 times until the order
     * differs from the word, ignoring case. A word whose letters are all the same, such as "AA",
     * or a single letter can never differ, so after 10 tries it comes back unchanged.
     */
    private fun shuffleWord(word: String): String {
        val chars = word.toCharArray()
        val letters = ArrayList<String>()
        var attempts = 0
        for (c in chars) {
            letters.add(c.toString())
        }
        do {
            attempts++
            Collections.shuffle(letters)
        } while (joinLetters(letters).equals(word, ignoreCase = true) && attempts < 10)
        return joinLetters(letters)
    }

    /**
     * Concatenates the letters in list order; an empty list gives an empty string.
     */
    private fun joinLetters(letters: ArrayList<String>): String {
        var joined = ""
        for (letter in letters) {
            joined += letter
        }
        return joined
    }

    /**
     * Replaces the row's tiles with one square TextView per shuffled letter. With a 1080 px wide
     * screen and a 5-letter word, the width is 1080/5-10 = 206, which is capped at 1080/8 = 135.
     * With 9 letters it is 1080/9-10 = 110, capped at 1080/10-10 = 98. All of this is integer
     * division.
     */
    private fun fillWordRow(container: LinearLayout?, word: String) {
        val shuffled = shuffleWord(word)
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        val size = shuffled.length
        val screenWidth = point.x
        // Letter cell size fits the row to the screen width, capped for longer words
        var letterWidth = screenWidth / size - 10
        var maxLetterWidth = screenWidth / 8
        if (size >= 8) {
            when (size) {
                8 -> maxLetterWidth = screenWidth / 9 - 10
                9 -> maxLetterWidth = screenWidth / 10 - 10
                10 -> maxLetterWidth = screenWidth / 11 - 10
                11 -> maxLetterWidth = screenWidth / 12 - 10
            }
            if (screenDiagonal >= 4.7f) {
            }
        }
        if (letterWidth >= maxLetterWidth) {
            letterWidth = maxLetterWidth
        }
        // Clears the previous word's tiles so they don't pile up in the row.
        container?.removeAllViews()
        for (i in 0 until size) {
            val btn = TextView(this)
            btn.setBackgroundResource(R.drawable.blankbutton)
            btn.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
            btn.includeFontPadding = false
            btn.text = shuffled[i].toString()
            btn.gravity = Gravity.CENTER
            btn.setTextColor(Color.rgb(255, 255, 255))
            val lp = LinearLayout.LayoutParams(letterWidth, letterWidth)
            // Letter text scales between 1 and 200 dip in 1 dip steps to fill the square cell.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btn, 1, 200, 1, TypedValue.COMPLEX_UNIT_DIP)
            // The gap goes only before tiles after the first: 18 px on screens with a diagonal
            // over 4.7 inches, otherwise 9 px.
            if (i > 0) {
                if (screenDiagonal > 4.7f) lp.leftMargin = 18 else lp.leftMargin = 9
            }
            lp.gravity = Gravity.CENTER
            btn.layoutParams = lp
            btn.gravity = Gravity.CENTER
            // The row readers only count children whose tag is non-null, so every tile needs this
            // tag to be part of the answer.
            btn.tag = 1
            btn.setPadding(2, 2, 2, 2)
            // Each tap plays the touch sound, then goes to answer_click.
            btn.setOnClickListener { v ->
                mediaPlayer = MediaPlayer.create(this, R.raw.touch)
                preparePlayer(mediaPlayer)
                answer_click(v)
            }
            container?.addView(btn)
        }
    }

    private fun resetWordAlpha() {
        val alpha = AlphaAnimation(1f, 1f).apply {
            duration = 0
            fillAfter = true
        }
    }

    private fun dimWordAlpha() {
        val alpha = AlphaAnimation(0.5f, 0.5f).apply {
            duration = 0
            fillAfter = true
        }
    }

    /**
     * Gives every tile in the row the green background; an empty row does nothing, and the row
     * itself must be non-null.
     */
    private fun setRowGreen(row: LinearLayout?) {
        val count = row!!.childCount
        for (i in 0 until count) {
            val tv = row.getChildAt(i) as TextView
            tv.setBackgroundResource(R.drawable.greenbutton)
        }
    }

    /**
     * Rebuilds the typed answer the same way nextWord split the word: the top row, then a space
     * and each non-empty lower row. For the word "el perro", rows "EL" and "PERRO" give "EL
     * PERRO", which matches regardless of case. A wrong arrangement just returns and leaves the
     * word open, with no penalty.
     */
    private fun checkAnswer() {
        var typedWord = getTopRowText()
        val secondRow = getSecondRowText()
        val thirdRow = getThirdRowText()
        if (secondRow.isNotEmpty()) typedWord = "$typedWord $secondRow"
        if (thirdRow.isNotEmpty()) typedWord = "$typedWord $thirdRow"
        // No tiles yet, so there is nothing to check.
        if (typedWord.equals("", ignoreCase = true)) return

        val expected = questions[currentIndex].word.lowercase(Locale.getDefault())
        if (typedWord.equals(expected, ignoreCase = true)) {
            isAnswered = true
            isCorrect = true
            finishWord()
            // Only topic mode records the solved word, under the lowercased topic and key "16";
            // onCreate reads the same key back when it orders the next session's words.
            if (!calledFromCourse) {
                getCache()?.saveDoneWord(questions[currentIndex], topic.lowercase(Locale.getDefault()), "16")
            }
        }
    }

    /**
     * Physical diagonal in inches, from pixel size and dpi. A 1080×1920 screen at 420 dpi is about
     * 2.57 by 4.57 inches, giving roughly 5.24. The result is stored in screenDiagonal.
     */
    private fun computeScreenDiagonal(): Double {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val w = dm.widthPixels
        val h = dm.heightPixels
        // Width and height are converted with their own axis dpi, since xdpi and ydpi are reported
        // separately.
        var wi = w / dm.xdpi.toDouble()
        var hi = h / dm.ydpi.toDouble()
        return sqrt(wi.pow(2.0) + hi.pow(2.0))
    }

    private fun computeUnitWidth() {
        val pt = Point()
        windowManager.defaultDisplay.getSize(pt)
        val unitWidth = pt.x / 8
    }

    /**
     * Swaps two tiles in two taps. The first tap highlights a tile. The second swaps the two
     * texts, restores the first tile's background, animates both, clears the selection and checks
     * the answer. selectedView is shared by all rows, so letters can be moved between rows.
     * Tapping the same tile twice swaps it with itself, which leaves the text unchanged and only
     * removes the highlight.
     */
    fun answer_click(v: View) {
        if (isAnswered) return
        if (selectedView == null) {
            selectedView = v as? TextView
            selectedView?.setBackgroundResource(R.drawable.selectedbutton)
        } else {
            // The second tap must come from a tile, because the cast is unchecked.
            val secondTv = v as TextView
            val tempText = secondTv.text.toString()
            secondTv.text = selectedView?.text.toString()
            selectedView?.text = tempText
            selectedView?.setBackgroundResource(R.drawable.blankbutton)
            YoYo.with(Techniques.StandUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700)
                    .repeat(0).playOn(selectedView)
            YoYo.with(Techniques.StandUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700)
                    .repeat(0).playOn(v)
            selectedView = null
            checkAnswer()
        }
    }

    /**
     * The view argument is not used; any caller just moves on to the next word.
     */
    fun next_click(v: View) {
        nextWord()
    }

    /**
     * Joins the texts of the tagged tiles in the top row from left to right; wordRow1 must be
     * non-null.
     */
    private fun getTopRowText(): String {
        var text = ""
        for (i in 0 until wordRow1!!.childCount) {
            if ((wordRow1!!.getChildAt(i) as TextView).tag != null) {
                text += (wordRow1!!.getChildAt(i) as TextView).text.toString()
            }
        }
        return text
    }

    /**
     * Same as getTopRowText, for the second row; it returns empty when that row has no tiles.
     */
    private fun getSecondRowText(): String {
        var text = ""
        for (i in 0 until wordRow2!!.childCount) {
            if ((wordRow2!!.getChildAt(i) as TextView).tag != null) {
                text += (wordRow2!!.getChildAt(i) as TextView).text.toString()
            }
        }
        return text
    }

    /**
     * Same as getTopRowText, for the third row.
     */
    private fun getThirdRowText(): String {
        var text = ""
        for (i in 0 until wordRow3!!.childCount) {
            if ((wordRow3!!.getChildAt(i) as TextView).tag != null) {
                text += (wordRow3!!.getChildAt(i) as TextView).text.toString()
            }
        }
        return text
    }

    private fun exitForm() {
        finish()
    }

    /**
     * Back closes the activity without any result or confirmation.
     */
    override fun onBackPressed() {
        exitForm()
    }

    /**
     * Routes clicks: both back views close the form, the next-word button advances, and the course
     * button shows the interstitial if one is loaded or otherwise opens the match game at once.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.backbutton, R.id.relBack -> exitForm()
            R.id.btnCourseNext -> {
                if (interstitialAd != null) {
                    showInterstitialAd()
                } else {
                    startMatchGame()
                }
            }
            R.id.nextWord -> next_click(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_shuffled_word)
        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        topic = ""
        // Extras are required, and a launch without any extras throws here.
        if (intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        // Course launches must carry course_id and course_title. The progress bar is hidden
        // because nextWord never starts the timer in this mode.
        if (calledFromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
            timeLimit = 1000
            progressBar.visibility = View.INVISIBLE
        } else {
            topic = intent.extras!!.getString("Topic")!!
            timeLimit = 90000
        }
        // Must run before any getCache call below and in checkAnswer.
        initCache(this)

        // Has to be set before nextWord, because fillWordRow reads it.
        screenDiagonal = computeScreenDiagonal()
        computeUnitWidth()

        scoreText = findViewById<View>(R.id.score) as TextView
        var fontFace = "fonts/Dosis-Bold.ttf"
        var font = FontLoader.FontCache.getTypeface(fontFace, this)
        scoreText.typeface = font
        infoText = findViewById<View>(R.id.txtInfo1) as TextView
        fontFace = "fonts/Dosis-Bold.ttf"
        font = FontLoader.FontCache.getTypeface(fontFace, this)
        infoText.typeface = font
        wordRow1 = findViewById<View>(R.id.relWord1) as? LinearLayout
        wordRow2 = findViewById<View>(R.id.relWord2) as? LinearLayout
        wordRow3 = findViewById<View>(R.id.relWord3) as? LinearLayout
        overlayLayout = findViewById<View>(R.id.relOverlay) as RelativeLayout
        overlayLayout.visibility = View.INVISIBLE
        fontFace = "fonts/Dosis-Bold.ttf"
        font = FontLoader.FontCache.getTypeface(fontFace, this)
        (findViewById<View>(R.id.nextWord) as Button).typeface = font
        starImage = findViewById<View>(R.id.star1) as ImageView

        // Runs after starImage is found, since the star image is loaded into it.
        bindBonusViews()
        // Built after progressBar is bound, because the WordTimer constructor sets the bar's
        // maximum and progress.
        timer = WordTimer(timeLimit.toLong(), tickInterval.toLong())
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        findViewById<View>(R.id.nextWord).setOnClickListener(this)
        val title = findViewById<View>(R.id.form_title) as TextView
        fontFace = "fonts/Dosis-Bold.ttf"
        font = FontLoader.FontCache.getTypeface(fontFace, this)
        title.typeface = font
        // Topic "-" gets a generic title; any other topic must name a Topic constant, or valueOf
        // throws.
        title.text = if (!calledFromCourse) {
            if (!topic.equals("-", ignoreCase = true)) Topic.valueOf(topic).englishTitle else "Shuffled Word"
        } else {
            intent.extras!!.getString("course_title")
        }
        // Must come before nextWord, which hides courseResultLayout on every call.
        bindCourseViews()
        // Starts at -1 so the first nextWord increments it to 0.
        currentIndex = -1
        isAnswered = false
        questions = if (!calledFromCourse) {
            getTopicWords(this, topic)
        } else {
            loadVocabCourse(this, courseId)
        }
        // Keep words of at most three parts, each up to nine letters and without hyphens
        questions = questions.filter { word ->
            val splitWord = word.word.split(" ")
            // Fewer than four parts matches the three tile rows. For example, "el helicóptero" is
            // dropped because "helicóptero" has 11 characters.
            splitWord.size < 4 && splitWord.none { it.length > 9 || it.indexOf("-") >= 0 }
        } as ArrayList<VocabWord>

        // The shuffled list goes, together with the cached finished words for this topic, to
        // moveMatchedToEnd, and its result replaces the list; any exception keeps the plain
        // shuffled order.
        questions.shuffle()
        try {
            val matchedWords = getCache()!!.getDoneWords(
                    topic.trim().lowercase(Locale.getDefault()), "16")
            questions = moveMatchedToEnd(matchedWords, questions)
        } catch (ex: Exception) {
        }

        // Shows the first word; it needs the rows, overlay, result panel and questions prepared
        // above.
        nextWord()
        updateScoreText()
        loadImageView(this, findViewById<ImageView>(R.id.imgLionBaby), R.drawable.lion_baby, 200, 200)
        loadImageView(this, findViewById<ImageView>(R.id.imgMonkey), R.drawable.monkey_funny, 200, 200)
        loadInterstitialAd()
        loadBannerAd()
    }

    /**
     * Opens the match game at level 2 with six words for the same course, marked as called from a
     * course. FLAG_ACTIVITY_NO_HISTORY keeps that activity out of the back stack once the user
     * leaves it. This form is not finished here.
     */
    private fun startMatchGame() {
        val intent = Intent(this, MatchGameNewForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("level", 2)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("words_count", 6)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * Advances to the next word or ends the session. In course mode the word count before the
     * result is 40% of the list, rounded, with a minimum of 2. For 12 words this is 4.8, rounded
     * to 5, so the result appears when nextWord is called with currentIndex at 5, after six words.
     * Only the index is compared; nothing here counts solved words.
     */
    private fun nextWord() {
        courseResultLayout.visibility = View.INVISIBLE
        if (currentIndex < questions.size - 1) {
            if (calledFromCourse) {
                val requireFromAll = (questions.size * 0.4).roundToInt()
                val requiredResultWords = if (requireFromAll < 2) 2 else requireFromAll
                if (currentIndex >= requiredResultWords) {
                    showResult(true)
                    return
                }
            }
            isAnswered = false
            wordRow1?.removeAllViews()
            wordRow2?.removeAllViews()
            wordRow3?.removeAllViews()
            overlayLayout.visibility = View.INVISIBLE
            currentIndex++
            resetWordAlpha()

            // The prompt shows the English meaning, and the tiles spell the other language's word
            // in upper case; checkAnswer ignores case, so this is consistent.
            val wordDisplay = findViewById<View>(R.id.txtWord) as TextView
            wordDisplay.text = questions[currentIndex].english
            val wordChars = questions[currentIndex].word.uppercase(Locale.getDefault())

            // The filter in onCreate limits words to three segments. Rows with no segment stay
            // empty after the clearing above and add nothing in checkAnswer.
            val wordSegment = wordChars.split(" ")
            fillWordRow(wordRow1, wordSegment[0])
            if (wordSegment.size >= 2) {
                fillWordRow(wordRow2, wordSegment[1])
            }
            if (wordSegment.size >= 3) {
                fillWordRow(wordRow3, wordSegment[2])
            }
            // start() runs the countdown again from the full timeLimit; finishWord has already
            // cancelled the previous run.
            if (!calledFromCourse) {
                timer.start()
            }
        } else {

            // After the last word, topic mode shows a dialog whose button closes the form, and
            // course mode shows the pass screen.
            if (!calledFromCourse) {
                val dialog = showInfoDialog(this, "AWESOME! You've finished all words.", 140)
                val btnOk = dialog.findViewById<View>(R.id.btnYES) as TextView
                btnOk.setOnClickListener {
                    exitForm()
                    dialog.dismiss()
                }
            } else {
                showResult(true)
            }
        }
    }

    /**
     * The timeout path: it marks the word answered so taps stop, plays the fail sound and lets
     * finishWord show TIME OVER.
     */
    private fun onWordFailed() {
        isCorrect = false
        isAnswered = true
        mediaPlayer = MediaPlayer.create(this, R.raw.fail)
        preparePlayer(mediaPlayer)
        finishWord()
    }

    /**
     * Loads the ad asynchronously; interstitialAd is set only after a successful load and is null
     * on failure. Errors, including NoClassDefFoundError, are caught and ignored, so the button
     * simply goes straight to the match game.
     */
    private fun loadInterstitialAd() {
        try {
            val adUnitId = "INTERSTITIAL_AD_UNIT_ID"
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }
            })
        } catch (e: NoClassDefFoundError) {
        } catch (ex: Exception) {

        }
    }

    /**
     * Each ad is shown once: the reference is cleared when it shows, fails or is dismissed. Only
     * dismissal opens the match game. If showing fails, the user stays here, and the next tap
     * finds interstitialAd null and goes straight there.
     */
    private fun showInterstitialAd() {
        interstitialAd?.let { ad ->
            ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }

                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    startMatchGame()
                }
            })
            interstitialAd?.show(this)
        }
    }

    /**
     * Finds the course result panel and keeps it hidden, sets fonts on its messages, and routes
     * the course button to onClick.
     */
    private fun bindCourseViews() {
        courseResultLayout = findViewById<View>(R.id.relCourseResult) as RelativeLayout
        courseResultLayout.visibility = View.INVISIBLE

        var fontFace = "fonts/Dosis-Bold.ttf"
        var font = FontLoader.FontCache.getTypeface(fontFace, this)
        (findViewById<View>(R.id.textLargeMsg) as TextView).typeface = font

        fontFace = "fonts/Dosis-Bold.ttf"
        font = FontLoader.FontCache.getTypeface(fontFace, this)
        (findViewById<View>(R.id.textSmallMsg) as TextView).typeface = font

        fontFace = "fonts/Dosis-Bold.ttf"
        font = FontLoader.FontCache.getTypeface(fontFace, this)
        nextCourseButton = findViewById<View>(R.id.btnCourseNext) as Button
        nextCourseButton.typeface = font
        nextCourseButton.setOnClickListener(this)
    }

    /**
     * Sets fonts on the success texts, loads the star image from the app assets with Glide, and
     * starts the coin and next-button animations. starImage must already be bound.
     */
    private fun bindBonusViews() {
        var fontFace = "fonts/Dosis-Bold.ttf"
        var font = FontLoader.FontCache.getTypeface(fontFace, this)
        (findViewById<View>(R.id.correctText) as TextView).typeface = font

        fontFace = "fonts/Dosis-Bold.ttf"
        font = FontLoader.FontCache.getTypeface(fontFace, this)
        (findViewById<View>(R.id.bonusText) as TextView).typeface = font

        val uri = Uri.parse("file:///android_asset/images/star1_1.png")
        Glide.with(this).load(uri).into(starImage)

        playTadaOnce(findViewById<View>(R.id.coinbonusContainer))
        playBounceAnimation(findViewById<View>(R.id.nextWord))
    }

    /**
     * Spins the star only when it is visible, which finishWord makes so on correct words. It then
     * raises the coin container above its siblings.
     */
    private fun showStarAndCoin() {
        if (starImage.visibility == View.VISIBLE) {
            val rotate = AnimationUtils.loadAnimation(this, R.anim.rotate)
            starImage.startAnimation(rotate)
        }
        val container = findViewById<View>(R.id.coinbonusContainer)
        container.bringToFront()
    }

    /**
     * Replaces the word area with the course result panel. On a pass, the continue button stays
     * invisible, and so takes no taps, for 3 seconds. It then becomes visible as its bounce-in
     * animation starts. A failed result shows a red "Try again" button at once.
     */
    private fun showResult(passed: Boolean) {
        courseResultLayout.visibility = View.VISIBLE
        overlayLayout.visibility = View.INVISIBLE
        wordRow1!!.visibility = View.INVISIBLE
        wordRow2!!.visibility = View.INVISIBLE
        wordRow3!!.visibility = View.INVISIBLE
        if (passed) {
            loadImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
            nextCourseButton.visibility = View.INVISIBLE
            nextCourseButton.setBackgroundResource(R.drawable.button_bgr_green)
            nextCourseButton.text = "CONTINUE"
            Handler().postDelayed({
                YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                        .repeat(0).onStart(object : YoYo.AnimatorCallback {
                            override fun call(animator: Animator) {
                                nextCourseButton.visibility = View.VISIBLE
                            }
                        }).playOn(nextCourseButton)
            }, 3000)
            (findViewById<View>(R.id.textLargeMsg) as TextView).text = "WELL-DONE"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text = ""
            (findViewById<View>(R.id.textLargeMsg) as TextView).setTextColor(Color.rgb(46, 198, 70))
            mediaPlayer = MediaPlayer.create(this, R.raw.clapping)
            preparePlayer(mediaPlayer)
            // The level-2 step is set to 4 only when this course id is above the stored level-2
            // course.
            if (courseId > ScoreStore.getLevel2Course(this)) {
                ScoreStore.setLevel2Step(this, 4)
            }

            val konfettiView = findViewById<KonfettiView>(R.id.viewKonfetti)
            rainConfettiLong(konfettiView)

        } else {
            loadImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)
            nextCourseButton.setBackgroundResource(R.drawable.button_bgr_red)
            nextCourseButton.text = "Try again"
            (findViewById<View>(R.id.textLargeMsg) as TextView).text = "FAIL"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text = "You have to pass all words"
            (findViewById<View>(R.id.textLargeMsg) as TextView).setTextColor(Color.rgb(215, 20, 27))
            mediaPlayer = MediaPlayer.create(this, R.raw.fail)
            preparePlayer(mediaPlayer)
        }
        YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
                .playOn(findViewById<View>(R.id.imgCourseResult))
    }

    /**
     * Cancels the timer first so no later tick or finish can override the result. A correct word
     * gives COMPLETED, the star, +5 and green tiles raised above the overlay. A timeout gives TIME
     * OVER, a hidden star and +0. Both end with the overlay shown.
     */
    private fun finishWord() {
        timer.cancel()
        if (isCorrect) {
            (findViewById<View>(R.id.correctText) as TextView).text = "COMPLETED"
            (findViewById<View>(R.id.correctText) as TextView).setTextColor(Color.rgb(58, 173, 73))
            starImage.visibility = View.VISIBLE
            mediaPlayer = MediaPlayer.create(this, R.raw.worddone)
            preparePlayer(mediaPlayer)
            // A correct word adds 5 to both the score and the point progress before points are
            // awarded from progress.
            ScoreStore.addScore(this, 5)
            setPointProgress(pointProgress + 5)
            awardPointsFromProgress(this)
            (findViewById<View>(R.id.bonusText) as TextView).text = "+5"
            updateScoreText()
            overlayLayout.alpha = 1f
            wordRow1?.bringToFront()
            wordRow2?.bringToFront()
            wordRow3?.bringToFront()
            showStarAndCoin()
            setRowGreen(wordRow1)
            setRowGreen(wordRow2)
            setRowGreen(wordRow3)
            dimWordAlpha()
        } else {
            (findViewById<View>(R.id.correctText) as TextView).text = "TIME OVER"
            (findViewById<View>(R.id.correctText) as TextView).setTextColor(Color.rgb(221, 61, 55))
            starImage.visibility = View.INVISIBLE
            (findViewById<View>(R.id.bonusText) as TextView).text = "+0"
        }
        showStarAndCoin()
        overlayLayout.visibility = View.VISIBLE
    }

    /**
     * Shows the total stored in ScoreStore, not a per-session count.
     */
    private fun updateScoreText() {
        scoreText.text = ScoreStore.getScore(this).toString()
    }

    /**
     * Forwards lifecycle to the banner; the safe call covers a banner that was never created.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        try {
            adView?.resume()
        } catch (e: Exception) {
        }
    }

    /**
     * Inner class so it can drive the activity's progressBar. The init block fills the bar to its
     * full duration in milliseconds, and each tick sets the time left. With 90000 ms and 45000 ms
     * left, the bar shows half.
     */
    private inner class WordTimer(startTime: Long, tickTime: Long) : CountDownTimer(startTime, tickTime) {

        init {
            progressBar.max = startTime.toInt()
            progressBar.progress = startTime.toInt()
        }

        /**
         * Does nothing while the activity is finishing. Otherwise it empties the bar and fails the
         * word unless isCompleted is set. Exceptions are swallowed.
         */
        override fun onFinish() {
            try {
                if (!this@ShuffledWordForm.isFinishing) {
                    progressBar.progress = 0
                    if (!isCompleted) {
                        onWordFailed()
                    }
                }
            } catch (e: Exception) {
            }
        }

        override fun onTick(ms: Long) {
            progressBar.progress = ms.toInt()
        }
    }

    /**
     * Creates the banner, adds it to its container and loads an ad sized by getAdSize. The
     * listener hides the banner on a failed load and shows it on success, through the adView
     * field, which is assigned before the listener exists. Any error during setup hides the banner
     * instead of crashing.
     */
    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<View>(R.id.adViewContainer) as LinearLayout
            adView = AdView(this)
            val adView = adView!!
            adView.adUnitId = "BANNER_AD_UNIT_ID"

            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    this@ShuffledWordForm.adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    this@ShuffledWordForm.adView!!.visibility = View.VISIBLE
                }
            }

            adView.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            val adSize = getAdSize(this)
            adView.setAdSize(adSize)
            adView.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }
}
