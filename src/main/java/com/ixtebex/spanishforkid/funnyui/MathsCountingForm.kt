/*
 * Runs a counting quiz for one of three levels read from the launching intent: each round shows a
 * number of pictures and a row of digit buttons, and the child taps digits to type how many
 * pictures there are. startRound picks the target count and a word, then fills the picture and
 * digit grids. Digit taps append to answerText, and submit passes that text to checkAnswer, which
 * calls showResult to animate a result overlay and award points. The replay button animates the
 * overlay out and calls startRound again. count, level and items are shared across these steps, so
 * startRound must set count and items before images are added.
 */
package com.ixtebex.spanishforkid.funnyui

import androidx.appcompat.app.AppCompatActivity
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
import app.vocab.parseEntryFile
import app.vocab.playBounceAnimation
import app.vocab.playTadaOnce
import app.vocab.preparePlayer
import app.vocab.randomBetween
import app.vocab.setPointProgress
import app.vocab.spToPx
import android.animation.Animator
import android.graphics.Color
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
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import org.apmem.tools.layouts.FlowLayout
import java.util.Collections
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Acts as the single click listener for the fixed-id controls; digit buttons are created without
 * ids and get their own lambdas instead.
 */
class MathsCountingForm : AppCompatActivity(), View.OnClickListener {

    private var adView: AdView? = null
    private var level = 0
    /**
     * Target number for the current round, replaced by startRound; addImageButton also reads it to
     * size pictures, so it must be set before images are added.
     */
    private var count = 20
    /**
     * Bounds handed to randomBetween when picking count; a level other than 1 to 3 keeps the 1 and
     * 10 defaults.
     */
    private var minCount = 1
    private var maxCount = 10
    /**
     * Physical screen diagonal in inches; the 4.7 thresholds in the button and image sizing
     * compare against it.
     */
    private var screenDiagonal = 0.0
    private lateinit var overlay: RelativeLayout
    private lateinit var starImage: ImageView
    private lateinit var infoText: TextView
    private lateinit var imageFlow: FlowLayout
    private lateinit var numberFlow: FlowLayout
    private lateinit var txtScore: TextView
    private lateinit var answerText: TextView
    private lateinit var clearButton: ImageButton
    /**
     * Word list loaded by pickRandomItem; index 0 is the word being counted, and at level 3 the
     * entries after it supply the distractor pictures.
     */
    private lateinit var items: MutableList<VocabWord>
    private lateinit var correctText: TextView
    private lateinit var bonusText: TextView
    /**
     * Reassigned with a new MediaPlayer for every sound played, so it only ever refers to the
     * latest one.
     */
    private lateinit var player: MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_maths_counting)

        // ---- READ LEVEL FROM INTENT ----
        val bundle = intent.extras!!
        level = bundle.getInt("level")

        // Set counting range based on level
        when (level) {
            1 -> { minCount = 1; maxCount = 10 }
            2 -> { minCount = 11; maxCount = 20 }
            3 -> { minCount = 1; maxCount = 19 }
        }

        initCache(this)

        val formTitle = findViewById<TextView>(R.id.form_title)
        infoText = findViewById(R.id.textInfo)

        val fontLoader = FontLoader.FontCache
        formTitle.typeface = fontLoader.getTypeface("fonts/Dosis-Bold.ttf", this)
        formTitle.text = "MATHS - COUNTING"

        // Computed before startRound because addNumberButton and addImageButton both read it when
        // sizing views.
        screenDiagonal = screenDiagonalInches()

        txtScore = findViewById(R.id.score)
        imageFlow = findViewById(R.id.flowImages)
        numberFlow = findViewById(R.id.flowNumbers)
        answerText = findViewById(R.id.txtAnswer)

        clearButton = findViewById(R.id.imgClearAnswer)
        clearButton.setOnClickListener(this)
        clearButton.visibility = View.INVISIBLE
        loadImageButton(this, clearButton, R.drawable.places_ic_clear, 0, 0)

        starImage = findViewById(R.id.star1)
        overlay = findViewById(R.id.relOverlay)
        correctText = findViewById(R.id.correctText)
        bonusText = findViewById(R.id.bonusText)

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<View>(R.id.btnSubmit).setOnClickListener(this)
        findViewById<View>(R.id.imgReplay).setOnClickListener(this)
        findViewById<View>(R.id.imgQuitGame).setOnClickListener(this)

        answerText.typeface = fontLoader.getTypeface("fonts/Dosis-Bold.ttf", this)
        txtScore.typeface = fontLoader.getTypeface("fonts/Dosis-Bold.ttf", this)

        styleViews()
        overlay.visibility = View.INVISIBLE
        updateScore()
        placeholder()
        // startRound touches most of the lateinit views, so it must run after all findViewById
        // assignments above.
        startRound()
        loadAd()
    }

    // ---------- NUMBER BUTTONS ----------
    private fun addNumberButton(number: String) {
        // Extra pixels added to the button edge: a 30sp text size converted to px plus 26 on
        // screens of 4.7 inches or less, otherwise plus 50.
        val extraSize = if (screenDiagonal <= 4.7f) 26 else 50

        val btn = Button(this).apply {
            text = number.uppercase(Locale.getDefault())
            typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@MathsCountingForm)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            setTextColor(Color.rgb(52, 53, 54))
            setPadding(0, 0, 0, 0)
            setBackgroundResource(R.drawable.button0)

            val size = spToPx(30f, this@MathsCountingForm) + extraSize
            layoutParams = FlowLayout.LayoutParams(size, size).apply {
                setMargins(10, 10, 10, 10)
            }
            gravity = Gravity.CENTER
            // These buttons have no id, so they cannot go through onClick's id switch.
            setOnClickListener { onNumberSelected(this) }
        }

        numberFlow.addView(btn)
    }

    /**
     * Appends the tapped digit with no length limit, so tapping 1 then 5 gives "15". Any tap
     * reveals the clear button and enables submit, which startRound and the clear action disable
     * again.
     */
    private fun onNumberSelected(btn: Button) {
        player = MediaPlayer.create(this, R.raw.touch)
        preparePlayer(player)

        answerText.text = "${answerText.text}${btn.text}"

        clearButton.visibility = View.VISIBLE
        findViewById<View>(R.id.btnSubmit).isEnabled = true
    }

    // ---------- UI STYLING ----------
    private fun styleViews() {
        val fontLoader = FontLoader.FontCache

        findViewById<TextView>(R.id.correctText).typeface =
            fontLoader.getTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<TextView>(R.id.bonusText).typeface =
            fontLoader.getTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<Button>(R.id.imgReplay).typeface =
            fontLoader.getTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<TextView>(R.id.imgQuitGame).typeface =
            fontLoader.getTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<View>(R.id.wrongicon).visibility = View.VISIBLE

        loadImageView(this, findViewById(R.id.rewardIcon), R.drawable.favorite, 70, 70)
        loadButtonImage(this, findViewById(R.id.imgReplay), R.drawable.bluebuttonbgr, 150, 75)
        loadButtonImage(this, findViewById(R.id.imgQuitGame), R.drawable.quitgame, 150, 75)

        Glide.with(this)
            .load(Uri.parse("file:///android_asset/images/star1.png"))
            .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(150, 150))
            .into(starImage)

        playBounceAnimation(findViewById(R.id.imgReplay))
        playTadaOnce(findViewById(R.id.relReward))
    }

    private fun rotateStar() {
        if (starImage.visibility == View.VISIBLE) {
            starImage.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.rotate)
            )
        }
    }

    // ---------- GAME FLOW ----------
    private fun startRound() {
        // Resets the answer and controls, hides the result overlay and shows the card again, so
        // the same method serves both the first round and each replay.
        updateScore()
        answerText.text = ""
        infoText.text = "Count and write the number"
        clearButton.visibility = View.INVISIBLE
        overlay.visibility = View.INVISIBLE
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        findViewById<View>(R.id.btnSubmit).isEnabled = false

        // Generate number based on level
        count = randomBetween(minCount, maxCount)

        var category = Topic.Animals.name
        // For levels 1 & 2, use category words
        if (level == 1 || level == 2) {
            // Levels 1 and 2 pick one of six topics; level 3 keeps Animals, but pickRandomItem
            // ignores the category at that level and reads the counting file instead.
            val r = randomBetween(0, 5)
            category = when (r) {
                0 -> Topic.Animals.name
                1 -> Topic.Christmas.name
                2 -> Topic.Shapes.name
                3 -> Topic.Fruits.name
                4 -> Topic.Food.name
                5 -> Topic.Insects.name
                else -> Topic.Animals.name
            }
        }
        val vocab = pickRandomItem(category)

        imageFlow.removeAllViews()

        // Levels 1 and 2 show only the counted word, repeated count times. Level 3 always shows 20
        // pictures: count copies of the word plus 20 - count others taken from items[1] onward,
        // then shuffled. For count 7 that is 7 copies and 13 distractors, items[1] to items[13],
        // so the list needs at least 21 - count entries.
        if (level == 1 || level == 2) {
            repeat(count) { addImageButton(vocab.imageName) }
        } else if (level == 3) {
            infoText.text = "Count the ${vocab.word} and write the number"
            val pool = mutableListOf<VocabWord>()
            repeat(count) { pool.add(vocab.copy()) }
            repeat(20 - count) { pool.add(items[it + 1]) }
            Collections.shuffle(pool)
            pool.forEach { addImageButton(it.imageName) }
        }

        numberFlow.removeAllViews()
        // The digit pad is rebuilt every round as ten buttons, 0 to 9.
        for (i in 0..9) addNumberButton(i.toString())
    }

    // ---------- IMAGES ----------
    private fun addImageButton(imageName: String) {
        // Picture edge in dp: for levels 1 and 2 it shrinks when count reaches 10 or more, so a
        // 4.7-inch or smaller screen with count 12 uses 40dp instead of 55dp. Level 3 always uses
        // 56dp.
        val dp = when (level) {
            1, 2 -> if (screenDiagonal <= 4.7f) {
                if (count < 10) 55f else 40f
            } else {
                if (count < 10) 62f else 56f
            }
            3 -> 56f
            else -> 0f
        }

        val imgButton = ImageButton(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // The image load is given a fixed 90 by 90 size, separate from the dp edge set in the
            // layout params below.
            loadVocabImage(this@MathsCountingForm, this, imageName, 90, 90)

            layoutParams = FlowLayout.LayoutParams(
                dpToPx(dp, this@MathsCountingForm),
                dpToPx(dp, this@MathsCountingForm)
            ).apply { setMargins(10, 10, 0, 0) }
        }

        imageFlow.addView(imgButton)
    }

    // ---------- RESULT ----------
    private fun showResult(isCorrect: Boolean) {
        // Everything runs inside a try, so an exception at any step ends the method with no
        // further effect on the screen.
        try {
            if (isCorrect) {
                rotateStar()
                player = MediaPlayer.create(this, R.raw.worddone)
                preparePlayer(player)

                loadImageView(this, findViewById(R.id.wrongicon), R.drawable.smileface, 120, 120)
                correctText.setTextColor(Color.GREEN)
                correctText.text = "CORRECT"

                // Hidden, then set to "+2" and shown again. The wrong-answer branch only sets "+0"
                // and leaves the visibility unchanged.
                bonusText.visibility = View.INVISIBLE
                bonusText.text = "+2"
                bonusText.visibility = View.VISIBLE

                // A correct answer adds 2 points and advances the point progress by 2 before
                // progress awards are checked. The score is refreshed afterwards so it includes
                // both.
                ScoreStore.addScore(this, 2)
                setPointProgress(pointProgress + 2)
                awardPointsFromProgress(this)
                updateScore()
            } else {
                player = MediaPlayer.create(this, R.raw.fail)
                preparePlayer(player)

                loadImageView(this, findViewById(R.id.wrongicon), R.drawable.wrongface2, 120, 120)
                correctText.setTextColor(Color.RED)
                correctText.text = "LOSS"
                bonusText.text = "+0"
            }

            // Hiding the card leaves the overlay as the visible content while it fades in.
            findViewById<View>(R.id.cardView).visibility = View.INVISIBLE

            // Fades the overlay in over 500 ms. Its visibility is switched on when the animation
            // starts, through a posted Handler call, so it is not visible before the fade begins.
            YoYo.with(Techniques.FadeIn)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0.toLong()).duration(500.toLong()).repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        Handler().post { overlay.visibility = View.VISIBLE }
                    }
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(overlay)

            try {
                val relReward = findViewById<View>(R.id.relReward)
                // The reward panel stays hidden while correctText slides in over 700 ms. After 500
                // ms it slides in from the right and is made visible when that animation starts.
                relReward.visibility = View.INVISIBLE

                YoYo.with(enterLeft)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0.toLong()).duration(700.toLong()).repeat(0)
                    .playOn(correctText)

                Handler().postDelayed({
                    YoYo.with(enterRight)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0.toLong()).duration(500.toLong()).repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                Handler().post {
                                    findViewById<View>(R.id.relReward).visibility = View.VISIBLE
                                }
                            }
                            override fun onAnimationEnd(animation: Animator) {}
                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                        .playOn(findViewById(R.id.relReward))
                }, 500)
            } catch (_: Exception) {}

            // Raised above its siblings after the overlay and reward views have been shown.
            findViewById<View>(R.id.relWord).bringToFront()

        } catch (_: Exception) {}
    }

    private fun updateScore() {
        txtScore.text = ScoreStore.getScore(this).toString()
    }

    private fun checkAnswer() {
        // Compares the typed digits with count as strings, ignoring case. A leading zero fails:
        // for count 7, "07" is wrong and only "7" passes. An empty answer cannot be submitted
        // because submit stays disabled until a digit is tapped.
        if (answerText.text.toString().equals(count.toString(), true))
            showResult(true)
        else showResult(false)
    }

    // ---------- NAVIGATION ----------
    override fun onClick(v: View) {
        when (v.id) {

            // The back arrow, its surrounding layout and the quit button all close the activity.
            R.id.backbutton, R.id.relBack, R.id.imgQuitGame -> finish()

            R.id.btnSubmit -> checkAnswer()

            // Clears the typed answer and returns the controls to their start-of-round state.
            R.id.imgClearAnswer -> {
                answerText.text = ""
                clearButton.visibility = View.INVISIBLE
                findViewById<View>(R.id.btnSubmit).isEnabled = false
            }

            // Slides correctText out over 300 ms. After 300 ms the reward panel slides out over
            // another 300 ms, and when that ends startRound is posted, which hides the overlay and
            // builds the next round.
            R.id.imgReplay -> {
                try {
                    YoYo.with(exitLeft)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0.toLong()).duration(300.toLong()).repeat(0)
                        .playOn(correctText)
                    Handler().postDelayed({
                        YoYo.with(exitRight)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0.toLong()).duration(300.toLong()).repeat(0)
                            .withListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {
                                    Handler().post {
                                        findViewById<View>(R.id.relReward).visibility = View.VISIBLE
                                    }
                                }
                                override fun onAnimationEnd(animation: Animator) {
                                    Handler().post { startRound() }
                                }
                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                            .playOn(findViewById(R.id.relReward))
                    }, 300)
                } catch (_: Exception) {}
            }
        }
    }

    // ---------- HELPERS ----------
    private fun pickRandomItem(category: String): VocabWord {
        when (level) {
            1, 2 -> {
                items = getTopicWords(this, category)
            }
            3 -> {
                items = parseEntryFile(this, "animals_for_counting.txt", Topic.Animals.name)
            }
        }

        Collections.shuffle(items)
        return items[0]
    }

    /**
     * Divides pixel width and height by the per-axis dpi to get inches, then applies Pythagoras.
     * For example, 1080 by 1920 pixels at 420 dpi gives about 2.57 and 4.57 inches, a diagonal of
     * about 5.25, which is above the 4.7 threshold.
     */
    private fun screenDiagonalInches(): Double {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        return sqrt(
            (dm.widthPixels.toDouble() / dm.xdpi.toDouble()).pow(2.0) +
                    (dm.heightPixels.toDouble() / dm.ydpi.toDouble()).pow(2.0)
        )
    }

    private fun placeholder() {
    }

    /**
     * Builds the banner in code, adds it to the container and sets its size before loadAd is
     * called. The listener hides the banner on failure and shows it on load.
     */
    private fun loadAd() {
        try {
            val layout = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)

            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")

            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })

            adView!!.visibility = View.VISIBLE
            layout.addView(adView)

            val ad = AdRequest.Builder().build()
            adView!!.setAdSize(getAdSize(this))

            adView!!.loadAd(ad)

        } catch (_: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (_: Exception) {
            adView?.visibility = View.GONE
        }
    }
}
