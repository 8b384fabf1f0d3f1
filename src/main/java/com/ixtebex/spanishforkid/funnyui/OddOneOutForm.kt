/*
 * Runs an odd-one-out vocabulary quiz: four words of one topic and one word from outside it appear
 * on five buttons, and picking the outsider scores points. The topic comes from the intent's
 * "Topic" extra. onCreate binds the views and fonts, loads the topic's words, shows the stored
 * score, builds the first question and then starts a banner ad. Each round runs nextQuestion,
 * which fills and enables the buttons and sets correctItem, then answer_click, which judges the
 * chosen button by its text, colours it, plays a sound and disables the options, then next_click,
 * which starts another round.
 */
package com.ixtebex.spanishforkid.funnyui

import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.ScoreStore
import app.vocab.FontLoader
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.getAdSize
import app.vocab.pointProgress
import app.vocab.getTopicWords
import app.vocab.pickRandomWordExcept
import app.vocab.preparePlayer
import app.vocab.setPointProgress
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import androidx.appcompat.app.AppCompatActivity
import java.util.Collections

class OddOneOutForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Stays null until loadAd creates it, so the lifecycle methods check for null before pausing,
     * resuming or destroying it.
     */
    private var adView: AdView? = null
    private lateinit var option1Button: Button
    private lateinit var option2Button: Button
    private lateinit var option3Button: Button
    private lateinit var option4Button: Button
    private lateinit var option5Button: Button
    private lateinit var topic: String
    private lateinit var scoreText: TextView
    /**
     * Set by nextQuestion. If the first question cannot be built, this stays uninitialised, but
     * the options are then disabled, so answer_click cannot read it.
     */
    private lateinit var correctItem: VocabWord

    /**
     * Shuffled in place on every question, and its first four entries become the options. It needs
     * at least four words; with fewer, the indexing in nextQuestion throws into its catch.
     */
    private lateinit var vocabList: ArrayList<VocabWord>
    /**
     * Counts correct answers in this activity instance only.
     */
    private var correctCount = 0
    private lateinit var nextButton: Button
    private lateinit var infoText: TextView
    /**
     * Replaced with a new player on every answer.
     */
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * Used after an answer so only one pick counts per question, and when a question cannot be
     * built.
     */
    private fun disableOptions() {
        option1Button.isEnabled = false
        option2Button.isEnabled = false
        option3Button.isEnabled = false
        option4Button.isEnabled = false
        option5Button.isEnabled = false
    }

    private fun enableOptions() {
        option1Button.isEnabled = true
        option2Button.isEnabled = true
        option3Button.isEnabled = true
        option4Button.isEnabled = true
        option5Button.isEnabled = true
    }

    private fun exitForm() {
        finish()
    }

    /**
     * Any failure, including NoClassDefFoundError (an Error, so the Exception branch would not
     * catch it), leaves the banner hidden instead of ending the activity.
     */
    private fun loadAd() {
        try {
            val layout = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }

            // Shown at once; the listener hides it again if loading fails.
            adView!!.visibility = View.VISIBLE
            layout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size must be set before loadAd is called on an AdView.
            adView!!.adSize = getAdSize(this)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        } catch (e: Exception) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Resets the buttons and hides Next first, so the previous round's colours and state never
     * carry over.
     */
    private fun nextQuestion() {
        val options = ArrayList<VocabWord>()
        try {
            Collections.shuffle(vocabList)

            enableOptions()
            resetOptionBackgrounds()
            nextButton.visibility = View.INVISIBLE

            options.add(vocabList[0].copy())
            options.add(vocabList[1].copy())
            options.add(vocabList[2].copy())
            options.add(vocabList[3].copy())

            // The fifth option is the odd one out and the right answer: a word of another topic
            // that this topic doesn't hold too
            correctItem = pickRandomWordExcept(this, topic, vocabList)!!
            options.add(correctItem)

            // Without this shuffle the outsider would always sit on the fifth button.
            Collections.shuffle(options)
            option1Button.text = options[0].word
            option2Button.text = options[1].word
            option3Button.text = options[2].word
            option4Button.text = options[3].word
            option5Button.text = options[4].word
        } catch (e: Exception) {
            // Without a full set of options there is no answer to pick.
            disableOptions()
        }
    }

    private fun resetOptionBackgrounds() {
        option1Button.setBackgroundResource(R.drawable.bluebutton)
        option2Button.setBackgroundResource(R.drawable.bluebutton)
        option3Button.setBackgroundResource(R.drawable.bluebutton)
        option4Button.setBackgroundResource(R.drawable.bluebutton)
        option5Button.setBackgroundResource(R.drawable.bluebutton)
    }

    private fun updateScore() {

        scoreText.text = ScoreStore.getScore(this).toString()
    }

    fun answer_click(v: View) {
        val cmd = v as Button
        val answer = cmd.text.toString()

        // Judged by button text, ignoring case, so any option spelled like correctItem.word also
        // counts as right.
        if (answer.equals(correctItem.word, true)) {
            mediaPlayer = MediaPlayer.create(this, R.raw.correct)
            preparePlayer(mediaPlayer)
            cmd.setBackgroundResource(R.drawable.greenbutton)
            // The same POINT_VALUE goes to the stored score and the point progress, e.g. a progress of
            // 10 becomes 13.
            correctCount++
            ScoreStore.addScore(this, POINT_VALUE)

            setPointProgress(pointProgress + POINT_VALUE)
            // Runs after the progress is raised, so it sees the new total.
            awardPointsFromProgress(this)
        } else {
            mediaPlayer = MediaPlayer.create(this, R.raw.wrong)
            preparePlayer(mediaPlayer)
            cmd.setBackgroundResource(R.drawable.redbutton)
        }

        // Runs after either branch, so a wrong answer also refreshes the score and ends the round.
        updateScore()
        disableOptions()
        nextButton.visibility = View.VISIBLE
    }

    fun next_click(v: View) {
        nextQuestion()
    }

    override fun onBackPressed() {
        exitForm()
    }

    /**
     * One listener serves all five options, Next, and both back views, dispatching on view id.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.cmdVocab1 || id == R.id.cmdVocab2 || id == R.id.cmdVocab3 || id == R.id.cmdVocab4 || id == R.id.cmdVocab5) {
            answer_click(v)
        } else if (id == R.id.cmdNext) {
            next_click(v)
        } else if (id == R.id.relBack || id == R.id.backbutton) {
            exitForm()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.form_odd_one_out)

        // Both the extras and the "Topic" string are required, and a missing one throws here.
        val extras = intent.extras!!
        topic = extras.getString("Topic")!!

        var typeface: Typeface

        scoreText = findViewById<TextView>(R.id.score)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        scoreText.typeface = typeface

        infoText = findViewById<TextView>(R.id.txtInfo)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        infoText.typeface = typeface

        option1Button = findViewById<Button>(R.id.cmdVocab1)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        option1Button.typeface = typeface

        option2Button = findViewById<Button>(R.id.cmdVocab2)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        option2Button.typeface = typeface
        option3Button = findViewById<Button>(R.id.cmdVocab3)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        option3Button.typeface = typeface
        option4Button = findViewById<Button>(R.id.cmdVocab4)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        option4Button.typeface = typeface
        option5Button = findViewById<Button>(R.id.cmdVocab5)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        option5Button.typeface = typeface
        nextButton = findViewById<Button>(R.id.cmdNext)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        nextButton.typeface = typeface
        option1Button!!.setOnClickListener(this)
        option2Button!!.setOnClickListener(this)
        option3Button!!.setOnClickListener(this)
        option4Button!!.setOnClickListener(this)
        option5Button!!.setOnClickListener(this)
        nextButton!!.setOnClickListener(this)

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        val lblTitle = findViewById<TextView>(R.id.form_title)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        lblTitle.typeface = typeface
        val lblTitleText: String
        // "-" selects a generic title. Any other value must name a Topic constant, or valueOf
        // throws IllegalArgumentException.
        if (!topic.equals("-", true)) {
            lblTitleText = Topic.valueOf(topic).englishTitle
        } else {
            lblTitleText = "Odd one out"
        }
        lblTitle.text = lblTitleText

        // Must come before nextQuestion, which reads vocabList.
        vocabList = getTopicWords(this, topic)

        updateScore()
        nextQuestion()
        // Loaded last, so a failing ad cannot stop the quiz from being set up.
        loadAd()
    }

    /**
     * Releases the ad before the activity is torn down.
     */
    public override fun onDestroy() {
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * Pauses the ad together with the activity, and resumes it in onResume after super.
     */
    public override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }

    companion object {
        /**
         * Points per correct answer, added both to ScoreStore and to the point progress.
         */
        private const val POINT_VALUE = 3
    }
}
