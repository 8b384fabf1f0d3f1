/*
 * Runs a compound-word quiz: each word comes with four picture chunks, and the child taps the
 * picture of the first part, then the second, after which the joined word and its picture appear.
 * onCreate binds the views, loads and shuffles the word list and shows the first question. Taps
 * then route through onClick to checkAnswer, which advances partIndex and redraws through
 * showStage. The Next button appears only after a full answer and moves to the next word, or
 * closes the activity once all words are done. A banner ad is attached at start and paused,
 * resumed and destroyed with the activity lifecycle.
 */
package com.ixtebex.spanishforkid.funnyui

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.CompoundWord
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.loadCompoundWords
import app.vocab.loadVocabImage
import app.vocab.playAudioFromAssets
import app.vocab.rainConfettiShort

class CompoundWordForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Reassigned to a fresh MediaPlayer every time a sentence clip plays, both in checkAnswer and
     * on a tap of the compound picture.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var wordItems: MutableList<CompoundWord> = mutableListOf()
    private var compoundWordText: TextView? = null
    private var finalWordText: TextView? = null
    private var firstPicButton: ImageButton? = null
    private var secondPicButton: ImageButton? = null
    private var thirdPicButton: ImageButton? = null
    private var fourthPicButton: ImageButton? = null
    private var compoundImageButton: ImageButton? = null
    private var nextButton: Button? = null
    /**
     * Quiz stage for the current word: 0 waits for the first part, 1 for the second, and 2 shows
     * the joined word; showQuestion resets it.
     */
    private var partIndex: Int = 0
    /**
     * Set once the second part is found, so checkAnswer ignores further picture taps until the
     * next question.
     */
    private var answered: Boolean = false
    /**
     * Set by showCompletion so that the Next button closes the form instead of advancing.
     */
    private var finished: Boolean = false
    /**
     * Correct answers for the current word, copied from chunks 0 and 1 before the chunk list is
     * shuffled.
     */
    private var firstPart: String = ""
    private var secondPart: String = ""
    /**
     * Position in the shuffled wordItems of the word on screen.
     */
    private var currentIndex: Int = 0
    private lateinit var adView: AdView
    private var relCompound: RelativeLayout? = null

    private fun closeForm() {
        finish()
    }

    private fun loadWords() {
        wordItems = loadCompoundWords(this)
        // Shuffling gives each visit a new word order; currentIndex restarts at the first word.
        wordItems.shuffle()
        currentIndex = 0
    }

    /**
     * Builds a banner AdView, adds it to adViewContainerMain and requests an ad. The view stays
     * visible unless the load fails, and then it is hidden. Ad size is set before loadAd. Both
     * NoClassDefFoundError, which is not an Exception, and any other exception are caught. The
     * view is hidden only if adView was already assigned, since the failure may happen inside the
     * apply block before assignment.
     */
    private fun setupAd() {
        try {
            val parent1 = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this@CompoundWordForm).apply {
                setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                setAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // This listener fires after the load request, by which time adView has
                        // been assigned.
                        adView.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        adView.visibility = View.VISIBLE
                    }
                })
                visibility = View.VISIBLE
                parent1.addView(this)
            }
            val adRequest: AdRequest = AdRequest.Builder().build()
            val adSize = getAdSize(this)
            adView.setAdSize(adSize)
            adView.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (::adView.isInitialized) adView.visibility = View.GONE
        } catch (e: Exception) {
            if (::adView.isInitialized) adView.visibility = View.GONE
        }
    }

    private fun nextQuestion() {
        // Example: with 5 words, indexes 0 to 3 advance; at index 4 the completion screen is shown
        // instead.
        if (currentIndex < wordItems.size - 1) {
            currentIndex++
            showQuestion()
        } else {
            showCompletion()
        }
    }

    private fun showCompletion() {
        // Hides the pictures and the compound panel and relabels Next as BACK; finished makes the
        // next tap on it call finish.
        compoundWordText!!.visibility = View.VISIBLE
        relCompound!!.visibility = View.INVISIBLE
        finished = true
        compoundWordText!!.text = "GOOD JOB!\nYou've completed all quizzes."
        nextButton!!.text = "BACK"
        firstPicButton!!.visibility = View.INVISIBLE
        secondPicButton!!.visibility = View.INVISIBLE
        thirdPicButton!!.visibility = View.INVISIBLE
        fourthPicButton!!.visibility = View.INVISIBLE
    }

    private fun showQuestion() {
        // Clears the right or wrong colours that checkAnswer left on the pictures for the previous
        // word.
        firstPicButton!!.setBackgroundColor(Color.TRANSPARENT)
        secondPicButton!!.setBackgroundColor(Color.TRANSPARENT)
        thirdPicButton!!.setBackgroundColor(Color.TRANSPARENT)
        fourthPicButton!!.setBackgroundColor(Color.TRANSPARENT)
        answered = false
        // Next stays hidden until checkAnswer accepts the second part.
        nextButton!!.visibility = View.INVISIBLE
        partIndex = 0
        val item = wordItems[currentIndex]
        // Expects chunks[0] and chunks[1] to be the two parts in order, and at least four chunks
        // in all, since four indexes are read below.
        firstPart = item.chunks[0].word
        secondPart = item.chunks[1].word

        // Shuffling after the copy spreads the right parts among the four buttons. It reorders the
        // stored item's own list, so answers are matched by word rather than by position.
        item.chunks.shuffle()
        loadVocabImage(this, firstPicButton!!, item.chunks[0].image, 150, 150)
        loadVocabImage(this, secondPicButton!!, item.chunks[1].image, 150, 150)
        loadVocabImage(this, thirdPicButton!!, item.chunks[2].image, 150, 150)
        loadVocabImage(this, fourthPicButton!!, item.chunks[3].image, 150, 150)

        // Each button's tag carries its chunk word, which checkAnswer compares against the
        // expected part.
        firstPicButton!!.tag = item.chunks[0].word
        secondPicButton!!.tag = item.chunks[1].word
        thirdPicButton!!.tag = item.chunks[2].word
        fourthPicButton!!.tag = item.chunks[3].word
        showStage()
    }

    private fun updateScore() {
        // Shows the total read from ScoreStore; this is called at start and again after each point
        // is added.
        val scoreLabel: TextView = findViewById(R.id.score)
        scoreLabel.text = ScoreStore.getScore(this).toString()
    }

    // Stages 0 and 1 show the part to find, stage 2 shows the joined word
    private fun showStage() {
        if (partIndex == 0) {
            compoundWordText!!.visibility = View.VISIBLE
            relCompound!!.visibility = View.INVISIBLE
            compoundWordText!!.text = firstPart
        } else if (partIndex == 1) {
            compoundWordText!!.visibility = View.VISIBLE
            relCompound!!.visibility = View.INVISIBLE
            compoundWordText!!.text = secondPart
            // The second part rolls in over 2 seconds to mark the change of target.
            val rollInAnimation =
                YoYo.with(Techniques.RollIn)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(2000)
                    .repeat(0)
            rollInAnimation.playOn(compoundWordText!!)
        } else if (partIndex == 2) {
            compoundWordText!!.visibility = View.INVISIBLE
            relCompound!!.visibility = View.VISIBLE
            // Example: the parts "para" and "caídas" show "paracaídas".
            finalWordText!!.text = "$firstPart$secondPart"
            // The picture of the whole word comes from the item itself, not from its chunks.
            loadVocabImage(this, compoundImageButton!!, wordItems[currentIndex].image, 160, 160)
            val bounceInAnimation =
                YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
            bounceInAnimation.playOn(compoundImageButton!!)

            rainConfettiShort(findViewById(R.id.viewKonfetti))
        }
    }

    private fun checkAnswer(button: ImageButton) {
        // Once both parts are found, taps do nothing until showQuestion resets answered.
        if (answered) return

        val selected = button.tag.toString()
        // At stage 2 no part is expected, and answered already returns early there.
        var correctPart = ""
        if (partIndex == 0) {
            correctPart = firstPart
        } else if (partIndex == 1) {
            correctPart = secondPart
        }

        // The first part may not be picked again as the second one
        if (partIndex == 1) {
            if (selected == firstPart) return
        }

        // Case-insensitive match against the expected part. Example with the parts "para" and
        // "caídas": tapping "para" at stage 0 marks it and moves to stage 1. Tapping "caídas" then
        // adds a point, shows Next, plays the sentence clip and moves to stage 2.
        if (selected.equals(correctPart, true)) {
            if (partIndex == 1) {
                answered = true
                nextButton!!.visibility = View.VISIBLE
                ScoreStore.addScore(this, 1)
                updateScore()

                mediaPlayer = android.media.MediaPlayer()
                val sentenceAudioFile = wordItems[currentIndex].sentenceAudio
                playAudioFromAssets(this, sentenceAudioFile, mediaPlayer!!)
            }

            // Correct picks keep the correct colour, and partIndex advances only on this branch.
            button.setBackgroundColor(Color.parseColor("#99F7A9"))
            partIndex++
            showStage()
        } else {
            // A wrong pick is marked, but the stage stays the same, so the child can try again.
            button.setBackgroundColor(Color.parseColor("#F79178"))
        }
    }

    override fun onBackPressed() {
        closeForm()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Both the back icon and its surrounding layout close the form.
            R.id.backbutton, R.id.relBack -> closeForm()

            R.id.btnCompound -> {
                // Tapping the compound picture replays the current word's sentence clip.
                mediaPlayer = android.media.MediaPlayer()
                val sentenceAudioFile = wordItems[currentIndex].sentenceAudio
                playAudioFromAssets(this, sentenceAudioFile, mediaPlayer!!)
            }

            R.id.imgPic1,
            R.id.imgPic2,
            R.id.imgPic3,
            R.id.imgPic4 -> checkAnswer(v as ImageButton)

            // Next only appears after an answer. It advances to the following word, or closes the
            // form once showCompletion has set finished.
            R.id.btnNext -> if (!finished) nextQuestion() else finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // All views must be bound and their listeners set before showQuestion, which dereferences
        // them with !!. The ad is set up last, after the quiz is already on screen.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_compound_words)

        val tvTitle = findViewById<TextView>(R.id.form_title)
        tvTitle.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        compoundWordText = findViewById(R.id.txtCompound)
        compoundWordText!!.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        finalWordText = findViewById(R.id.txtCompoundWord)
        finalWordText!!.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        firstPicButton = findViewById(R.id.imgPic1)
        secondPicButton = findViewById(R.id.imgPic2)
        thirdPicButton = findViewById(R.id.imgPic3)
        fourthPicButton = findViewById(R.id.imgPic4)
        compoundImageButton = findViewById(R.id.btnCompound)
        compoundImageButton!!.setOnClickListener(this)
        nextButton = findViewById(R.id.btnNext)

        firstPicButton!!.setOnClickListener(this)
        secondPicButton!!.setOnClickListener(this)
        thirdPicButton!!.setOnClickListener(this)
        fourthPicButton!!.setOnClickListener(this)
        nextButton!!.setOnClickListener(this)
        // relCompound must be set before showQuestion runs, since showStage toggles its
        // visibility.
        relCompound = findViewById(R.id.relCompound)
        updateScore()
        loadWords()
        showQuestion()

        setupAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The lifecycle calls are guarded because setupAd may fail before adView is assigned.
        if (::adView.isInitialized) adView.destroy()
    }

    override fun onPause() {
        super.onPause()
        if (::adView.isInitialized) adView.pause()
    }

    override fun onResume() {
        super.onResume()
        // Any error from resuming the ad is ignored so the quiz keeps running.
        try {
            if (::adView.isInitialized) adView.resume()
        } catch (e: Exception) {
        }
    }
}
