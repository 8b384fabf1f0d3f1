/*
 * Runs a spelling game. Each word shows a picture, empty answer slots sized to the word, and a
 * 12-letter grid that mixes the word's letters with random filler. Tapping a grid letter fills the
 * first empty slot and records the grid tile's id, so tapping the slot sends the letter back. When
 * all slots are filled, the typed text is compared with the word ignoring case. A correct word
 * locks input and awards 5 points, and the next-word button advances. Words come from a topic
 * (shuffled, solved words last) or a course, whose position is saved and which ends on a result
 * screen.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic

import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.getCache
import app.vocab.enterLeft
import app.vocab.enterRight
import app.vocab.exitLeft
import app.vocab.exitRight
import app.vocab.pointProgress
import app.vocab.AssetData.getTopicWords
import app.vocab.initCache
import app.vocab.loadImageView
import app.vocab.loadVocabCourse
import app.vocab.loadVocabImage
import app.vocab.moveMatchedToEnd
import app.vocab.playBounceAnimation
import app.vocab.playTadaOnce
import app.vocab.preparePlayer
import app.vocab.rainConfettiLong
import app.vocab.setPointProgress
import app.vocab.showInfoDialog

import app.vocab.BaseActivity

import java.util.Collections
import java.util.Locale
import java.util.Random

import kotlin.math.pow
import kotlin.math.sqrt

import nl.dionsegijn.konfetti.KonfettiView

class WordGameForm : BaseActivity(), View.OnClickListener {

        // Form type
        private var calledFromCourse = false
        /**
         * Compared against ScoreStore.getLevel2Course. Only courses with a larger id save and
         * restore their position, and only they write the level-2 step when passed.
         */
        private var courseId = 0
        private lateinit var courseTitle: String

        /**
         * Index of the word on screen. It starts at -1 or at a saved index, because showNextWord
         * increments it before use, so -1 leads to word 0.
         */
        private var currentIndex = 0
        /**
         * Stays empty in course mode. In topic mode it holds a Topic enum name, or "-" for the
         * generic title, and its lowercase form keys the done-word cache.
         */
        private lateinit var topicStr: String
        private lateinit var overlayLayout: RelativeLayout
        private lateinit var starImage: ImageView
        /**
         * Holds only the words that passed the length and single-word filter in onCreate; every
         * index read elsewhere is into this filtered list.
         */
        private lateinit var dataQuestions: ArrayList<VocabWord>
    private lateinit var scoreText: TextView


    // ----- TOP
    private lateinit var questionButton: ImageButton
    private lateinit var infoText: TextView

    // ----- BOTTOM

    private lateinit var answerLayout: LinearLayout
    private lateinit var charsLayout1: LinearLayout
    private lateinit var charsLayout2: LinearLayout

    /**
     * Set on a correct answer so that grid and slot taps are ignored. It is cleared only when
     * showNextWord moves to a new word.
     */
    private var answerLocked = false
    /**
     * Side in pixels of the grid letter tiles, set once by computeTileSize. The answer slots
     * compute their own local size instead.
     */
    private var tileSize = 50

    // ----- LANGUAGE
    private val letters = arrayOf(
        "A",
        "B",
        "C",
        "D",
        "E",
        "F",
        "G",
        "H",
        "I",
        "J",
        "K",
        "L",
        "M",
        "N",
        "O",
        "P",
        "Q",
        "R",
        "S",
        "T",
        "U",
        "V",
        "W",
        "X",
        "Y",
        "Z"
    )
    /**
     * Twelve cells shown in the two grid rows, six per row in child order. fillRandomLetters
     * rewrites every cell for each word.
     */
    private val gridLetters = arrayOf("", "", "", "", "", "", "", "", "", "", "", "")

    // ----- Screen Size
    private lateinit var player: MediaPlayer
    private lateinit var courseNextButton: Button
    private lateinit var courseResultLayout: RelativeLayout
    /**
     * Diagonal in inches from getScreenDiagonalInches. Above 4.7, tiles are spaced 18 px apart,
     * otherwise 9 px.
     */
    private var screenSize = 0.0


    // ═══════════════════════════════════════════════════════════════════
    //  INTERNAL CLASS
    // ═══════════════════════════════════════════════════════════════════

    private class AnswerObject(var state: Int, var word: String) {
        /**
         * Used as the view tag of both tile kinds. For an answer slot, state 0 means empty and a
         * positive state is the id of the grid tile whose letter it holds, with word being that
         * letter. Grid tiles with an empty letter get state -2.
         */
        constructor(pState: Int, pWord: String, pCorrectWord: String) : this(pState, pWord)
    }

    // ═══════════════════════════════════════════════════════════════════
    //  LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_word_game)

        //intent
        topicStr = ""
        // The activity requires intent extras: every !! here throws when they are absent. The
        // course flag stays false when its key is missing.
        if (intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        if (calledFromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            // Topic mode requires a "Topic" string extra.
            topicStr = intent.extras!!.getString("Topic")!!
        }

        // Must run before the getCache calls made later in onCreate and in checkAnswer.
        initCache(this)

        // screen size
        screenSize = getScreenDiagonalInches()
        // Sets the grid tile size before setupWord builds the grid tiles, which read it.
        computeTileSize()


        scoreText = findViewById(R.id.score) as TextView
        scoreText.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        // ── TOP LAYOUT
        infoText = findViewById(R.id.txtInfo1) as TextView
        infoText.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        // ── BOTTOM LAYOUT (answer area + chars grid)
        answerLayout = findViewById(R.id.relAnswer) as LinearLayout
        charsLayout1 = findViewById(R.id.charsContainer1) as LinearLayout
        charsLayout2 = findViewById(R.id.charsContainer2) as LinearLayout

        // ── OVERLAY LAYOUT (correct answer confirmation)
        overlayLayout = findViewById(R.id.relOverlay) as RelativeLayout
        // Kept hidden until a correct answer fades it in.
        overlayLayout.setVisibility(View.INVISIBLE)
        val nextButton = findViewById(R.id.nextWord) as Button
        nextButton.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        // Bound before bindResultViews, which loads the star picture into this view.
        starImage = findViewById(R.id.star1) as ImageView

        // ── Result coin (earned points display)
        bindResultViews()

        // Both the back icon and its surrounding layout close the activity.
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        findViewById<View>(R.id.nextWord).setOnClickListener(this)

        val titleView = findViewById(R.id.form_title) as TextView
        titleView.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        val formTitleStr: String? = if (!calledFromCourse) {
            // "-" selects the generic title. Any other name must match a Topic constant, since
            // valueOf throws for an unknown name.
            if (!topicStr.equals("-", true)) {
                val topicEnum = Topic.valueOf(topicStr)
                topicEnum.englishTitle
            }else{
                "Word and picture"
            }
        } else {
            intent.extras!!.getString("course_title")
        }
        titleView.setText(formTitleStr)

        // UI
        questionButton = findViewById(R.id.imgQuestion) as ImageButton
        animateQuestionButton()

        // reset play session
        currentIndex = if (calledFromCourse) {
            // Resumes only courses whose id is above the stored level-2 course. The saved index is
            // the last solved word, so showNextWord continues with the word after it; all other
            // cases start from -1.
            if (courseId > ScoreStore.getLevel2Course(this)) {
                ScoreStore.getSavedIndex(this)
            } else -1
        } else -1
        answerLocked = false

        // Must come before showNextWord, which hides the course result panel bound here.
        bindCourseViews()

        // get data
        dataQuestions = if (!calledFromCourse) getTopicWords(
            this,
            topicStr
        ) else loadVocabCourse(this, courseId)
        // keep only single words of up to 9 letters
        val list = ArrayList<VocabWord>()
        // Keeps words of at most 9 characters with no space or hyphen after the first position.
        // For example, "gato" is kept, while "ice cream" is dropped because indexOf(" ") is 3. The
        // 9-character limit keeps every word within the 12 grid cells.
        for (vocab in dataQuestions) {
            if (vocab.word.length <= 9 && vocab.word.indexOf(" ") <= 0 && vocab.word.indexOf("-") <= 0) {
                list.add(vocab)
            }
        }
        dataQuestions = list
        // Only topic mode shuffles; a course keeps its stored order so a saved index still points
        // at the right word.
        if (!calledFromCourse) Collections.shuffle(dataQuestions)
        // move matched to end of list
        if (!calledFromCourse) {
            // If the cache is missing or the call fails, the exception is caught and the shuffled
            // list is kept unchanged.
            try {
                dataQuestions =
                    moveMatchedToEnd(getCache()!!.getDoneWords(topicStr.trim().lowercase(Locale.getDefault()), "9"), dataQuestions)
            } catch (e: Exception) {
            }
        }
        infoText.setText("")
        // With currentIndex at -1, this shows the first word. With a saved course index, it shows
        // the word after the saved one.
        showNextWord()
        updateScore()
    }


    override fun onBackPressed() {
        exitGame()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> exitGame()
            // The same button reads CONTINUE or Try again, and both open ShuffledWordForm with
            // this course's extras.
            R.id.btnCourseNext -> openShuffledWordForm()
            R.id.nextWord -> onNextWordClicked()
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  SETUP
    // ═══════════════════════════════════════════════════════════════════

    private fun bindCourseViews() {
        // The result panel stays hidden until showResult.
        courseResultLayout = findViewById(R.id.relCourseResult) as RelativeLayout
        courseResultLayout.setVisibility(View.INVISIBLE)

        val largeMsg = findViewById(R.id.textLargeMsg) as TextView
        largeMsg.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        val smallMsg = findViewById(R.id.textSmallMsg) as TextView
        smallMsg.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        courseNextButton = findViewById(R.id.btnCourseNext) as Button
        courseNextButton.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        courseNextButton.setOnClickListener(this)
    }

    /**
     * Applies the fonts, loads the star picture from assets, and starts the coin's tada and the
     * next button's bounce once during setup.
     */
    private fun bindResultViews() {
        val boldFont = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById(R.id.correctText) as TextView).setTypeface(boldFont)
        val bonusText = findViewById(R.id.bonusText) as TextView
        bonusText.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        Glide.with(this)
            .load(Uri.parse("file:///android_asset/images/star1_1.png"))
            .into(starImage)

        // coin
        val container = findViewById<View>(R.id.coinbonusContainer)
        playTadaOnce(container)
        // continue button
        val button = findViewById<View>(R.id.nextWord)
        playBounceAnimation(button)
    }

    private fun animateStar() {
        // The rotation only starts while the star is visible.
        if (starImage.visibility == View.VISIBLE) {
        starImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate))
                }
        val coinContainer = findViewById<View>(R.id.coinbonusContainer)
        // Draws the coin above its sibling views.
        coinContainer.bringToFront()
    }

    // ═══════════════════════════════════════════════════════════════════
    //  GAME FLOW
    // ═══════════════════════════════════════════════════════════════════

    private fun exitGame() {
        finish()
    }

    private fun showNextWord() {
        courseResultLayout.setVisibility(View.INVISIBLE)

        // Advances while a later word exists. With 4 words and currentIndex 2, the index becomes
        // 3; at 3 the end branch runs. An empty list goes straight to the end branch, since -1 <
        // -1 is false.
        if (currentIndex < dataQuestions.size - 1) {
            answerLocked = false
            infoText.setTextColor(Color.rgb(0, 0, 0))
            infoText.setText("")
            overlayLayout.setVisibility(View.INVISIBLE)

            // Incremented before setupWord and fillRandomLetters, both of which read
            // dataQuestions[currentIndex].
            currentIndex++
            setupWord()

            loadVocabImage(this, questionButton, dataQuestions[currentIndex].imageName,180,180)
            // Must follow setupWord, because it writes into the grid tiles that setupWord has just
            // recreated.
            fillRandomLetters()
            resetOverlayAlpha()

        } else {
            if (!calledFromCourse) {
                // Topic mode ends with a dialog whose YES button closes the activity.
                val dialog = showInfoDialog(this, "AWESOME! You've finished all words.", 140)
                val button = dialog.findViewById(R.id.btnYES) as TextView
                button.setOnClickListener(object:View.OnClickListener{
                    override fun onClick(view: View?) {
                        exitGame()
                        dialog.dismiss()
                    }
                })
            } else {
                // Course mode always reaches the passed result here, after the last word.
                showResult(true)
            }
        }
    }

    private fun setupWord() {
        // Builds one answer slot per letter of the current word, then rebuilds the 12 grid tiles.
        val wordLen = dataQuestions[currentIndex].word.length
        buildAnswerTiles(wordLen)
        populateCharLayouts()
    }

    /** Dynamically create the answer slot tiles */
    private fun buildAnswerTiles(wordLen: Int) {

        val size = screenSize
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        val screenWidth = point.x
        // This local tileSize is not the field used for grid tiles. For example, at width 1080 a
        // 5-letter word gives 1080/5 - 10 = 206, capped to maxTileSize = 135.
        var tileSize = screenWidth / wordLen - 10
        val maxTileSize = screenWidth / 8 // upper bound for the tile size

        // For 8 to 11 letters, the cap becomes width/(length+1) - 10. At width 1080, a 9-letter
        // word gives 1080/9 - 10 = 110, which is capped to 1080/10 - 10 = 98.
        val tileSizeCap = if (wordLen >= 8) {
            when (wordLen) {
                8 -> {
                    (screenWidth / 9) - 10
                }
                9 -> {
                    (screenWidth / 10) - 10
                }
                10 -> {
                    (screenWidth / 11) - 10
                }
                11 -> {
                    (screenWidth / 12) - 10
                }
                else -> {
                    maxTileSize
                }
            }
        } else {
            maxTileSize
        }

        when {
            size.compareTo(4.7f) < 0 -> {
            }

            size.compareTo(4.7f) == 0 -> {
            }

            else -> {
            }
        }

        // Keeps the smaller of the two sizes, so slots never exceed the cap.
        if (tileSize >= tileSizeCap)
            tileSize = tileSizeCap

        // Slots are recreated for every word, which drops the previous word's tags and letters.
        answerLayout.removeAllViews()
        val word = dataQuestions[currentIndex].word

        for (i in 0 until wordLen) {
            val tv = TextView(this)
            tv.setBackgroundResource(R.drawable.blankbutton)
            tv.setTypeface(
                FontLoader.FontCache.getTypeface(
                    "fonts/Dosis-Bold.ttf",
                    this
                )
            )
            tv.setIncludeFontPadding(false)

            tv.setGravity(Gravity.CENTER)
            tv.setTextColor(Color.rgb(255, 255, 255))

            val params = LinearLayout.LayoutParams(tileSize, tileSize)

            // Text is auto-sized between 1 and 200 dp in 1 dp steps to fit the tile.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                tv,
                1,
                200,
                1,
                TypedValue.COMPLEX_UNIT_DIP
            )

            // The margin goes only between slots, not before the first one.
            if (i > 0) {
                if (screenSize > 4.7f)
                    params.leftMargin = 18
                else
                    params.leftMargin = 9
            }
            params.gravity = Gravity.CENTER

            tv.setLayoutParams(params)
            tv.setGravity(Gravity.CENTER)

            // Every slot starts empty with state 0, which placeLetter looks for.
            tv.setTag(AnswerObject(0, "", word[i].toString()))
            tv.setPadding(2, 2, 2, 2)
            tv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Plays the touch sound, then tries to return the slot's letter to the grid.
                    player = MediaPlayer.create(this@WordGameForm, R.raw.touch)
                    preparePlayer(player)

                    answer_click(view)
                }
            })
            answerLayout.addView(tv)
        }

    }

    private fun fillRandomLetters() {
        // nextInt(26) gives 0-25, so filler letters come from A to Z.
        for (w in 1..12) {
            val r = Random()
            // Filler is drawn with repetition, so a filler letter can match a letter of the word.
            val n = r.nextInt(letters.size)
            gridLetters[w - 1] = letters[n]
        }

        val indexes = ArrayList<Int>()
        for (i in 0..gridLetters.size - 1) indexes.add(i)
        // A shuffled list of cell positions 0 to 11. The word's letters take its first entries, so
        // each letter lands in a distinct random cell.
        Collections.shuffle(indexes)

        val word = dataQuestions[currentIndex].word

        // ── letters
        for (i in 0..word.length - 1) {

            // For "sol" with shuffled positions [7, 2, 10, …], S goes to cell 7, O to cell 2 and L
            // to cell 10; the other nine cells keep filler. Letters are uppercased, and
            // checkAnswer compares ignoring case.
            gridLetters[indexes.get(i)] = word[i].toString().uppercase(Locale.getDefault())

        }

        // The index runs across both rows in child order: row 1 shows cells 0 to 5 and row 2 shows
        // cells 6 to 11, matching tile ids 99900 to 99911.
        var index = 0
        for (j in 0..charsLayout1.childCount - 1) {
            val view = charsLayout1.getChildAt(j)
            if (view is TextView) {
                val tv = view
                tv.setText(gridLetters[index])

                val obj = AnswerObject(0, gridLetters[index])
                if (gridLetters[index].equals("", true)) {
                    obj.state = -2
                }

                tv.setTag(obj)
                index++
            }
        }
        for (j in 0..charsLayout2.childCount - 1) {
            val view = charsLayout2.getChildAt(j)
            if (view is TextView) {
                val tv = view
                tv.setText(gridLetters[index])

                val obj = AnswerObject(0, gridLetters[index])
                if (gridLetters[index].equals("", true)) {
                    obj.state = -2
                }
                tv.setTag(obj)

                index++
            }
        }

    }

    // ═══════════════════════════════════════════════════════════════════
    //  TILES
    // ═══════════════════════════════════════════════════════════════════




    private fun computeTileSize() {
        val point = Point()

        @Suppress("DEPRECATION")
        windowManager.getDefaultDisplay().getSize(point)

        val wPx = point.x
        // Eight tiles across the width, less 10 px each. At width 1080 this gives 125.
        tileSize = (wPx / 8) - 10
    }

    private fun getScreenDiagonalInches(): Double {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val widthInches = displayMetrics.widthPixels.toDouble() / displayMetrics.xdpi.toDouble()
        val heightInches = displayMetrics.heightPixels.toDouble() / displayMetrics.ydpi.toDouble()
        // Each pixel dimension is divided by its dpi, then combined with Pythagoras. At 1080×1920
        // and 432 dpi, this gives 2.5 and about 4.44 inches, so a diagonal of about 5.1.
        return sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))
    }

    // ═══════════════════════════════════════════════════════════════════
    //  ANSWER LOGIC
    // ═══════════════════════════════════════════════════════════════════

    /** Called when user taps a letter tile in charsLayout */
    private fun placeLetter(view: View) {
        try {
            // Ignores taps while a solved word is shown.
            if (answerLocked)
                return
            // A grid tile already emptied by an earlier tap has no letter to move.
            if ((view as TextView).getText().toString().equals(""))
                return
            var answerTile:TextView? = null
            // Takes the leftmost slot with state 0, so letters fill the slots in tap order.
            for (i in 0..answerLayout.childCount - 1) {
                if ((answerLayout.getChildAt(i).getTag() as AnswerObject).state == 0) {
                    answerTile = (answerLayout.getChildAt(i) as TextView)
                    break
                }
            }
            // move letter to first empty answer tile
            if (answerTile != null) {
                // answer
                var answerObj = answerTile.tag as AnswerObject

                // Stores the grid tile's id (99900 or more, so positive), which answer_click uses
                // to find the tile and return the letter.
                answerObj.state = view.id
                answerObj.word = view.text.toString()
                // Empties the grid tile so the same letter cannot be placed twice.
                view.setText("")

                // letter
                answerTile.setText(answerObj.word)

                YoYo.with(Techniques.Bounce)
                    .duration(600)
                    .repeat(0)
                    .playOn(answerTile)
            }
            // Runs after every tap. It returns early until every slot holds a letter. Any
            // exception in this method, such as a failed cast, is caught and ignored.
            checkAnswer()
        } catch (ignored: Exception) {
        }
    }


    /** Called when user taps an answer tile (to return letter) */
    fun answer_click(v: View) {
        // Slots cannot be changed once the word is solved.
        if (answerLocked) return

        val answerObject = v.tag as AnswerObject

        // Only a slot holding a letter (positive state) has something to give back.
        if (answerObject.state > 0) {

            // answer obj
            val letterTile = findViewById(answerObject.state) as TextView

            // return letter to grid
            letterTile.setText(answerObject.word)
            answerObject.state = 0
            (v as TextView).setText("")

            // Clears the red marking left by a wrong answer, since the answer is now incomplete.
            resetAnswerBackgrounds()
        }
    }

    /** Called when user taps the image tile (to clear its answer) */
    fun imgAnswer_Click(v: View) {
        if (answerLocked) return

        // Acts only on a tile with a tag. The tag is then cleared, and getTypedAnswer skips tiles
        // whose tag is null.
        if (v.getTag() != null) {
            val answerObject = v.tag as AnswerObject
            val letterTile = findViewById(answerObject.state) as TextView

            // return letter to grid
            letterTile.setText(answerObject.word)
            v.setTag(null)
            (v as TextView).setText("")

            infoText.setText("")
        }
    }

    private fun getTypedAnswer(): String {

        // Concatenates the slot texts; empty slots add nothing. For "gato" with three letters
        // placed, "GAT" has length 3, not 4, so the result is "".
        val wordLen = dataQuestions[currentIndex].word.length
        var typed = ""

        // Write the answer string
        for (i in 0..answerLayout.childCount - 1) {
            if ((answerLayout.getChildAt(i) as TextView).getTag() != null) {
                typed = typed + (answerLayout.getChildAt(i) as TextView).getText()
            }
        }
        return if (typed.length == wordLen) {
            typed
        } else {
            ""
        }
    }

    private fun checkAnswer() {
        val typed = getTypedAnswer()

        if (typed.equals(""))
            return

        if (typed.length == dataQuestions[currentIndex].word.length) {

            // correct?
            if (typed.equals(dataQuestions[currentIndex].word.lowercase(Locale.getDefault()), true) ) {
                answerLocked = true

                player = MediaPlayer.create(this, R.raw.worddone)
                preparePlayer(player)

                // Adds 5 points to the stored total score.
                ScoreStore.addScore(this, 5) // +5 points for correct word

                if (calledFromCourse) {
                    // Saves this word as the resume point for qualifying courses.
                    if (courseId > ScoreStore.getLevel2Course(this)) {
                        ScoreStore.setSavedIndex(this, currentIndex)
                    }
                }

                // earned coin feedback
                setPointProgress(pointProgress + 5)
                awardPointsFromProgress(this)
                val bonusText = findViewById(R.id.bonusText) as TextView
                bonusText.setText("+5")
                // Runs after addScore so the shown total includes the new points.
                updateScore()

                YoYo.with(Techniques.FadeIn)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(500)
                    .repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            // The overlay becomes visible at full opacity as soon as the fade
                            // starts.
                            overlayLayout.setVisibility(View.VISIBLE)
                            overlayLayout.setAlpha(1f)
                        }

                        override fun onAnimationEnd(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    .playOn(overlayLayout)

                // Puts the answer slots above the overlay so the solved word stays visible.
                answerLayout.bringToFront() // ← move to front (above overlayLayout)

                animateStar()
                markAnswerCorrect()
                applyHalfAlpha()

                // update word cache
                if (!calledFromCourse) {
                    val wordCache = getCache()
                    // Uses the same lowercase topic key and "9" argument that onCreate passes to
                    // getDoneWords, so this word is moved to the end next time.
                    wordCache?.saveDoneWord(dataQuestions[currentIndex], topicStr.lowercase(Locale.getDefault()), "9")
                }

                // hide the coin, then bring the result texts and the coin in
                try {
                    // The coin is hidden while the correct text enters from the left. It reappears
                    // when its own enter animation starts 500 ms later.
                    findViewById<View>(R.id.coinbonusContainer).setVisibility(View.INVISIBLE)
                    YoYo.with(enterLeft)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                        .playOn(findViewById(R.id.correctText))

                    // A Handler created with no arguments posts to the current thread's looper,
                    // here the UI thread.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            YoYo.with(enterRight)
                                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                .interpolate(AccelerateDecelerateInterpolator())
                                .delay(0)
                                .duration(500)
                                .repeat(0)
                                .withListener(object : Animator.AnimatorListener {
                                    override fun onAnimationStart(animation: Animator) {
                                        findViewById<View>(R.id.coinbonusContainer).setVisibility(View.VISIBLE)
                                    }

                                    override fun onAnimationEnd(animation: Animator) {}
                                    override fun onAnimationCancel(animation: Animator) {}
                                    override fun onAnimationRepeat(animation: Animator) {}
                                })
                                .playOn(findViewById(R.id.coinbonusContainer))
                        }
                    }, 500)
                } catch (ignored: Exception) {
                }

            } else {

                // wrong
                markAnswerWrong()
            }
        }
    }

    private fun resetAnswerBackgrounds() {
        for (i in 0..answerLayout.childCount - 1) {
            (answerLayout.getChildAt(i) as TextView).also {
                // Slots whose state is -1 keep their background.
                if ((it.tag as AnswerObject).state != -1) {
                    it.setBackgroundResource(R.drawable.blankbutton)
                }
            }
        }
    }

    /**
     * Turns every slot green, regardless of state.
     */
    private fun markAnswerCorrect() {
        for (i in 0..answerLayout.childCount - 1) {
            (answerLayout.getChildAt(i) as TextView).setBackgroundResource(R.drawable.greenbutton)
        }
    }

    private fun markAnswerWrong() {
        for (i in 0..answerLayout.childCount - 1) {
            // Marks every slot red except those with state -1. The red stays until answer_click
            // resets the backgrounds.
            if (((answerLayout.getChildAt(i) as TextView).tag as AnswerObject).state != -1) {
                (answerLayout.getChildAt(i) as TextView).setBackgroundResource(R.drawable.redbutton)
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  COURSE RESULT
    // ═══════════════════════════════════════════════════════════════════

    private fun showResult(isPassed: Boolean) {
        // The result panel replaces the overlay and the answer slots.
        courseResultLayout.setVisibility(View.VISIBLE)
        overlayLayout.setVisibility(View.INVISIBLE)
        answerLayout.setVisibility(View.INVISIBLE)

        if (isPassed) {
            if (calledFromCourse) {
                if (courseId > ScoreStore.getLevel2Course(this)) {
                    // Clears the resume point so this course starts from its first word next time.
                    ScoreStore.setSavedIndex(this, -1)
                }
            }

            loadImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
            // The button stays hidden and bounces in after 3 seconds; it is made visible when that
            // animation starts.
            courseNextButton.setVisibility(View.INVISIBLE)
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_green)
            courseNextButton.setText("CONTINUE")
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
                                courseNextButton.setVisibility(View.VISIBLE)
                            }
                        })
                        .playOn(courseNextButton)
                }
            }, 3000)
            (findViewById(R.id.textLargeMsg) as TextView).setText("WELL-DONE")
            (findViewById(R.id.textSmallMsg) as TextView).setText("")
            (findViewById(R.id.textLargeMsg) as TextView).setTextColor(Color.rgb(46, 198, 70))
            player = MediaPlayer.create(this, R.raw.clapping)
            preparePlayer(player)

            // Writes level-2 step 3 only for courses above the stored level-2 course.
            if (courseId > ScoreStore.getLevel2Course(this)) {
                ScoreStore.setLevel2Step(this, 3)
            }

            rainConfettiLong(findViewById(R.id.viewKonfetti) as KonfettiView)

        } else {
            loadImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_red)
            courseNextButton.setText("Try again")
            (findViewById(R.id.textLargeMsg) as TextView).setText("FAIL")
            (findViewById(R.id.textSmallMsg) as TextView).setText("You have to pass all words")
            (findViewById(R.id.textLargeMsg) as TextView).setTextColor(Color.rgb(215, 20, 27))
            player = MediaPlayer.create(this, R.raw.fail)
            preparePlayer(player)
        }

        // The cup or face image bounces in whether the course was passed or failed.
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById(R.id.imgCourseResult))
    }

    private fun openShuffledWordForm() {
        val intent = Intent(this, ShuffledWordForm::class.java)
        // Keeps the launched activity out of the back stack once the user leaves it; this activity
        // is not finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    private fun updateScore() {
        // Shows the stored total from ScoreStore, not a per-session count.
        scoreText.setText(ScoreStore.getScore(this).toString())
    }

    // ═══════════════════════════════════════════════════════════════════
    //  ANIMATIONS
    // ═══════════════════════════════════════════════════════════════════

    private fun animateQuestionButton() {
        try {
            // RepeatingAnimatorListener restarts this rubber-band effect after every end, so it
            // loops until cancelled.
            YoYo.with(Techniques.RubberBand)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(3000)
                .duration(600)
                .repeat(0)
                .withListener(RepeatingAnimatorListener())
                .playOn(questionButton)
        } catch (ignored: Exception) {
        }
    }

    private fun applyHalfAlpha() {
        val anim = AlphaAnimation(0.5f, 0.5f)
        anim.setDuration(0)
        anim.setFillAfter(true)
    }

    private fun resetOverlayAlpha() {
        val anim = AlphaAnimation(1.0f, 1.0f)
        anim.setDuration(0)
        anim.setFillAfter(true)
    }

    // ═══════════════════════════════════════════════════════════════════
    //  COURSE
    // ═══════════════════════════════════════════════════════════════════

    fun onNextWordClicked() {
        try {
            YoYo.with(exitLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(300)
                .repeat(0)
                .playOn(findViewById(R.id.correctText))

            // The correct text leaves over 300 ms, and then the coin leaves to the right.
            // showNextWord runs only when the coin's animation ends, so the next word appears
            // after both exits.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    YoYo.with(exitRight)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(300)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                // Makes the coin visible again at the start of its exit.
                                findViewById<View>(R.id.coinbonusContainer).setVisibility(View.VISIBLE)
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                showNextWord()
                            }

                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                        .playOn(findViewById(R.id.coinbonusContainer))
                }
            }, 300)

        } catch (ignored: Exception) {
        }
    }

    private fun populateCharLayouts() {
        // Row 1 gets grid positions 0 to 5 and row 2 gets positions 6 to 11, which
        // fillRandomLetters relies on.
        buildCharTiles(charsLayout1, 0)
        buildCharTiles(charsLayout2, 6)
    }

    private fun buildCharTiles(layout: LinearLayout, startIndex: Int) {
        layout.removeAllViews()
        // Builds six tiles, for positions startIndex through startIndex + 5.
        for (i in startIndex..startIndex + 6 - 1) {
            val tv = TextView(this)
            tv.setBackgroundResource(R.drawable.blankbuttoncolor)

            tv.setGravity(Gravity.CENTER)
            tv.setTextColor(Color.rgb(255, 255, 255))

            // The grid uses the field tileSize, which is sized for eight tiles across.
            val params = LinearLayout.LayoutParams(tileSize, tileSize)
            if (screenSize > 4.7f)
                params.leftMargin = 18
            else
                params.leftMargin = 9

            params.gravity = Gravity.CENTER
            tv.setLayoutParams(params)

            tv.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

            tv.setIncludeFontPadding(false)

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                tv,
                1,
                200,
                1,
                TypedValue.COMPLEX_UNIT_DIP
            )
            // Tags stay null until fillRandomLetters assigns them.
            tv.setTag(null)
            // Gives each grid position 0 to 11 its own id. placeLetter stores this id in the slot,
            // and answer_click looks it up to return the letter.
            tv.setId(99900 + i)

            tv.setPadding(2, 2, 2, 2)
            tv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    player = MediaPlayer.create(this@WordGameForm, R.raw.touch)
                    preparePlayer(player)

                    // Plays the touch sound, then moves this tile's letter into the first free
                    // slot.
                    placeLetter(view)
                }
            })

            layout.addView(tv)

            YoYo.with(Techniques.Wobble)
                .duration(500)
                .repeat(1)
                .playOn(tv)
        }
    }
}
