/*
 * A speaking-practice screen that loads one topic's words, shuffles them with already-learned
 * words moved to the end, and shows one word at a time with its picture and phonetic text. Tapping
 * speak checks the microphone permission and launches the platform speech recognizer for Spanish.
 * Its result comes back through onActivityResult, which compares the top transcript with the
 * current word, plays a sound, and on a match stores the word as done under the key "14", adds 6
 * points and shows a reward. The fields words and currentIndex are shared state that onCreate
 * fills before any word-related click handler can use them. The ad banner is paused, resumed and
 * destroyed along with the activity.
 */
package com.ixtebex.spanishforkid.funnyui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import app.vocab.BaseActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.pointProgress
import app.vocab.AssetData
import app.vocab.hasPermissions
import app.vocab.initCache
import app.vocab.moveMatchedToEnd
import app.vocab.playWordSound
import app.vocab.preparePlayer
import app.vocab.setPointProgress
import java.util.Collections
import java.util.Locale

class SpeakForm : BaseActivity(), View.OnClickListener {
    private var adView: AdView? = null

    private lateinit var player: MediaPlayer

    /**
     * Null until onCreate loads the topic; after that it holds the shuffled order, with done words
     * last.
     */
    private var words: ArrayList<VocabWord>? = null
    private lateinit var topic: String
    /**
     * Stays -1 until onCreate sets it to 0; previous and next keep it within 0 until words.size -
     * 1.
     */
    private var currentIndex = -1

    private lateinit var wordText: TextView
    private lateinit var phoneticText: TextView
    private lateinit var pictureButton: ImageButton
    private lateinit var infoView: TextView
    private lateinit var rewardLayout: RelativeLayout
    private lateinit var rewardScoreText: TextView
    private lateinit var scoreText: TextView

    // Speech recognizer request code
    private val requestCode = 9910

    /**
     * Asks only when RECORD_AUDIO is missing, with permission request code 1; this class defines
     * no permission-result callback.
     */
    private fun requestRecordPermission(){
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)

        if (!hasPermissions(this, permissions[0]))
            ActivityCompat.requestPermissions(this, permissions, 1)
    }

    /**
     * Returns the message for the info label and, as side effects, plays a sound and on a match
     * awards points. Both strings lose ? . ! and commas, are lowercased and are trimmed of control
     * characters and spaces, so "Hola, amigo." and "hola amigo" compare equal.
     */
    private fun evaluateSpeech(speechInput: String, wordPronounce: String): String {
        //Remove ? . ! , on word pronounce
        val expectedSanitized = wordPronounce
            .replace("?", "")
            .replace(".", "")
            .replace("!", "")
            .replace(",", "")
            .lowercase(Locale.getDefault())
            .trim { it <= ' ' }
        // The recognizer's text gets the same cleaning, so punctuation or case in the transcript
        // does not cause a mismatch.
        val receivedSanitized = speechInput
            .replace("?", "")
            .replace(".", "")
            .replace("!", "")
            .replace(",", "")
            .lowercase(Locale.getDefault())
            .trim { it <= ' ' }

        // On a match, play the correct sound, mark the word learned for this topic, add 6 points
        // and advance the point progress by the same 6.
        return if (expectedSanitized.equals(receivedSanitized, ignoreCase = true)) {
            // Each evaluation assigns a freshly created player for the result sound and hands it
            // to preparePlayer.
            player = MediaPlayer.create(this, R.raw.correct)
            preparePlayer(player)

            // Refreshes the score label before the new points are added; the label is refreshed
            // again after the 6 points are stored.
            updateScore()

            // Uses the lowercased topic and the key "14", the same key onCreate reads to move
            // learned words to the end on the next visit.
            getCache()?.saveDoneWord(words!![currentIndex], topic.lowercase(Locale.getDefault()), "14")

            // Set info label to green color
            infoView.setTextColor(Color.rgb(52, 171, 81))

            ScoreStore.addScore(this, 6)

            // Raises the point progress by the same 6 before awardPointsFromProgress acts on the
            // new value.
            setPointProgress(pointProgress + 6)
            awardPointsFromProgress(this)
            updateScoreLabel()
            // The reward badge stays visible until showCurrentWord hides it on the next word
            // change.
            rewardLayout.visibility = View.VISIBLE
            rewardScoreText.text = "+6"

            "AWESOME!\nYour pronunciation is correct."
        } else {
            player = MediaPlayer.create(this, R.raw.wrong)
            preparePlayer(player)

            infoView.setTextColor(Color.rgb(198, 48, 51))

            "WRONG!\nTRY AGAIN"
        }
    }

    /**
     * Adds a banner to adViewContainerMain that shows on load and hides on failure. The size is
     * set before loadAd is called. A missing ads class or any other exception leaves the banner
     * hidden if it was already created.
     */
    private fun setupAd() {
        try {
            val adContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout

            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object: AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }
            adView!!.visibility = View.VISIBLE

            adContainer.addView(adView)

            val adRequest = AdRequest.Builder().build()

            adView!!.setAdSize(getAdSize(this))

            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * The recognizer gets Spanish (Spain) and a free-form model, with the word in its prompt; its
     * answer returns to onActivityResult under requestCode. If no app handles the intent, a toast
     * is shown instead.
     */
    private fun startSpeechRecognition(wordPronounce: String) {
        val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechRecognizerIntent.putExtra(
            RecognizerIntent.EXTRA_CALLING_PACKAGE,
            packageName
        )
        speechRecognizerIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            "es-ES"
        )
        speechRecognizerIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        speechRecognizerIntent.putExtra(
            RecognizerIntent.EXTRA_PROMPT,
            "Repeat Word:\n$wordPronounce"
        )
        try {
            startActivityForResult(speechRecognizerIntent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                getString(R.string.speech_not_supported),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Both sizes 0 loads at natural size; any other pair is passed to override. The loading
     * drawable serves as placeholder and error image, and any exception, including a null button,
     * is swallowed.
     */
    private fun loadButtonImage(button: ImageButton?, resId: Int, width: Int, height: Int) {
        try {
            if (width == 0 && height == 0) {
                Glide.with(this).load(resId)
                    .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading))
                    .into(button!!)
            } else {
                Glide.with(this).load(resId)
                    .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(width, height))
                    .into(button!!)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Same loading rules as loadButtonImage, but for a plain ImageView.
     */
    private fun loadImage(view: ImageView?, resId: Int, width: Int, height: Int) {
        try {
            if (width == 0 && height == 0) {
                Glide.with(this).load(resId)
                    .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading))
                    .into(view!!)
            } else {
                Glide.with(this).load(resId)
                    .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(width, height))
                    .into(view!!)
            }
        } catch (_: Exception) {
        }
    }

    private fun updateScore() {
        scoreText.text = ScoreStore.getScore(this).toString()
    }

    private fun updateScoreLabel() {
        scoreText.text = ScoreStore.getScore(this).toString()
    }

    /**
     * Does nothing when currentIndex is out of range. The picture comes from
     * assets/images/vocab/<imageName>.png scaled to 200x200, and the info label goes back to the
     * grey prompt with the reward hidden.
     */
    private fun showCurrentWord() {
        if (currentIndex >= 0 && currentIndex < words!!.size) {
            val item = words!![currentIndex]
            wordText.text = item.word.lowercase(Locale.getDefault())
            phoneticText.text = item.phonetic

            Glide.with(this)
                .load(Uri.parse("file:///android_asset/images/vocab/" + item.imageName + ".png"))
                .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(200, 200))
                .into(pictureButton)

            infoView.setTextColor(Color.rgb(160, 168, 163))
            infoView.text = "Tap to Speak"
            rewardLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Only this screen's recognizer request with RESULT_OK and data is handled; the first
     * transcript in the results list is checked against the current word, lowercased.
     */
    public override fun onActivityResult(reqCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resultCode, intent)

        when (reqCode) {
            this.requestCode -> if (resultCode == Activity.RESULT_OK && intent != null) {
                val textMatchList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                infoView.text = evaluateSpeech(textMatchList!![0], words!![currentIndex].word.lowercase(Locale.getDefault()))
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSpeak -> {
                // Checked again on each tap, because the permission may have been denied when the
                // screen was created.
                if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO)){
                    requestRecordPermission()
                    return
                }
                val wordObj = words!![currentIndex]
                startSpeechRecognition(wordObj.word.lowercase(Locale.getDefault()))
            }
            R.id.btnListen, R.id.btnPicture -> {
                // A new player is created on every tap and passed to playWordSound along with the
                // current word.
                player = MediaPlayer()
                playWordSound(this, words!![currentIndex], null, player)
            }
            R.id.btnPrevious -> {
                // Wraps backwards: with 5 words, index 0 goes to 4.
                currentIndex = if (currentIndex > 0) currentIndex - 1 else words!!.size - 1
                showCurrentWord()
            }
            R.id.btnNext -> {
                // Wraps forwards: with 5 words, index 4 goes to 0.
                currentIndex = if (currentIndex < words!!.size - 1) currentIndex + 1 else 0
                showCurrentWord()
            }
            R.id.relBack, R.id.btnExit, R.id.backbutton -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_speak)

        // The "Topic" extra is required. "-" shows the title "Everything"; any other value must
        // match a Topic constant name, or valueOf throws.
        topic = intent.extras!!.getString("Topic")!!
        initCache(this)

        val txtTitle = findViewById<View>(R.id.form_title) as TextView
        val customFont: Typeface =FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        txtTitle.typeface = customFont

        val topicTitle = if (!topic.equals("-", true)) {
            Topic.valueOf(topic).englishTitle
        } else {
            "Everything"
        }
        txtTitle.text = topicTitle

        wordText = findViewById(R.id.textWord)
        phoneticText = findViewById(R.id.textPhonetic)
        pictureButton = findViewById(R.id.btnPicture)
        infoView = findViewById(R.id.textInfo)
        rewardLayout = findViewById(R.id.relReward)
        rewardScoreText = findViewById(R.id.textScoreReward)
        scoreText = findViewById(R.id.score)

        findViewById<View>(R.id.btnListen).setOnClickListener(this)
        findViewById<View>(R.id.btnPicture).setOnClickListener(this)
        findViewById<View>(R.id.btnPrevious).setOnClickListener(this)
        findViewById<View>(R.id.btnNext).setOnClickListener(this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        findViewById<View>(R.id.btnSpeak).setOnClickListener(this)

        loadButtonImage(findViewById(R.id.btnSpeak), R.drawable.start_record, 100, 100)
        loadButtonImage(findViewById(R.id.btnListen), R.drawable.headphone, 80, 80)

        loadImage(findViewById(R.id.imgRewardIcon), R.drawable.favorite, 80, 80)

        // The order is shuffled first, and then the done words for this topic are moved to the
        // end. If the cache lookup fails, the plain shuffled list is kept.
        words = AssetData.getTopicWords(this, topic)
        Collections.shuffle(words!!)
        try {
            val cache = getCache()
            words = moveMatchedToEnd(
                cache!!.getDoneWords(topic.trim().lowercase(Locale.getDefault()), "14"),
                words!!
            )
        } catch (_: Exception) {
        }
        // The first word is shown before the permission check, so the screen has content even when
        // it returns early.
        currentIndex = 0
        showCurrentWord()

        // Request permission first
        if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO)){
            // Returning here skips updateScore and setupAd, so the score label stays unset and no
            // banner is created while the permission is missing.
            requestRecordPermission()
            return
        }

        updateScore()

        setupAd()
    }

    public override fun onDestroy() {
        super.onDestroy()
        try {
            // Wrapped in a try block so that a failure in the ads library cannot break the
            // activity's teardown.
            adView?.destroy()
        } catch (e: Exception){}
    }

    public override fun onPause() {
        super.onPause()
        // adView is null when setupAd never ran, and the safe call then skips the pause.
        adView?.pause()
    }

    public override fun onResume() {
        super.onResume()
        // Resumes the banner paused in onPause; it is skipped when no banner exists.
        adView?.resume()
    }
}
