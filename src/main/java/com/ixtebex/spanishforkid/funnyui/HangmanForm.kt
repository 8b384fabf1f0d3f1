/*
 * Runs one hangman round per vocabulary word of a topic taken from the launching intent, with
 * letter buttons, a hangman picture that advances on each wrong guess, a score, sounds and ads.
 * onCreate loads and shuffles the topic's words, moving words already recorded as done to the end,
 * and then calls loadNextWord. loadNextWord picks the next word, builds an all-underscore mask and
 * lays out a shuffled set of letter buttons. Each press goes through onLetterPressed, which fills
 * the mask, counts mistakes up to 10 and, when the word is solved, adds to the score, shows the
 * word's picture and records the word as done. The Next button leads back to loadNextWord, showing
 * an interstitial ad first when one has loaded, and data, currentIndex, answerMask and mistakes
 * are the state these steps share.
 */
package com.ixtebex.spanishforkid.funnyui

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import org.apmem.tools.layouts.FlowLayout
import app.vocab.FontLoader.FontCache
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.AssetData
import app.vocab.awardPointsFromProgress
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.pointProgress
import app.vocab.initCache
import app.vocab.loadVocabImageResized
import app.vocab.loopTadaAnimation
import app.vocab.moveMatchedToEnd
import app.vocab.playAudioFromAssets
import app.vocab.preparePlayer
import app.vocab.setPointProgress
import app.vocab.showWordDialog
import app.vocab.spToPx
import java.util.Collections
import java.util.Locale

class HangmanForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Word list for the topic, shuffled on load and again each time its end is reached, so
     * currentIndex refers to a position in the current order only.
     */
    private var data: ArrayList<VocabWord>? = null
    /**
     * Index of the word on screen; -1 means no word yet, and loadNextWord increments it before
     * reading the list.
     */
    private var currentIndex: Int = 0

    private lateinit var letterButtons: FlowLayout
    private lateinit var answerText: TextView
    private lateinit var nextButton: Button
    private lateinit var wordLayout: RelativeLayout
    private lateinit var manImage: ImageView
    private lateinit var doneImage: ImageView
    private lateinit var soundButton: ImageButton

    private lateinit var txtScore: TextView
    private lateinit var topicStr: String

    /**
     * Wrong guesses for the current word, reset to 0 for each word; reaching 10 fails the round
     * and blocks further presses.
     */
    private var mistakes: Int = 0
    /**
     * Same length as the trimmed word; '_' marks unguessed positions and guessed positions hold
     * the word's own character, so the word is solved when this equals it ignoring case.
     */
    private var answerMask: String = ""
    /**
     * Pool from which decoy letters are drawn in loadNextWord.
     */
    private val alphabet = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
        "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    /**
     * Diagonal in inches, set in onCreate before any letter button is built, because
     * addLetterButton reads it.
     */
    private var screenDiagonal: Double = 0.0

    /**
     * Replaced by a new player each time a sound is played.
     */
    private lateinit var player: MediaPlayer
    private var interstitialAd: InterstitialAd? = null
    private lateinit var bannerAd: AdView


    // ---------------- Lifecycle ----------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_hangman)

        // Topic
        val intent = getIntent()
        // Launching requires a "Topic" string extra; either !! throws when the extras or the
        // string are missing.
        val bundle = intent.getExtras()!!
        topicStr = bundle.getString("Topic")!!
        initCache(this)

        // Screen diagonal in inches, used to size the letter buttons
        screenDiagonal = computeScreenDiagonal()

        // Find views
        txtScore = findViewById(R.id.score)
        letterButtons = findViewById(R.id.flowButtons)
        answerText = findViewById(R.id.txtAnswer)
        nextButton = findViewById(R.id.btnNext)
        wordLayout = findViewById(R.id.relWord)
        manImage = findViewById(R.id.imgMan)
        doneImage = findViewById(R.id.imgDone)
        soundButton = findViewById(R.id.imgPlaySound)

        // Initial UI state
        doneImage.setVisibility(View.INVISIBLE)
        loadButtonImage(soundButton, R.drawable.pronounce, 80, 80)

        // Listeners
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        // Fonts and headers
        val formTitle = findViewById<TextView>(R.id.form_title)
        formTitle.setTypeface(FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        // "-" in any case means all topics; any other value has to match a Topic constant name
        // exactly, or valueOf throws.
        formTitle.setText(if (!topicStr.equals("-", true)) Topic.valueOf(topicStr).getEnglishTitle()
                          else "Everything")

        answerText.setTypeface(FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        nextButton.setTypeface(FontCache.getTypeface("fonts/Dosis-Regular.ttf", this))
        txtScore.setTypeface(FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        // Buttons
        nextButton.setOnClickListener(this)
        soundButton.setOnClickListener(this)

        // Score + first run
        updateScore()
        // Starting at -1 makes the increment in loadNextWord land on 0; the word list has to be
        // loaded before the first word is shown.
        currentIndex = -1
        loadWordList()
        loadNextWord()

        // Ads
        requestInterstitialAd()
        loadBannerAd()
    }


    // ---------------- UI helpers ----------------

    private fun addLetterButton(letter: String) {
        val button = Button(this)
        button.setText(letter.uppercase(Locale.getDefault()))
        button.setTypeface(FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
        button.setTextColor(Color.rgb(52, 53, 54))
        button.setPadding(0, 0, 0, 0)
        button.setBackgroundResource(R.drawable.button0)

        // Base of 26 on screens up to 4.7 inches diagonal and 50 above, plus spToPx's result for
        // 30 sp, giving a square button; a 5.25-inch phone takes the 50 branch.
        val side = (if (screenDiagonal <= 4.7f) 26 else 50) + spToPx(30f, this)
        val params = FlowLayout.LayoutParams(side, side)
        params.setMargins(10, 10, 0, 0)
        button.setLayoutParams(params)
        button.setGravity(Gravity.CENTER)
        button.setOnClickListener { onLetterPressed(it as Button) }

        letterButtons.addView(button)
    }

    private fun updateHangmanImage() {
        // Mistakes 0 and 1 share the first picture; any count outside 0..10 returns without
        // changing the image.
        val resourceId = when (mistakes) {
            0, 1 -> R.drawable.hangman_01
            2 -> R.drawable.hangman_02
            3 -> R.drawable.hangman_03
            4 -> R.drawable.hangman_04
            5 -> R.drawable.hangman_05
            6 -> R.drawable.hangman_06
            7 -> R.drawable.hangman_07
            8 -> R.drawable.hangman_08
            9 -> R.drawable.hangman_09
            10 -> R.drawable.hangman_10
            else -> return
        }
        loadImage(manImage, resourceId, 170, 170)
    }

    private fun setButtonEnabled(button: Button, enabled: Boolean) {
        button.setEnabled(enabled)
        button.setBackgroundResource(if (enabled) R.drawable.button0 else R.drawable.button0_disabled)
    }

    /**
     * Returns one '_' per character of word, so "GATO" becomes "____".
     */
    private fun maskWord(word: String, revealed: IntArray?): String {
        val sb = StringBuilder()
        for (i in 0 until word.length) {
            sb.append('_')
        }
        return sb.toString()
    }


    // ---------------- Word/Hangman flow ----------------

    private fun loadNextWord() {
        // Once the last word has been used, start over from -1 with a reshuffled list; an empty
        // list also lands here because size - 1 is -1.
        if (currentIndex >= data!!.size - 1) {
            currentIndex = -1
            Collections.shuffle(data!!)
        }

        // Always true after the wrap for a non-empty list; for an empty list -1 < -1 is false and
        // no word is loaded.
        if (currentIndex < data!!.size - 1) {
            nextButton.setVisibility(View.INVISIBLE)
            updateScore()

            wordLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.hangman_normal))
            mistakes = 0
            updateHangmanImage()
            manImage.setVisibility(View.VISIBLE)
            doneImage.setVisibility(View.INVISIBLE)
            soundButton.setVisibility(View.INVISIBLE)

            currentIndex++
            val current = data!!.get(currentIndex).word.trim().uppercase(Locale.getDefault())
            // The mask is built from the trimmed, uppercased word, so its length matches the word
            // onLetterPressed compares against.
            answerMask = maskWord(current, null)
            answerText.setText(formatAnswer(answerMask))

            // Distinct characters of the word in first-seen order; each needs its own button so
            // every position can be revealed.
            val wordChars = ArrayList<String>()
            for (i in 0 until current.length) {
                val c = current.get(i).toString()
                if (!wordChars.contains(c)) wordChars.add(c)
            }

            // Pads with distinct random letters not already present until there are 20 buttons;
            // "GATO" has 4 distinct letters, so 16 decoys are added, while a word with 20 or more
            // distinct characters gets none.
            if (wordChars.size < 20) {
                val remaining = 20 - wordChars.size
                val pool = ArrayList<String>(alphabet.asList())
                Collections.shuffle(pool)
                var added = 0
                for (j in pool.indices) {
                    if (added >= remaining) break
                    if (!wordChars.contains(pool.get(j))) {
                        wordChars.add(pool.get(j))
                        added++
                    }
                }
            }

            // Shuffled again so the word's own letters are not the first buttons.
            Collections.shuffle(wordChars)
            letterButtons.removeAllViews()
            for (i in wordChars.indices) addLetterButton(wordChars.get(i))
        }
    }

    private fun onLetterPressed(button: Button) {
        // Presses are ignored after a failed round (10 mistakes) or once no '_' is left, that is,
        // after the word is solved.
        if (mistakes == 10 || !answerMask.contains("_")) return

        // The button is disabled before checking, so the same letter cannot be counted twice.
        setButtonEnabled(button, false)

        val correctWord = data!!.get(currentIndex).word.trim()
        val letter = button.getText().toString()

        var updated = answerMask
        var hit = false

        // replace matching letters
        val sb = java.lang.StringBuilder(updated)
        // Case-insensitive match; every matching position receives the word's own character, so
        // for "Casa" the letter "A" turns "____" into "_a_a".
        for (i in 0 until correctWord.length) {
            if (correctWord.get(i).toString().equals(letter, true)) {
                sb.setCharAt(i, correctWord.get(i))
                hit = true
            }
        }
        if (hit) updated = sb.toString() else {
            mistakes++
            updateHangmanImage()
        }
        answerMask = updated

        answerText.setText(formatAnswer(updated))

        // Fail?
        if (mistakes == 10) {
            // The tenth miss turns the word area to the fail color, shows Continue and plays the
            // fail sound.
            wordLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.hangman_fail))
            nextButton.setVisibility(View.VISIBLE)
            player = MediaPlayer.create(this, R.raw.fail)
            preparePlayer(player)
            nextButton.setText("CONTINUE")
        }

        // Completed?
        val finalMask = updated.trim()
        val answer = correctWord.trim()
        // Solved when the filled mask equals the word ignoring case; after a failure the mask
        // still holds '_', so both branches cannot fire for the same press.
        if (finalMask.equals(answer, true)) {
            wordLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.hangman_correct))

            // Each solved word adds 5 to the score and moves the point progress forward by 5.
            ScoreStore.addScore(this, 5)
            setPointProgress(pointProgress + 5)
            awardPointsFromProgress(this)

            updateScore()
            nextButton.setVisibility(View.VISIBLE)
            nextButton.setText("CONTINUE")
            manImage.setVisibility(View.INVISIBLE)
            doneImage.setVisibility(View.VISIBLE)

            // The word's picture takes the place of the hangman image, which was hidden just
            // above.
            applicationContext.loadVocabImageResized(doneImage, data!!.get(currentIndex).imageName, 200, 200)
            soundButton.setVisibility(View.VISIBLE)

            loopTadaAnimation(doneImage)
            player = MediaPlayer.create(this, R.raw.worddone)
            preparePlayer(player)

            // Records the word as done under the lowercased topic and the key "17"; loadWordList
            // reads with the same key to push done words to the end of the list.
            getCache()?.saveDoneWord(
                data!!.get(currentIndex),
                topicStr.lowercase(Locale.getDefault()),
                "17"
            )
        }
    }


    // ---------------- Misc helpers ----------------

    private fun formatAnswer(answer: String): String {
        // Builds each character followed by a space and then strips characters <= ' ' from both
        // ends; "_A_" becomes "_ A _ " and then "_ A _".
        var formatted = ""
        for (i in 0 until answer.length) {
            formatted += answer.get(i).toString() + " "
        }
        // Trim leading and trailing whitespace/control characters
        var start = 0
        var end = formatted.length - 1
        var started = false
        // First moves start forward past space-like characters, then moves end backward; for an
        // empty answer end starts at -1, the loop is skipped and "" is returned.
        while (start <= end) {
            val ch = formatted.get(if (!started) start else end)
            val isSpaceLike = ch <= ' '
            if (!started) {
                if (!isSpaceLike) started = true else start++
            } else {
                if (!isSpaceLike) break else end--
            }
        }
        formatted = formatted.subSequence(start, end + 1).toString()
        return formatted.uppercase(Locale.getDefault())
    }

    private fun computeScreenDiagonal(): Double {
        val dm = DisplayMetrics()
        getWindowManager().getDefaultDisplay().getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        val xDpi = dm.xdpi
        val yDpi = dm.ydpi
        // Pixels divided by dots per inch give inches; a 1080 x 1920 screen at 420 dpi is 2.57 by
        // 4.57 inches, a diagonal of about 5.25.
        val widthInches = width / xDpi.toDouble()
        val heightInches = height / yDpi.toDouble()
        return java.lang.Math.sqrt(
            java.lang.Math.pow(widthInches, 2.0) +
            java.lang.Math.pow(heightInches, 2.0)
        )
    }


    // ---------------- Ads ----------------

    private fun requestInterstitialAd() {
        try {
            // The result arrives later through the callback; interstitialAd stays null until
            // onAdLoaded, and until then onClick goes straight to showNextWord.
            InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        interstitialAd = null
                    }
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }
                }
            )
        } catch (e: NoClassDefFoundError) {
            // no-op
        } catch (e: Exception) {
            // no-op
        }
    }

    /**
     * A missing ads class or any other exception only hides the banner, so the game keeps working
     * without it.
     */
    private fun loadBannerAd() {
        try {
            val container = findViewById<LinearLayout>(R.id.adViewContainer)
            bannerAd = AdView(this)
            bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
            bannerAd.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    bannerAd.setVisibility(View.GONE)
                }
                override fun onAdLoaded() {
                    bannerAd.setVisibility(View.VISIBLE)
                }
            })
            // Shown up front; the listener hides the banner if loading fails.
            bannerAd.setVisibility(View.VISIBLE)
            container.addView(bannerAd)

            val bannerRequest = AdRequest.Builder().build()
            // The ad size is set before loadAd is called.
            bannerAd.setAdSize(getAdSize(this))
            bannerAd.loadAd(bannerRequest)
        } catch (e: NoClassDefFoundError) {
            // bannerAd is only hidden if it was created before the failure.
            if (::bannerAd.isInitialized) bannerAd.setVisibility(View.GONE)
        } catch (e: Exception) {
            if (::bannerAd.isInitialized) bannerAd.setVisibility(View.GONE)
        }
    }

    private fun showInterstitialAd() {
        interstitialAd?.let { ad ->
            ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                // Only this callback moves on to the next word; the other two just drop the
                // reference.
                override fun onAdDismissedFullScreenContent() {
                    // Cleared so the same ad object is not shown again; a new one is requested
                    // right away.
                    interstitialAd = null
                    // reload the interstitial, then continue with the next word
                    requestInterstitialAd()
                    showNextWord()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            })
            interstitialAd?.show(this)
        }
    }


    // ---------------- Image loading ----------------

    private fun loadImage(target: ImageView, rawId: Int, w: Int, h: Int) {
        try {
            // Zero width and height skip the size override; any exception is swallowed and the
            // target keeps its previous image.
            val req = if (w == 0 && h == 0) {
                RequestOptions().placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
            } else {
                RequestOptions().placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .override(w, h)
            }
            Glide.with(this).load(rawId).apply(req).into(target)
        } catch (e: Exception) {
            // no-op
        }
    }

    /**
     * Same loading as loadImage, but for an ImageButton target.
     */
    private fun loadButtonImage(target: ImageButton, rawId: Int, w: Int, h: Int) {
        try {
            val req = if (w == 0 && h == 0) {
                RequestOptions().placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
            } else {
                RequestOptions().placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .override(w, h)
            }
            Glide.with(this).load(rawId).apply(req).into(target)
        } catch (e: Exception) {
            // no-op
        }
    }


    // ---------------- Misc ----------------

    private fun updateScore() {
        txtScore.setText(ScoreStore.getScore(this).toString())
    }

    private fun loadWordList() {
        // The first shuffle gives new order among words not yet done; moveMatchedToEnd then
        // receives the cached done words.
        data = AssetData.getTopicWords(this, topicStr)
        data?.let { Collections.shuffle(it) }
        try {
            val cache = getCache()!!
            val words = cache.getDoneWords(topicStr.trim().lowercase(Locale.getDefault()), "17")
            // Any failure here, including a null cache, which makes !! throw, leaves the list in
            // its shuffled order.
            data = moveMatchedToEnd(words, data!!)
        } catch (e: Exception) {
            // no-op
        }
    }

    private fun showNextWord() {
        loadNextWord()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.backbutton,
            R.id.relBack -> finish()

            R.id.btnNext -> {
                // With a loaded interstitial the next word only comes after the ad is dismissed,
                // through its callback.
                if (interstitialAd != null) showInterstitialAd() else showNextWord()
            }

            R.id.txtShowPicture -> {
                showWordDialog(this, data!!.get(currentIndex))
            }

            R.id.imgPlaySound -> {
                val audioPath = data!!.get(currentIndex).audioFile
                // A fresh player for each tap of the sound button, handed to playAudioFromAssets
                // with the word's audio path.
                player = MediaPlayer()
                playAudioFromAssets(this, audioPath, player)
            }
        }
    }
}
