/*
 * Runs a one-screen arithmetic quiz. A child either adds two numbers from 1 to 10 or subtracts a
 * pair read from an asset file, types the result on a rebuilt digit pad and submits it. onCreate
 * binds the views, computes the screen diagonal used for sizing, shows the score and starts the
 * first round. startNewRound fills the shared operation, operand and expected-answer fields that
 * checkAnswer compares against, and showResult awards points and animates a result overlay that
 * the replay button animates away before posting the next round. At level 1 each operand is also
 * drawn as that many copies of a random topic picture.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.BaseActivity
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.dpToPx
import app.vocab.getAdSize
import app.vocab.enterLeft
import app.vocab.enterRight
import app.vocab.exitLeft
import app.vocab.exitRight
import app.vocab.pointProgress
import app.vocab.getTopicWords
import app.vocab.initCache
import app.vocab.loadButtonImage
import app.vocab.loadImageButton
import app.vocab.loadImageView
import app.vocab.loadVocabImage
import app.vocab.playBounceAnimation
import app.vocab.playTadaOnce
import app.vocab.preparePlayer
import app.vocab.randomBetween
import app.vocab.setPointProgress
import app.vocab.spToPx
import org.apmem.tools.layouts.FlowLayout
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

/**
 * Acts as the single click listener for the fixed buttons; digit keys get their own listeners
 * because they are created anew each round.
 */
class MathsCalculatingForm : BaseActivity(), View.OnClickListener {
    /**
     * Read from the launching intent; only the value 1 turns on operand pictures and their sizing.
     */
    private var level = 0

    private lateinit var scoreText: TextView
    private lateinit var operatorText: TextView
    private lateinit var questionText: TextView
    private lateinit var answerText: TextView
    private lateinit var bonusText: TextView
    private lateinit var overlayLayout: RelativeLayout
    private lateinit var correctText: TextView

    /**
     * 0 means addition and 1 subtraction; operatorText shows "+" only for 0.
     */
    private var operation = 0
    private var firstOperand = 0
    private var secondOperand = 0
    /**
     * The starting 20 is replaced by startNewRound inside onCreate before any answer can be
     * submitted.
     */
    private var expectedAnswer = 20

    /**
     * Holds whichever MediaPlayer was created last; each tap or result creates a fresh one and
     * reassigns this field.
     */
    private lateinit var player: MediaPlayer

    private lateinit var flowNumbers: FlowLayout
    private lateinit var flowImages1: FlowLayout
    private lateinit var flowImages2: FlowLayout
    private lateinit var star1: ImageView
    private lateinit var clearButton: ImageButton

    private var adView: AdView? = null

    /**
     * Last word list loaded for a topic, left in shuffled order by pickRandomWord.
     */
    private var wordList : ArrayList<VocabWord>? = null

    /**
     * Physical screen diagonal in inches; digit and picture sizes branch on whether it is at most
     * 4.7.
     */
    private var screenDiagonal = 0.0

    /**
     * Binds views and listeners, then in order sets fonts, hides the overlay, shows the score and
     * starts the first round before requesting an ad.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_maths_calculating)

        val extras = intent.extras
        // The intent must carry extras or the !! throws; a missing "level" key reads as 0, which
        // gives rounds without pictures.
        level = extras!!.getInt("level")

        initCache(this)

        val formTitle = findViewById<TextView>(R.id.form_title)
        questionText = findViewById(R.id.textInfo)
        val fontPath = "fonts/Dosis-Bold.ttf"
        val tfWrite: Typeface? = FontLoader.FontCache.getTypeface(fontPath, this)
        formTitle.typeface = tfWrite
        formTitle.text = "MATHS - CALCULATING"

        // Computed before setupViews and startNewRound, since button and picture sizes are derived
        // from it.
        screenDiagonal = computeScreenDiagonal()
        scoreText = findViewById(R.id.score)
        operatorText = findViewById(R.id.textOperator)
        flowNumbers = findViewById(R.id.flowNumbers)
        flowImages1 = findViewById(R.id.flowImages1)
        flowImages2 = findViewById(R.id.flowImages2)

        answerText = findViewById(R.id.txtAnswer)
        clearButton = findViewById<ImageButton>(R.id.imgClearAnswer)
        clearButton.setOnClickListener(this)
        // The clear button stays hidden until the first digit is typed.
        clearButton.visibility = View.INVISIBLE
        loadImageButton(this, clearButton, R.drawable.places_ic_clear, 0, 0)

        star1 = findViewById(R.id.star1)
        overlayLayout = findViewById(R.id.relOverlay)
        correctText = findViewById(R.id.correctText)
        bonusText = findViewById(R.id.bonusText)

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        findViewById<View>(R.id.btnSubmit).setOnClickListener(this)
        findViewById<View>(R.id.imgReplay).setOnClickListener(this)
        findViewById<View>(R.id.imgQuitGame).setOnClickListener(this)

        answerText.typeface = tfWrite
        scoreText.typeface = tfWrite

        setupViews()

        // Hidden so the result overlay only appears once showResult fades it in.
        overlayLayout.visibility = View.INVISIBLE

        updateScore()
        setupExtras()
        // startNewRound also calls updateScore, so the label is refreshed twice during creation.
        startNewRound()

        loadAd()
    }

    /**
     * Builds a banner at runtime and adds it to the container; a missing ads class or any other
     * exception only hides whatever view was created, so the quiz itself keeps running.
     */
    private fun loadAd() {
        // Serve an ad
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            // create ad
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    adView!!.visibility = View.GONE
                }
            }

            // add ad to container
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)

            // create and load ad request
            val adRequest: AdRequest = AdRequest.Builder().build()
            // The size comes from getAdSize and is set on the view before the request is issued.
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun setupExtras() {
    }

    /**
     * Plays a short touch sound, appends the pressed digit to the typed answer and enables
     * clearing and submitting. Digits accumulate left to right with no length limit, so tapping 1
     * then 2 gives "12".
     */
    private fun onDigitClicked(button: Button) {
        val mp: MediaPlayer = MediaPlayer.create(this, R.raw.touch)
        this.player = mp
        preparePlayer(this.player)

        answerText.text = "${answerText.text}${button.text}"

        clearButton.setVisibility(View.VISIBLE)

        findViewById<View>(R.id.btnSubmit).isEnabled = true
    }

    /**
     * Chooses one of six topics and returns its enum name, which getTopicWords takes as the
     * category key; any value outside 0 to 5 falls back to Animals.
     */
    private fun pickCategory() : String {
        val rand = randomBetween(0, 5)
        val category = when (rand) {
            0 -> Topic.Animals
            1 -> Topic.Christmas
            2 -> Topic.Shapes
            3 -> Topic.Fruits
            4 -> Topic.Food
            5 -> Topic.Insects
            else -> {
                Topic.Animals
            }
        }

        return category.name;
    }

    /**
     * Loads the whole word list for the topic on every call, shuffles it in place and returns its
     * first entry; a null list throws at the !! and an empty one throws on index 0.
     */
    private fun pickRandomWord(category: String) : VocabWord {
        wordList = getTopicWords(this, category)!!
        wordList!!.shuffle()
        return wordList!![0]
    }

    /**
     * A plain pair of numbers holding the minuend and subtrahend of one subtraction item.
     */
    class Operands(val first: Int, val second: Int) {}

    /**
     * Parses the subtraction asset into pairs each time it is called; empty lines and lines
     * starting with "//" are skipped, and useLines closes the reader after reading.
     */
    private fun loadSubtractionPairs(): ArrayList<Operands> {
        val pairs = arrayListOf<Operands>()
        val source: String = "maths_subtracts.txt"
        val assetPath = "data/$source"

        var input: InputStream? = null
        input = assets.open(assetPath)
        val lines = BufferedReader(InputStreamReader(input, Charsets.UTF_8)).useLines { it.toList() }
        for (s in lines) {
            if (s.isEmpty()) continue
            if (s.trim().startsWith("//")) continue

            // format X - Y
            val sArray = s.trim().split("-")
            // A line such as "9 - 4" splits on the minus sign into "9 " and " 4", giving
            // Operands(9, 4); a line without a minus sign throws on the second index.
            val x = sArray[0].trim().toInt()
            val y = sArray[1].trim().toInt()
            pairs.add(Operands(x, y))
        }

        return pairs
    }

    /**
     * Adds one square digit key to the pad; its click passes the key itself to onDigitClicked,
     * which reads the digit from its text.
     */
    private fun addDigitButton(digit: String) {
        // Extra pixels added to the key size: 26 on screens up to 4.7 inches, 50 on larger ones.
        val screenFactor = if (screenDiagonal <= 4.7f) 26 else 50

        val btn = Button(this)
        btn.text = digit.uppercase(Locale.getDefault())

        val fontPath = "fonts/Dosis-Bold.ttf"
        btn.typeface = FontLoader.FontCache.getTypeface(fontPath, this)

        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30F)
        btn.setTextColor(Color.rgb(52, 53, 54))
        btn.setPadding(0, 0, 0, 0)

        btn.setBackgroundResource(R.drawable.button0)

        // Side length in pixels is the converted 30 sp text size plus the factor, so larger
        // screens get bigger keys around the same text size.
        val btnSize = spToPx(30f, this).toInt() + screenFactor
        val lp = FlowLayout.LayoutParams(btnSize, btnSize)
        // These margins are raw pixels, not converted from dp.
        lp.setMargins(10, 10, 10, 10)
        btn.layoutParams = lp

        btn.gravity = Gravity.CENTER

        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onDigitClicked(v as Button)
            }
        })

        flowNumbers.addView(btn)
    }

    /**
     * Adds one picture of the round's word to an operand row; startNewRound calls it once per unit
     * of each operand.
     */
    private fun addWordImage(imagePath: String, layout: FlowLayout) {
        // 40 dp on screens up to 4.7 inches and 56 dp otherwise; any level other than 1 gives a
        // zero size, and startNewRound only calls this at level 1.
        val width = if (level == 1) (if (screenDiagonal <= 4.7f) 40.0f else 56.0f) else 0.0f

        val btn = ImageButton(this)
        btn.setBackgroundColor(Color.TRANSPARENT)
        btn.setPadding(0, 0, 0, 0)
        btn.scaleType = ImageView.ScaleType.FIT_CENTER

        loadVocabImage(this, btn, imagePath, 90, 90)

        // in dp width
        val btnSize = dpToPx(width, this).toInt()
        val lp = FlowLayout.LayoutParams(btnSize, btnSize)
        lp.setMargins(10, 10, 0, 0)
        btn.layoutParams = lp

        layout.addView(btn)
    }

    /**
     * Divides each pixel dimension by the matching dpi to get inches and applies Pythagoras. For
     * example, 1080 x 1920 pixels at 440 dpi gives 2.45 and 4.36 inches, squares 6.02 and 19.04,
     * and a diagonal of about 5.0 inches, which selects the larger-screen sizes.
     */
    private fun computeScreenDiagonal() : Double {
        val displayMetrics = DisplayMetrics()
        val windowmanager = windowManager
        val display = windowmanager.defaultDisplay
        display.getMetrics(displayMetrics)

        val x: Double = Math.pow(
            displayMetrics.widthPixels.toDouble() / displayMetrics.xdpi,
            2.0
        )
        val y: Double = Math.pow(
            displayMetrics.heightPixels.toDouble() / displayMetrics.ydpi,
            2.0
        )
        return Math.sqrt(x + y)
    }

    /**
     * Sets fonts on the result texts, loads the result icons and the star image from the app
     * assets through Glide, and starts the animations on the replay button and the reward panel.
     */
    private fun setupViews() {
        val fontPath = "fonts/Dosis-Bold.ttf"
        val tfBlack: Typeface? = FontLoader.FontCache.getTypeface(fontPath, this)
        correctText.typeface = tfBlack
        bonusText.typeface = tfBlack

        findViewById<Button>(R.id.imgReplay).typeface = tfBlack
        findViewById<TextView>(R.id.imgQuitGame).typeface = tfBlack
        findViewById<View>(R.id.wrongicon).visibility = View.VISIBLE

        loadImageView(this, findViewById<ImageView>(R.id.rewardIcon), R.drawable.favorite, 70, 70)
        loadButtonImage(this, findViewById<Button>(R.id.imgReplay), R.drawable.bluebuttonbgr, 150, 75)
        loadButtonImage(this, findViewById<Button>(R.id.imgQuitGame), R.drawable.quitgame, 150, 75)

        Glide.with(this)
            .load(Uri.parse("file:///android_asset/images/star1.png"))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .override(150, 150))
            .into(star1)

        playBounceAnimation(findViewById(R.id.imgReplay))
        playTadaOnce(findViewById(R.id.relReward))
    }

    /**
     * Rotates the star only while it is visible, so a hidden star gets no animation.
     */
    private fun spinStar() {
        if (this.star1.visibility == View.VISIBLE) {
            this.star1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate))
        }
    }

    /**
     * Resets the input and overlay, draws a new problem, and rebuilds the operand pictures and the
     * digit pad. It needs the views bound and screenDiagonal set first.
     */
    private fun startNewRound() {
        updateScore()
        answerText.text = ""
        questionText.text = "Calculate and write the number"
        clearButton.visibility = View.INVISIBLE
        overlayLayout.visibility = View.INVISIBLE
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        // Submit stays disabled until a digit is typed, so an empty answer cannot be checked.
        findViewById<View>(R.id.btnSubmit).isEnabled = false

        operation = randomBetween(0, 1)
        // For addition both operands come from randomBetween(1, 10); for example 7 and 5 give an
        // expected answer of 12.
        if (operation == 0) { // plus
            firstOperand = randomBetween(1, 10)
            secondOperand = randomBetween(1, 10)
            expectedAnswer = firstOperand + secondOperand
        } else if (operation == 1) { // subtraction
            // The asset is re-read and shuffled every subtraction round and the first pair is
            // used; for the pair 9 and 4 the expected answer is 5.
            val pairs = loadSubtractionPairs()
            pairs.shuffle()
            firstOperand = pairs[0].first
            secondOperand = pairs[0].second
            expectedAnswer = firstOperand - secondOperand
        }

        // One word is chosen per round and its image is repeated for both operands, so both rows
        // show the same picture.
        var category = pickCategory()
        var word = pickRandomWord(category)

        operatorText.text = if (operation == 0) "+" else "-"

        // Both rows are cleared first so pictures from the previous round do not pile up.
        flowImages1.removeAllViews()
        flowImages2.removeAllViews()
        // pictures for the operands are shown on level 1 only
        if (level == 1) {
            // At level 1 a problem of 3 + 4 puts three pictures in the first row and four in the
            // second, letting the child count them.
            for (i in 0 until firstOperand) {
                addWordImage(word.imageName, flowImages1)
            }

            for (i in 0 until secondOperand) {
                addWordImage(word.imageName, flowImages2)
            }
        }

        // The pad is rebuilt with keys 0 to 9 each round, in that order.
        flowNumbers.removeAllViews()
        for (i in 0..9) {
            addDigitButton(i.toString())
        }
    }

    /**
     * A correct answer plays a success sound, shows a smiling icon and awards 3 points; a wrong
     * one plays a fail sound and awards nothing. Both paths then hide the problem card, fade the
     * overlay in over 500 ms, slide the result text in over 700 ms and, 500 ms later, slide in the
     * reward panel. Any exception is swallowed, so a failure stops the sequence wherever it was.
     */
    private fun showResult(correct: Boolean) {
        try {
            if (correct) {
                spinStar()
                val mp: MediaPlayer = MediaPlayer.create(this, R.raw.worddone)
                this.player = mp
                preparePlayer(this.player)
                loadImageView(this, findViewById<ImageView>(R.id.wrongicon), R.drawable.smileface, 120, 120)
                correctText.setTextColor(Color.GREEN)
                correctText.text = "CORRECT"
                bonusText.visibility = View.INVISIBLE
                bonusText.text = "+3"
                bonusText.visibility = View.VISIBLE
                // Order matters here: points and the point progress are updated first, and only then
                // is the score label refreshed, so the label shows the new total.
                ScoreStore.addScore(this, 3)
                // Each correct answer advances the point progress by 3, matching the +3 points.
                setPointProgress(pointProgress + 3)
                awardPointsFromProgress(this)
                updateScore()
            } else {
                val mp: MediaPlayer = MediaPlayer.create(this, R.raw.fail)
                this.player = mp
                preparePlayer(this.player)
                loadImageView(this, findViewById<ImageView>(R.id.wrongicon), R.drawable.wrongface2, 120, 120)
                correctText.setTextColor(Color.RED)
                correctText.text = "LOSS"
                // Only the text changes here; bonusText keeps whatever visibility it had before.
                bonusText.text = "+0"
            }

            findViewById<View>(R.id.cardView).visibility = View.INVISIBLE
            YoYo.with(Techniques.FadeIn)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(500)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // The overlay is made visible from a posted runnable at animation start,
                        // so it appears together with the fade.
                        Handler().post {
                            overlayLayout.visibility = View.VISIBLE //Finally make it visible.
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(overlayLayout)
            try {
                val relReward: View = findViewById<View>(R.id.relReward)
                // The reward panel is hidden first and shown again only when its entry animation
                // starts, so it does not appear in place before sliding in.
                relReward.visibility = View.INVISIBLE
                YoYo.with(enterLeft)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(700)
                    .repeat(0)
                    .playOn(correctText)
                // Delayed 500 ms so the reward panel enters after the result text has begun its
                // 700 ms slide.
                Handler().postDelayed({
                    YoYo.with(enterRight)
                        .pivot(
                            Float.MAX_VALUE,
                            Float.MAX_VALUE
                        )
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(500)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                Handler().post {
                                    val relReward: View =
                                        findViewById<View>(R.id.relReward)
                                    relReward.visibility = View.VISIBLE //Finally make it visible.
                                }
                            }

                            override fun onAnimationEnd(animation: Animator) {}
                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                        .playOn(findViewById<View>(R.id.relReward))
                }, 500)
            } catch (ex: Exception) {
            }
            val relWord =
                findViewById<View>(R.id.relWord)
            // Raised above its sibling views after the overlay animations have been started.
            relWord.bringToFront()
        } catch (ex: Exception) {
        }
    }

    /**
     * Reads the stored total, so it reflects points added through ScoreStore.addScore.
     */
    private fun updateScore() {
        scoreText.text = ScoreStore.getScore(this).toString()
    }

    /**
     * Compares the typed digits as text with the expected number, ignoring case; because the
     * comparison is textual, "07" does not match an answer of 7.
     */
    private fun checkAnswer() {
        var yourAnswer = answerText.text.toString()

        if (yourAnswer.equals(expectedAnswer.toString(), true)) {
            showResult(true)
        } else {
            showResult(false)
        }
    }

    /**
     * Back, the back area and quit all finish the activity; submit checks the answer, clear
     * empties it, and replay animates the result away and starts a new round.
     */
    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.backbutton -> finish()
            R.id.relBack -> finish()
            R.id.imgQuitGame -> finish()
            R.id.btnSubmit -> {
                checkAnswer()
            }
            // Clearing also disables submit again, matching the state at the start of a round.
            R.id.imgClearAnswer -> {
                answerText.text = ""
                clearButton.visibility = View.INVISIBLE
                findViewById<View>(R.id.btnSubmit).isEnabled = false
            }
            // The result text exits over 300 ms, then after a 300 ms delay the reward panel exits
            // over 300 ms; only when that ends is startNewRound posted, which hides the overlay
            // and draws the next problem. Exceptions here are swallowed, in which case no new
            // round starts.
            R.id.imgReplay -> try {
                YoYo.with(exitLeft)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(300)
                    .repeat(0)
                    .playOn(correctText)
                Handler().postDelayed({
                    YoYo.with(exitRight)
                        .pivot(
                            Float.MAX_VALUE,
                            Float.MAX_VALUE
                        )
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(300)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                Handler().post {
                                    val relReward: View =
                                        findViewById<View>(R.id.relReward)
                                    relReward.visibility = View.VISIBLE //Finally make it visible.
                                }
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                Handler().post { startNewRound() }
                            }

                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                        .playOn(findViewById<View>(R.id.relReward))
                }, 300)
            } catch (ex: Exception) {
            }
        }
    }
}
