/*
 * An activity for a spelling game. It shows a picture for a vocabulary word, plays the word's
 * audio and lays out shuffled letter buttons for the player to tap. onCreate reads the intent
 * extras to choose topic mode or course mode, builds and orders the word list, then calls
 * showNextWord to set up the screen. Each tap goes through appendLetter, which adds the letter to
 * textAnswer and the button to pressedButtons; when the answer matches the word, it awards 5
 * points, shows the reward pane and locks the letters. The Next button moves through the list: in
 * topic mode the index wraps to 0, and in course mode the last word opens ShuffledWordForm.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import app.vocab.*
import app.vocab.AssetData.getTopicWords

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import app.vocab.BaseActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic

import com.bumptech.glide.request.RequestOptions

import nl.dionsegijn.konfetti.KonfettiView

import org.apmem.tools.layouts.FlowLayout

import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.Random

import kotlin.math.pow
import kotlin.math.sqrt

class WordGameNewForm : BaseActivity(), View.OnClickListener {
    private var textAnswer: TextView? = null
    private var buttonsContainer: FlowLayout? = null
    private var relInfo: RelativeLayout? = null
    /**
     * Index into wordList of the word on screen. In course mode onCreate may resume it from
     * ScoreStore; otherwise it starts at 0.
     */
    private var currentIndex = 0
    /**
     * Buttons tapped for the current answer, in tap order, parallel to the characters of
     * textAnswer. showNextWord creates or clears it for each word.
     */
    private var pressedButtons: ArrayList<Button>? = null
    /**
     * True while a word's audio is playing, so replayAudio does not start a second copy. The
     * completion listener clears it, and so does the speech branch of playWordAudio and
     * showNextWord.
     */
    private var isPlaying = false
    private val textAnswerColor = Color.rgb(24, 61, 184)
    private val correctColor = Color.rgb(40, 174, 51)
    /**
     * Pool from which showNextWord draws random filler letters when a word has fewer than 16
     * characters.
     */
    private val letters = arrayOf(
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
        "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    )
    /**
     * Screen diagonal in inches from computeScreenInches. addLetterButton uses it to pick the base
     * button size.
     */
    private var screenInches = 0.0
    private var btnListen: ImageButton? = null
    private var btnClearAnswer: ImageButton? = null
    private var btnNext: Button? = null
    /**
     * Holds the effect sounds created in appendLetter. Word audio uses a separate local player in
     * playWordAudio.
     */
    private var player: MediaPlayer? = null
    /**
     * Set from the "called_from_course" extra. It selects course mode, with a fixed word list,
     * saved progress and a hand-off to ShuffledWordForm, over topic mode, with a shuffled list and
     * a wrapping index.
     */
    private var fromCourse = false
    private var courseId = 0
    private var courseTitle: String? = null

    // Ads
    private var adView: AdView? = null

    /**
     * Words for this session. In topic mode the list is shuffled and already answered words are
     * moved to the end; in course mode it comes from loadVocabCourse.
     */
    private var wordList: ArrayList<VocabWord>? = null
    private var topicStr: String? = null
    private var textScoreReward: TextView? = null
    private var txtScore: TextView? = null
    private var relReward: RelativeLayout? = null

    /**
     * Creates one square letter button and appends it to the flow layout. Width and height both
     * equal a base size plus spToPx(30f), where the base is 26 on screens of 4.7 inches or less
     * and 50 otherwise.
     */
    private fun addLetterButton(letter: String) {
        val btnSize: Int = if (screenInches <= 4.7f) 26 else 50
        val button = Button(this)
        button.text = letter.uppercase(Locale.getDefault())
        // Auto-sizing lets the letter scale to fill whatever square size was picked, rather than
        // using a fixed text size.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 1, 200, 1, 1)
        button.setTextColor(Color.rgb(52, 53, 54))
        button.setPadding(0, 0, 0, 0)
        button.setBackgroundResource(R.drawable.button0)
        val screenMargin = spToPx(30f, this@WordGameNewForm)
        val layoutParams = FlowLayout.LayoutParams(
            btnSize + screenMargin,
            btnSize + screenMargin
        )
        layoutParams.setMargins(10, 10, 0, 0)
        button.layoutParams = layoutParams
        button.gravity = Gravity.CENTER
        // Letter clicks go straight to appendLetter, not through onClick.
        button.setOnClickListener { appendLetter(it as Button) }
        buttonsContainer!!.addView(button)
    }

    /**
     * Undoes the last tap: it drops the last character of the answer and re-enables the button
     * that typed it. If anything throws, every letter button is re-enabled instead.
     */
    private fun removeLastLetter() {
        try {
            if (textAnswer!!.text.toString().length == 0) return
            textAnswer!!.text = textAnswer!!.text.toString()
                .substring(0, textAnswer!!.text.toString().length - 1)
            // Each click appends one button to pressedButtons and its text to textAnswer, so the
            // last entry is the button that produced the last character. Removing both together
            // keeps the two in step.
            val btnToEnable = pressedButtons!![pressedButtons!!.size - 1]
            setLetterEnabled(btnToEnable, true)
            pressedButtons!!.removeAt(pressedButtons!!.size - 1)
            // The clear button is only shown while there is something to remove.
            if (textAnswer!!.text.toString().length == 0) {
                btnClearAnswer!!.visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            setAllLettersEnabled(true)
        }
    }

    /**
     * Only Button children are touched, so any other view in the container is skipped.
     */
    private fun setAllLettersEnabled(enabled: Boolean) {
        for (i in 0 until buttonsContainer!!.childCount) {
            if (buttonsContainer!!.getChildAt(i) is Button) {
                setLetterEnabled((buttonsContainer!!.getChildAt(i) as Button), enabled)
            }
        }
    }

    /**
     * The background is swapped together with isEnabled, so a disabled letter also looks used.
     */
    private fun setLetterEnabled(btn: Button, enabled: Boolean) {
        btn.isEnabled = enabled
        btn.setBackgroundResource(if (enabled) R.drawable.button0 else R.drawable.button0_disabled)
    }

    /**
     * Computes the diagonal from pixel size and physical dpi. For example, 1080x1920 at 480 dpi on
     * both axes gives 2.25 by 4.0 inches, and sqrt(5.0625 + 16) ≈ 4.59, which is at most 4.7, so
     * the small buttons are used.
     */
    private fun computeScreenInches(): Double {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        val widthInches = width.toDouble() / displayMetrics.xdpi.toDouble()
        val heightInches = height.toDouble() / displayMetrics.ydpi.toDouble()
        return sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))
    }

    /**
     * Adds a banner AdView to the container. The banner becomes visible when an ad loads and is
     * removed from layout (GONE) if loading fails.
     */
    private fun loadAd() {
        try {
            val layout = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                /**
                 * Called when an ad request failed.
                 */
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }
            adView!!.visibility = View.VISIBLE
            layout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size is set before loadAd is called, as the request needs a size.
            adView!!.adSize = getAdSize(this)
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: java.lang.Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Hands the course on to ShuffledWordForm with the same course id and title. NO_HISTORY keeps
     * the new activity out of the back stack once it is left.
     */
    private fun openShuffledWordForm() {
        val intent = Intent(this, ShuffledWordForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * Plays "audio/<lowercased audioFile>.mp3" from the assets through a file descriptor. Words
     * flagged useSpeech play nothing here and only reset isPlaying. Any failure is swallowed
     * silently.
     */
    private fun playWordAudio(word: VocabWord, isQuestionAudio: Boolean) {
        try {
            isPlaying = true
            if (!word.useSpeech) {
                val audioName: String =
                    word.audioFile
                val afd =
                    assets.openFd("audio/" + audioName.lowercase(Locale.getDefault()) + ".mp3")
                val startOffset = afd.startOffset
                val length = afd.length

                val player = MediaPlayer()
                player.setDataSource(afd.fileDescriptor, startOffset, length)
                // The descriptor is closed once setDataSource returns, before prepare and start.
                afd.close()
                player.prepare()
                player.start()
                // On completion the player frees itself and clears isPlaying, which allows
                // replayAudio again.
                player.setOnCompletionListener { player ->
                    isPlaying = false
                    player.release()
                }
            } else {
                isPlaying = false
            }
        } catch (exception: Exception) {
        }
    }

    /**
     * Loads the drawable resource imageUrl into the button through Glide, with the loading
     * drawable as placeholder and error image. When width and height are both 0 no size override
     * is applied; otherwise the image is resized to width×height.
     */
    private fun loadButtonImage(imageButton: ImageButton?, imageUrl: Int, width: Int, height: Int) {
        try {
            val requestBuilder: RequestBuilder<*>
            if (width == 0 && height == 0) {
                requestBuilder =
                    Glide.with(this)
                        .load(imageUrl).apply(
                            RequestOptions().placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                        )
            } else {
                requestBuilder =
                    Glide.with(this).load(imageUrl)
                        .apply(
                            RequestOptions().placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                                .override(width, height)
                        )
            }

            requestBuilder.into(imageButton!!)
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Same loading rules as loadButtonImage, but for an ImageView target.
     */
    private fun loadViewImage(imageView: ImageView?, imageUrl: Int, width: Int, height: Int) {
        try {
            val requestBuilder: RequestBuilder<*>
            if (width == 0 && height == 0) {
                requestBuilder =
                    Glide.with(this)
                        .load(imageUrl).apply(
                            RequestOptions().placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                        )
            } else {
                requestBuilder =
                    Glide.with(this).load(imageUrl)
                        .apply(
                            RequestOptions().placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                                .override(width, height)
                        )
            }

            requestBuilder.into(imageView!!)
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Resets the screen for wordList[currentIndex]. It slides the success pane out, hides the
     * reward, clears the answer and pressed buttons, loads the picture and rebuilds the letter
     * buttons, then plays the word. In course mode an index past the end leaves the screen
     * unchanged.
     */
    private fun showNextWord() {
        // Only topic mode wraps and reshuffles here. Course mode relies on onClick to stop at the
        // last word.
        if (!fromCourse) {
            if (currentIndex >= wordList!!.size) {
                currentIndex = 0
                Collections.shuffle(wordList!!)
            }
        }
        if (currentIndex <= wordList!!.size - 1) {
            YoYo.with(exitLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(300)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // The hide is posted to run after the exit animation finishes, so the pane
                        // disappears once it has moved off.
                        Handler().post {
                            relInfo!!.visibility = View.INVISIBLE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(relInfo)
            relReward!!.visibility = View.INVISIBLE
            textAnswer!!.text = ""
            loadVocabImage(this, btnListen!!, (wordList!![currentIndex].imageName), 200, 200)
            textAnswer!!.setTextColor(textAnswerColor)
            // The clear button gets its clear icon back, because a correct answer swapped it for a
            // tick and disabled it.
            loadButtonImage(btnClearAnswer!!, R.drawable.places_ic_clear, 0, 0)
            btnClearAnswer!!.isEnabled = true
            btnClearAnswer!!.visibility = View.INVISIBLE
            btnNext!!.text = "Next Vocabulary"
            btnNext!!.visibility = View.INVISIBLE
            txtScore!!.text = ScoreStore.getScore(this).toString()
            isPlaying = false
            if (pressedButtons == null) {
                pressedButtons = ArrayList()
            } else {
                pressedButtons!!.clear()
            }
            val sentence = wordList!![currentIndex].word
            val minLetterCount = 16
            // Answers of up to 17 trimmed characters use 32sp, and longer ones drop to 20sp to
            // fit.
            if (sentence.trim().length <= 17) {
                textAnswer!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            } else {
                textAnswer!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            }
            val currentWord = wordList!![currentIndex]
            val wordChars = ArrayList<String>()
            for (i in 0 until currentWord.word.length) {
                wordChars.add(currentWord.word[i].toString())
            }
            // Pad the word's letters with random ones so there are always enough buttons
            if (wordChars.size < minLetterCount) {
                val missingCount = minLetterCount - wordChars.size
                for (i in 0 until missingCount) {
                    val letterIndex = Random().nextInt(letters.size)
                    wordChars.add(letters[letterIndex])
                }
            }
            // Shuffling the real and filler letters together hides the word's order. Duplicate
            // letters are fine, because matching compares text, not which button was tapped.
            Collections.shuffle(wordChars)
            buttonsContainer!!.removeAllViews()
            for (i in 0 until wordChars.size) {
                addLetterButton(wordChars[i])
            }
            playWordAudio(wordList!![currentIndex], false)
        }
    }

    private fun replayAudio() {
        try {
            if (isPlaying) return
            playWordAudio(wordList!![currentIndex], false)
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Adds the tapped letter to the answer and disables its button. It then checks the trimmed
     * answer against the trimmed word, ignoring case, because button text is upper-cased. Answers
     * are capped at 35 characters, and taps beyond that are ignored.
     */
    private fun appendLetter(button: Button) {
        try {
            if (textAnswer!!.text.toString().length < 35) {
                textAnswer!!.text = textAnswer!!.text.toString() + button.text.toString()
                pressedButtons!!.add(button)
                btnClearAnswer!!.visibility = View.VISIBLE
                setLetterEnabled(button, false)
                val answer = textAnswer!!.text.toString().trim()
                var word = wordList!![currentIndex].word
                word = word.trim()
                if (answer.equals(word, ignoreCase = true)) {
                    relInfo!!.setBackgroundResource(R.drawable.success_pane)
                    YoYo.with(Techniques.BounceInLeft)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(800)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                Handler().post {
                                    try {
                                        relInfo!!.visibility = View.VISIBLE
                                    } catch (ex: java.lang.Exception) {
                                    }
                                }
                            }

                            override fun onAnimationEnd(animation: Animator) {}
                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                        .playOn(relInfo)
                    textAnswer!!.setTextColor(correctColor)
                    // On success the clear button becomes a disabled tick and all letters are
                    // locked. The answer can then only move on through Next.
                    loadButtonImage(btnClearAnswer!!, R.drawable.tick, 60, 60)
                    btnClearAnswer!!.isEnabled = false
                    setAllLettersEnabled(false)
                    btnNext!!.visibility = View.VISIBLE
                    // Each correct word adds 5 to the stored score and 5 to pointProgress.
                    // awardPointsFromProgress runs after the progress is raised.
                    ScoreStore.addScore(this, 5)
                    if (fromCourse) {
                        // If this course is past the last opened one, save the current word index
                        if (courseId > ScoreStore.getLevel2Course(this)) ScoreStore.setSavedIndex(
                            this,
                            currentIndex
                        )
                    }
                    setPointProgress(pointProgress + 5)

                    awardPointsFromProgress(this)
                    txtScore!!.text = ScoreStore.getScore(this).toString()
                    btnListen!!.isEnabled = true
                    relReward!!.visibility = View.VISIBLE
                    player = MediaPlayer.create(applicationContext, R.raw.worddone)
                    preparePlayer(player!!)
                    playTadaOnce(findViewById(R.id.relReward))
                    if (!fromCourse) {
                        run {
                            val cache = getCache()
                            // The topic is lower-cased and the category is "9", as in the
                            // getDoneWords call in onCreate. Both must produce the same key, or
                            // answered words will not be moved to the end next time.
                            cache?.saveDoneWord(
                                wordList!![currentIndex],
                                topicStr!!.lowercase(Locale.getDefault()),
                                "9"
                            )
                        }
                    }
                    // The last word of a course also triggers long confetti and a clapping sound.
                    if (fromCourse && currentIndex >= wordList!!.size - 1) {
                        run {
                            val view = findViewById<View>(R.id.viewKonfetti) as KonfettiView
                            rainConfettiLong(view)
                            player = MediaPlayer.create(this, R.raw.clapping)
                            preparePlayer(player!!)
                        }
                    }
                }
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Routes clicks from the question image, the back controls, the clear button and Next. Letter
     * buttons are handled separately.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgQuestion -> replayAudio()
            R.id.backbutton, R.id.relBack -> finish()
            R.id.imgClearAnswer -> removeLastLetter()
            // Topic mode advances and wraps to 0 after the last word. In course mode, the last
            // word stores step 3 and resets the saved index, but only for a course past
            // getLevel2Course. It then opens ShuffledWordForm and returns without showing another
            // word.
            R.id.btnNext -> {
                if (!fromCourse) {
                    currentIndex =
                        if (currentIndex < wordList!!.size - 1) currentIndex + 1 else 0
                } else {
                    if (currentIndex >= wordList!!.size - 1) {
                        if (courseId > ScoreStore.getLevel2Course(this)) ScoreStore.setLevel2Step(
                            this,
                            3
                        )
                        if (courseId > ScoreStore.getLevel2Course(this)) ScoreStore.setSavedIndex(this, 0)
                        openShuffledWordForm()
                        return
                    } else {
                        currentIndex++
                    }
                }
                showNextWord()
            }
        }
    }

    /**
     * Setup order matters. The mode extras are read first, initCache runs before getCache is used,
     * and the views are bound before showNextWord touches them. The ad loads last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_wordgame_new)
        topicStr = ""
        // The intent must carry extras. In topic mode it must also carry a "Topic" string, or the
        // !! throws.
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topicStr = intent.extras!!.getString("Topic")!!
        }
        initCache(this)

        screenInches = computeScreenInches()
        val txtFormTitle = findViewById<TextView>(R.id.form_title)
        txtFormTitle.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        val title: String? = if (!fromCourse) {
            // A topic of "-" gets a generic title. Any other value must match a Topic constant
            // name exactly, since valueOf throws otherwise.
            if (!topicStr!!.equals("-", ignoreCase = true)) Topic.valueOf(
                topicStr!!
            ).englishTitle
            else "Word and picture"
        } else {
            intent.extras!!.getString("course_title")
        }
        txtFormTitle.text = title
        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        val imgRewardIcon = findViewById<ImageView>(R.id.imgRewardIcon)
        loadViewImage(imgRewardIcon, R.drawable.favorite, 60, 60)
        relReward = findViewById(R.id.relReward)
        textScoreReward = findViewById(R.id.textReward)
        textScoreReward!!.text = "+5"
        txtScore = findViewById(R.id.score)
        btnNext = findViewById(R.id.btnNext)
        btnListen = findViewById(R.id.imgQuestion)
        btnClearAnswer = findViewById(R.id.imgClearAnswer)
        textAnswer = findViewById(R.id.txtAnswer)
        buttonsContainer = findViewById(R.id.flowButtons)
        relInfo = findViewById(R.id.relInfo)
        val txtInfo = findViewById<TextView>(R.id.txtInfo)
        txtInfo.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        relInfo!!.visibility = View.INVISIBLE
        btnNext!!.setOnClickListener(this)
        btnListen!!.setOnClickListener(this)
        btnClearAnswer!!.setOnClickListener(this)
        btnClearAnswer!!.visibility = View.INVISIBLE
        // If this course is past the last opened one, resume its saved word index
        currentIndex =
            if (fromCourse && courseId > ScoreStore.getLevel2Course(this)) ScoreStore.getSavedIndex(
                this
            ) else 0
        if (!fromCourse) {
            // Topic words are shuffled first, then the done-words key (trimmed, lower-cased topic,
            // category "9") moves answered words behind unanswered ones. A failure there keeps the
            // plain shuffled list.
            wordList = getTopicWords(this, topicStr!!)
            Collections.shuffle(wordList!!)
            try {
                //Move the already answered vocabs words to the end
                val keys: ArrayList<String> = getCache()!!.getDoneWords(
                    topicStr!!.trim().lowercase(Locale.getDefault()),
                    "9"
                )
                wordList = moveMatchedToEnd(keys, wordList!!)
            } catch (ignored: Exception) {
            }
        } else {
            wordList = loadVocabCourse(this, courseId)
        }
        // showNextWord needs wordList and currentIndex already set, so it runs after both
        // branches.
        showNextWord()
        loadAd()
    }


    /**
     * The banner is destroyed with the activity. Errors from destroy are ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (adView != null) adView!!.destroy()
        } catch (exception: Exception) {
        }
    }

    /**
     * The ad is paused and resumed in step with the activity lifecycle.
     */
    override fun onPause() {
        super.onPause()
        if (adView != null) adView!!.pause()
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) adView!!.resume()
    }
}
