/*
 * Runs a spelling dictation drill for one topic. onCreate loads the topic's words and shuffles
 * them, moving already-solved words to the back. showNextWord plays the current word's audio and
 * builds a grid of letter buttons holding the word's letters plus random filler letters. Each
 * tapped letter is appended to the answer, disabled and pushed onto tappedButtons, so the clear
 * button can undo taps in reverse order. When the answer matches the word, ignoring case and outer
 * spaces, the success panel animates in, every letter locks, 5 points are added and the word is
 * saved as done; Next then advances currentIndex and rebuilds all per-word state.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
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
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.dpToPx
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.exitLeft
import app.vocab.pointProgress
import app.vocab.AssetData
import app.vocab.initCache
import app.vocab.moveMatchedToEnd
import app.vocab.playTadaOnce
import app.vocab.preparePlayer
import app.vocab.setPointProgress
import app.vocab.spToPx
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import org.apmem.tools.layouts.FlowLayout
import java.util.Collections
import java.util.Locale
import java.util.Random

/**
 * Acts as its own OnClickListener, so the back, next, listen and clear views all go through
 * onClick, while each letter button gets its own lambda in addLetterButton.
 */
class DictationForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Position in data of the word being asked; onClick wraps it to 0 after the last word, and
     * showNextWord also resets it and reshuffles if it is past the end.
     */
    private var currentIndex = 0
    /**
     * Reset to 5 by showNextWord and decremented only when playWordAudio is called with
     * isListening set to true.
     */
    private var listenCredits = 5  // listens left for the current word

    /**
     * Assigned in onCreate before the first showNextWord, and read with !! everywhere after that.
     */
    private var data: ArrayList<VocabWord>? = null
    /**
     * Holds either a Topic enum name or "-", which the title shows as "Everything"; its lowercased
     * form is also the key for the done-word cache.
     */
    private lateinit var topicStr: String


    private lateinit var textScoreReward: TextView
    private lateinit var txtScore: TextView
    private lateinit var relReward: RelativeLayout
    private lateinit var btnNext: Button
    private lateinit var btnListen: ImageButton
    private lateinit var btnClearAnswer: ImageButton
    private val blueColor = Color.rgb(24, 61, 184)
    private val greenColor = Color.rgb(40, 174, 51)
    private lateinit var textAnswer: TextView
    /**
     * Letter buttons in the order they were tapped, kept in step with the characters of textAnswer
     * so removeLastLetter can re-enable the button that matches the character it deletes.
     */
    private var tappedButtons: ArrayList<Button>? = null
    /**
     * Set while a clip is playing; replayAudio ignores requests while it is true, and the player's
     * completion listener clears it.
     */
    private var isPlaying = false
    private lateinit var buttonsContainer: FlowLayout
    private lateinit var relInfo: RelativeLayout

    /**
     * Screen diagonal in inches from getScreenDiagonal, used only to choose the letter button
     * size.
     */
    private var screenDiagonal = 0.0
    private lateinit var player: MediaPlayer
    /**
     * Source of the random filler letters added to short words; all entries are uppercase, like
     * the text on the letter buttons.
     */
    private val alphabet = arrayOf(
        "A", "B", "C", "D", "E", "F",
        "G", "H", "I", "J", "K", "L",
        "M", "N", "O", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X",
        "Y", "Z"
    )
    private var adView: com.google.android.gms.ads.AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_dictation)
        // Both !! require the launching intent to carry a "Topic" string extra; without it
        // onCreate throws.
        topicStr = intent.extras!!.getString("Topic")!!

        initCache(this)
        screenDiagonal = getScreenDiagonal()

        val formTitle: TextView = findViewById(R.id.form_title)
        formTitle.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        formTitle.text = if (!topicStr.equals("-", true)) {
            Topic.valueOf(topicStr).englishTitle
        } else {
            "Everything"
        }

        val backButton = findViewById<ImageButton>(R.id.backbutton)
        backButton.setOnClickListener(this)
        val relBack: RelativeLayout = findViewById(R.id.relBack)
        relBack.setOnClickListener(this)

        // The reward star is loaded at a fixed 60 by 60 pixels through Glide, with the loading
        // drawable used as placeholder and error image.
        loadImageView(findViewById(R.id.imgRewardIcon), R.drawable.favorite, 60, 60)
        relReward = findViewById(R.id.relReward)
        textScoreReward = findViewById(R.id.textReward)
        // "+5" matches the 5 points that appendLetter adds for a correct answer.
        textScoreReward.text = "+5"

        txtScore = findViewById(R.id.score)
        btnNext = findViewById(R.id.btnNext)
        btnListen = findViewById(R.id.imgListen)
        btnClearAnswer = findViewById(R.id.imgClearAnswer)
        textAnswer = findViewById(R.id.txtAnswer)
        buttonsContainer = findViewById(R.id.flowButtons)
        relInfo = findViewById(R.id.relInfo)
        val txtInfo: TextView = findViewById(R.id.txtInfo)
        txtInfo.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        // The success panel stays hidden until appendLetter finds a correct answer.
        relInfo.visibility = View.INVISIBLE

        btnNext.setOnClickListener(this)
        btnListen.setOnClickListener(this)
        btnClearAnswer.setOnClickListener(this)
        // The clear button is hidden until at least one letter has been typed.
        btnClearAnswer.visibility = View.INVISIBLE

        data = AssetData.getTopicWords(this, topicStr)
        Collections.shuffle(data!!)
        // If getCache() returns null, the !! throws; that exception, like any failure in the
        // lookup, is swallowed and data keeps its plain shuffled order.
        try {
            val cache = getCache()!!
            // Words already saved under this topic and "15" go to the back of the shuffled list,
            // so new words come first. This is the same key saveDoneWord writes after a correct
            // answer.
            data =
                moveMatchedToEnd(cache.getDoneWords(topicStr.trim().lowercase(Locale.getDefault()), "15"), data!!)
        } catch (ex: Exception) {
        }
        currentIndex = 0
        // showNextWord needs data, the views and the listeners set above, so it must stay after
        // them.
        showNextWord()
        loadAd()
    }

    private fun addLetterButton(letter: String) {
        // Screens with a diagonal of up to 4.7 inches get a 26 dp base size and larger screens get
        // 50 dp.
        val letterWidthDp = if (screenDiagonal <= 4.7f) {
            26
        } else {
            50
        }
        val letterButton = Button(this)
        letterButton.text = letter.uppercase(Locale.getDefault())
        // Uniform auto-sizing from 1 to 200 in steps of 1 lets the single letter grow to fill its
        // square button.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(letterButton, 1, 200, 1, TypedValue.COMPLEX_UNIT_DIP)
        letterButton.setTextColor(Color.rgb(52, 53, 54))
        letterButton.setPadding(0, 0, 0, 0)
        letterButton.setBackgroundResource(R.drawable.button0)

        // Square side is the base in dp plus 30sp, both turned into pixels.
        val vocabDimension =
            (dpToPx(this, letterWidthDp) + spToPx(30.0f, this))

        val params = FlowLayout.LayoutParams(
            vocabDimension,
            vocabDimension
        )
        // The margins are raw pixels (10 left, 10 top), so they do not scale with screen density.
        params.setMargins(10, 10, 0, 0)
        letterButton.layoutParams = params
        letterButton.gravity = Gravity.CENTER
        letterButton.setOnClickListener { v ->
            appendLetter(v as Button)
        }
        buttonsContainer.addView(letterButton)

    }

    /**
     * Undoes the last tap: it drops the final character of the answer and re-enables the button at
     * the top of tappedButtons, which works because each appendLetter call adds one button and
     * that button's text.
     */
    private fun removeLastLetter() {
        try {
            // An empty answer has nothing to undo, so the method returns before touching
            // tappedButtons.
            if (textAnswer.text
                    .toString().length == 0
            ) return
            textAnswer.text =
                textAnswer.text
                    .toString()
                    .substring(0, textAnswer.text.toString().length - 1)
            val button = tappedButtons!![tappedButtons!!.size - 1]
            setButtonEnabled(button, true)
            tappedButtons!!.removeAt(tappedButtons!!.size - 1)
            if (textAnswer.text
                    .toString().length == 0
            ) {
                btnClearAnswer.visibility = View.INVISIBLE
            }
        } catch (ex: java.lang.Exception) {
            // If tappedButtons is null or empty, the exception lands here and every letter button
            // is re-enabled so none stays locked.
            setAllButtonsEnabled(true)
        }
    }

    private fun setAllButtonsEnabled(enabled: Boolean) {
        val childCount = buttonsContainer.childCount
        for (i in 0 until childCount) {
            // Only Button children are changed, so any other view in the FlowLayout is left as it
            // is.
            if (buttonsContainer.getChildAt(i) is Button) {
                setButtonEnabled(buttonsContainer.getChildAt(i) as Button, enabled)
            }
        }
    }

    private fun setButtonEnabled(b: Button, enabled: Boolean) {
        b.isEnabled = enabled
        // Swapping the background as well as isEnabled gives tapped letters a visible disabled
        // look.
        b.setBackgroundResource(
            if (enabled) R.drawable.button0 else R.drawable.button0_disabled
        )
    }

    /**
     * Width and height are converted to inches with the x and y dpi separately; for example, 1080
     * by 1920 pixels at 420 dpi gives 2.571 and 4.571 inches, a diagonal of about 5.24, which
     * selects the 50 dp letter size.
     */
    private fun getScreenDiagonal(): Double {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width: Double = displayMetrics.widthPixels.toDouble()
        val height: Double = displayMetrics.heightPixels.toDouble()
        val dpiWidth: Double = displayMetrics.xdpi.toDouble()
        val dpiHeight: Double = displayMetrics.ydpi.toDouble()
        val widthInches: Double = width / dpiWidth
        val heightInches: Double = height / dpiHeight
        // Diagonal in inches as sqrt of sum of squares of width and height
        return Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0))
    }

    /**
     * Builds an AdView in code and adds it to the container; the listener hides it if the request
     * fails and shows it once an ad loads.
     */
    private fun loadAd() {
        try {
            val adViewContainer: LinearLayout = findViewById(
                R.id.adViewContainerMain
            )

            // Create a new ad view
            adView = com.google.android.gms.ads.AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : com.google.android.gms.ads.AdListener() {
                override fun onAdFailedToLoad(adError: com.google.android.gms.ads.LoadAdError) {
                    // Code to be executed when an ad request fails.
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                    // Code to be executed when an ad finishes loading.
                }
            })
            adView!!.visibility = View.VISIBLE
            // Add the AdView to the view hierarchy.
            adViewContainer.addView(adView)

            // Create an ad request.
            val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()

            // Start loading the ad.
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Plays the clip for words without useSpeech; words with useSpeech play nothing here and clear
     * isPlaying at once, and any failure is silently ignored.
     */
    private fun playWordAudio(vocabWord: VocabWord, isListening: Boolean) {
        try {
            isPlaying = true
            if (isListening) {
                listenCredits--
            }

            if (!vocabWord.useSpeech) {
                val musicName = vocabWord.audioFile
                // For example, an audioFile of "Perro" opens the asset audio/perro.mp3.
                val afd = this.assets.openFd("audio/${musicName.lowercase(Locale.getDefault())}.mp3")
                val startOffset = afd.startOffset
                val length = afd.length
                val mediaPlayer = MediaPlayer()
                mediaPlayer.setDataSource(
                    afd.fileDescriptor,
                    startOffset,
                    length
                )
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close()
                // prepare() is synchronous, so the clip is loaded before start() is called on the
                // next line.
                mediaPlayer.prepare()
                mediaPlayer.start()
                // Each playback creates its own MediaPlayer, and this listener releases it and
                // clears isPlaying when the clip ends.
                mediaPlayer.setOnCompletionListener {
                    isPlaying = false
                    mediaPlayer.release()
                }
            } else {
                isPlaying = false
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Loads a drawable into an ImageButton through Glide; passing 0 for both sizes keeps the
     * natural size, otherwise the image is resized to the given pixels, and any exception is
     * ignored.
     */
    private fun loadImageButton(
        imbButton: ImageButton?,
        id: Int,
        scaleWidth: Int,
        scaleHeight: Int
    ) {
        try {
            if (scaleWidth == 0 && scaleHeight == 0) {
                Glide
                    .with(this)
                    .load(id)
                    .apply(
                        RequestOptions().placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                    )
                    .into(imbButton!!)
            } else {
                Glide
                    .with(this)
                    .load(id)
                    .apply(
                        RequestOptions().placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                            .override(scaleWidth, scaleHeight)
                    )
                    .into(imbButton!!)
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Same as loadImageButton but for an ImageView, with the same 0-by-0 rule and the same
     * placeholder and error drawable.
     */
    private fun loadImageView(
        imageView: ImageView?,
        id: Int,
        scaleWidth: Int,
        scaleHeight: Int
    ) {
        try {
            if (scaleWidth == 0 && scaleHeight == 0) {
                Glide
                    .with(this)
                    .load(id)
                    .apply(
                        RequestOptions().placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                    )
                    .into(imageView!!)
            } else {
                Glide
                    .with(this)
                    .load(id)
                    .apply(
                        RequestOptions().placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                            .override(scaleWidth, scaleHeight)
                    )
                    .into(imageView!!)
            }
        } catch (ex: Exception) {
        }
    }

    private fun showNextWord() {
        // With an empty list, currentIndex stays 0 and the check below fails, so no word and no
        // letter buttons are shown.
        if (currentIndex >= data!!.size) {
            currentIndex = 0
            Collections.shuffle(data!!)
        }
        if (currentIndex <= data!!.size - 1) {
            // Slides the success panel out and hides it when the exit animation ends, so it
            // disappears only after the animation.
            YoYo.with(exitLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(300)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        Handler().post {
                            relInfo.visibility = View.INVISIBLE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
                .playOn(relInfo)

            relReward.visibility = View.INVISIBLE
            textAnswer.text = ""
            listenCredits = 5
            loadImageButton(
                btnListen,
                R.drawable.pronounce,
                100,
                100
            )
            textAnswer.setTextColor(blueColor)
            loadImageButton(btnClearAnswer, R.drawable.places_ic_clear, 0, 0)
            btnClearAnswer.isEnabled = true
            btnClearAnswer.visibility = View.INVISIBLE
            btnNext.text = "Next Vocabulary"
            txtScore.text = ScoreStore.getScore(this).toString()
            isPlaying = false
            // The list is created on the first word and cleared on later ones, so the same list is
            // reused.
            if (tappedButtons == null) {
                tappedButtons = ArrayList()
            } else {
                tappedButtons!!.clear()
            }

            // Words of up to 17 characters after trimming use 34sp and longer ones use 22sp; for
            // example, "mariposa" (8 characters) gets 34sp.
            val textSize = if (data!![currentIndex].word
                    .trim()
                    .length <= 17
            ) 34f else 22f
            textAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            val vocabWord = data!![currentIndex]
            val wordChars = ArrayList<String>()
            val wordLength = vocabWord.word.length
            // Each character becomes its own one-character string, so a letter that appears twice
            // in the word gets two buttons.
            for (index in 0 until wordLength) {
                wordChars.add(vocabWord.word.get(index).toString())
            }

            wordChars.let {
                // pad with random letters
                if (it.size < 16) {
                    for (index in 0 until 16 - it.size) {
                        val randomIndex =
                            Random().nextInt(alphabet.size)
                        it.add(alphabet[randomIndex])
                    }
                }
            }

            wordChars.let {
                // Shuffling mixes the word's letters with the filler, and the old buttons are
                // removed before the new set is added.
                Collections.shuffle(it)

                buttonsContainer.removeAllViews()
                for (item in it) {
                    addLetterButton(item)
                }
            }
            // Plays the word automatically with isListening false, so this playback does not
            // change listenCredits.
            playWordAudio(data!![currentIndex], false)
        }
    }

    private fun replayAudio() {
        try {
            // Taps that come in while a clip is still playing are ignored, so clips never overlap.
            if (isPlaying) return
            playWordAudio(data!![currentIndex], false)
        } catch (e: Exception) {
        }
    }

    private fun appendLetter(button: Button) {
        try {
            // The answer is capped at 30 characters, and further taps do nothing.
            if (textAnswer.text.toString().length >= 30) return
            textAnswer.text = textAnswer.text.toString() + button.text.toString()
            tappedButtons!!.add(button)
            btnClearAnswer.visibility = View.VISIBLE
            this.setButtonEnabled(button, false)
            // Trim and ignoreCase let the uppercase button text match a lowercase word; for
            // example, typed "PERRO" matches "perro". Only a full match triggers anything, and a
            // wrong answer gets no feedback.
            if (textAnswer.text.toString().trim().equals(
                    data!![currentIndex].word.trim(),
                    ignoreCase = true
                )
            ) {
                relInfo.setBackgroundResource(R.drawable.success_pane)
                YoYo.with(Techniques.BounceInLeft)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(800)
                    .repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            // Posting to a Handler makes the panel visible once the bounce
                            // animation starts, so it is not shown early in its final position.
                            Handler().post {
                                try {
                                    relInfo.visibility = View.VISIBLE
                                } catch (ex: Exception) {
                                }
                            }
                        }

                        override fun onAnimationEnd(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    .playOn(relInfo)

                textAnswer.setTextColor(greenColor)
                loadImageButton(
                    btnClearAnswer,
                    R.drawable.tick,
                    60,
                    60
                )
                // Disabling the clear button and every letter locks the solved answer until Next
                // rebuilds the grid.
                btnClearAnswer.isEnabled = false
                setAllButtonsEnabled(false)
                btnNext.visibility = View.VISIBLE
                // The stored score and pointProgress both go up by 5 before
                // awardPointsFromProgress runs, and the score label is then refreshed from
                // storage.
                ScoreStore.addScore(this, 5)
                setPointProgress(pointProgress + 5)
                awardPointsFromProgress(this)
                txtScore.text = ScoreStore.getScore(this).toString()

                btnListen.isEnabled = true
                loadImageButton(
                    btnListen,
                    R.drawable.pronounce,
                    100,
                    100
                )

                relReward.visibility = View.VISIBLE
                // A new MediaPlayer is created for the success sound on each correct answer.
                player = MediaPlayer.create(applicationContext, R.raw.worddone)
                preparePlayer(
                    player
                )
                playTadaOnce(findViewById<View>(R.id.relReward))

                // The word is saved under the lowercased topic and "15", the same key that
                // onCreate reads to move solved words to the back.
                val cache = getCache()
                if (cache != null)
                    cache.saveDoneWord(
                        data!![currentIndex], topicStr.lowercase(Locale.getDefault()), "15"
                    )
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnNext -> {
                // Wraps to the start after the last word; for example, with 10 words, index 9 goes
                // to 0.
                currentIndex =
                    (if (currentIndex < data!!.size - 1) {
                        currentIndex + 1
                    } else {
                        0
                    })
                showNextWord()
            }
            R.id.backbutton,
            R.id.relBack -> {
                finish()
            }
            R.id.imgListen,
            R.id.imgListenCount -> replayAudio()
            R.id.imgClearAnswer -> removeLastLetter()
            else -> {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Destroying the ad view when the activity ends stops its loading; any exception here
            // is ignored.
            adView?.destroy()
        } catch (ex: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // Ad loading is paused and resumed along with the activity.
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }
}
