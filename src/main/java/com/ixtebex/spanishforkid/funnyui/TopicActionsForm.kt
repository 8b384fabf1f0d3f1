/*
 * Shows the activity menu for one vocabulary topic and opens the chosen activity, passing the
 * topic name on through the "Topic" extra. onCreate reads the topic, loads its progress counts and
 * line count, styles and wires every row, enables or disables rows for the topic, then sets the
 * bookmark state, title, score and progress bars, and starts the banner and interstitial ad loads.
 * onClick turns a tapped row into a menuID string, and openActivityForMenuId turns that string
 * into the target activity. For some rows a loaded interstitial is shown first, and the activity
 * opens from the ad's dismiss callback using the menuID stored earlier. The topic "-" means all
 * topics: progress rows and the dictionary row are hidden and Odd One Out is disabled.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.countTopicLines
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.initCache
import app.vocab.loadImageView
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Locale

class TopicActionsForm : AppCompatActivity(), View.OnClickListener
{
    // Banner created in loadBannerAd and paused, resumed and destroyed with the activity; it stays
    // null if creation throws before the assignment, which is why each lifecycle call checks for
    // null.
    private var adView: AdView? = null
    // Non-null only between a successful load callback and the moment the ad is shown, fails to
    // show or is dismissed; while it is non-null, the gated rows in onClick detour through
    // showInterstitialAd.
    private var interstitialAd: InterstitialAd? = null

    // Its tag holds the bookmark state as 1 (bookmarked) or 0 (not bookmarked); toggleBookmark
    // reads the tag rather than asking the cache again.
    private lateinit var btnBookmark: ImageButton
    // Taken from the "Topic" extra. "-" means all topics; any other value must be the exact name
    // of a Topic constant, because onCreate passes it to Topic.valueOf.
    private lateinit var topicStr: String
    // Written by onClick just before openActivityForMenuId runs, or before an interstitial is
    // shown, so that the dismiss callback can open the right activity later. Being lateinit, it
    // must be set before openActivityForMenuId reads it.
    private lateinit var menuID: String

    // The font is fetched on first access, which happens in onCreate after setContentView; the
    // same instance is reused for every label.
    private val typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }

    // Maps a menu ID string (the same keys onClick uses, such as "14" for pronunciation) to a
    // count of words done. updateProgressBars divides these counts by topicWordCount.
    private lateinit var progressData: HashMap<String, Int>
    // Stays 0 for the "-" topic, whose progress rows are hidden, so it is only used as a divisor
    // for real topics.
    private var topicWordCount = 0
    // Back goes through closeForm, the same path as the on-screen back button.
    override fun onBackPressed()
    {
        closeForm()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before any findViewById below, or each lookup returns null
        // and the casts throw.
        setContentView(R.layout.form_topic_action)

        //reading params
        val b = intent.extras!!
        // A launch without the "Topic" extra fails here with a NullPointerException.
        topicStr = b.getString("Topic")!!

        // Window.statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.statusBarColor = Color.parseColor("#516395")
        }

        // The cache is set up before getCache is used on the next line and in the bookmark calls.
        // The progress lookup key is the lowercased topic, and the !! throws if the cache or the
        // map is null.
        initCache(this)
        progressData = getCache()?.getTopicProgress(topicStr.lowercase(Locale.getDefault()))!!

        // Only a real topic has lines to count. For "-" the twelve progress rows are hidden with
        // INVISIBLE, so they keep their space in the layout.
        if (!topicStr.equals("-", ignoreCase = true))
        {
            topicWordCount = countTopicLines(this, topicStr)
        }
        else
        {
            findViewById<View>(R.id.relPrPronunciation).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrDictation).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrPickAPicture).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrListeningEasy).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrListeningMedium).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrListeningHard).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPr1Pic1Word).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrShuffledWord).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrHangman).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrVocabQuiz).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrWordBalloonEasy).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrWordBalloonMedium).visibility = View.INVISIBLE
        }

        (findViewById<View>(R.id.form_title) as TextView).typeface = typeface
        (findViewById<View>(R.id.score) as? TextView)?.typeface = typeface
        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.textDictionary) as TextView).typeface = typeface
        (findViewById<View>(R.id.textPronunciation) as TextView).typeface = typeface
        (findViewById<View>(R.id.textDictation) as TextView).typeface = typeface
        (findViewById<View>(R.id.textPickAPicture) as TextView).typeface = typeface
        (findViewById<View>(R.id.textListening) as TextView).typeface = typeface
        (findViewById<View>(R.id.textListeningEasy) as TextView).typeface = typeface
        (findViewById<View>(R.id.textListeningMedium) as TextView).typeface = typeface
        (findViewById<View>(R.id.textListeningHard) as TextView).typeface = typeface
        (findViewById<View>(R.id.text1Pic1Word) as TextView).typeface = typeface
        (findViewById<View>(R.id.textShuffledWord) as TextView).typeface = typeface
        (findViewById<View>(R.id.textHangman) as TextView).typeface = typeface
        (findViewById<View>(R.id.textVocabQuiz) as TextView).typeface = typeface
        (findViewById<View>(R.id.textSoundMatch) as TextView).typeface = typeface
        (findViewById<View>(R.id.textSoundMatchEasy) as TextView).typeface = typeface
        (findViewById<View>(R.id.textSoundMatchMedium) as TextView).typeface = typeface
        (findViewById<View>(R.id.textWordBalloon) as TextView).typeface = typeface
        (findViewById<View>(R.id.textWordBalloonEasy) as TextView).typeface = typeface
        (findViewById<View>(R.id.textWordBalloonMedium) as TextView).typeface = typeface
        (findViewById<View>(R.id.textWordPicMatch) as TextView).typeface = typeface
        (findViewById<View>(R.id.textPicMatch) as TextView).typeface = typeface
        (findViewById<View>(R.id.textOddOneOut) as TextView).typeface = typeface
        (findViewById<View>(R.id.textMatchHalves) as TextView).typeface = typeface
        (findViewById<View>(R.id.textPuzzle) as TextView).typeface = typeface



        (findViewById<View>(R.id.relDictionary) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relPronunciation) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relDictation) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relPickAPicture) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relListeningEasy) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relListeningMedium) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relListeningHard) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.rel1Pic1Word) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relShuffledWord) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relHangman) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relVocabQuiz) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relSoundMatchEasy) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relSoundMatchMedium) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relWordBalloonEasy) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relWordBalloonMedium) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relWordPicMatch) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relPicMatch) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relOddOneOut) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relMathHalves) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.relPuzzle) as RelativeLayout).setOnClickListener(this)

        // Every activity icon is loaded through loadImageView with a 100 by 100 size.
        loadImageView(this,
                findViewById<ImageView>(R.id.imgDictionary), R.drawable.act_dictionary, 100, 100)

        loadImageView(this,
                findViewById<ImageView>(R.id.imgPronunciation), R.drawable.act_pronunciation, 100, 100)

        loadImageView(this,
                findViewById<ImageView>(R.id.imgDictation), R.drawable.act_dictation, 100, 100)

        loadImageView(this,
                findViewById<ImageView>(R.id.imgPickAPicture), R.drawable.act_pick1picture, 100, 100)

        loadImageView(this,
                findViewById<ImageView>(R.id.imgListening), R.drawable.act_listening, 100, 100)

        loadImageView(this,
                findViewById<ImageView>(R.id.img1Pic1Word), R.drawable.act_1pic1word, 100, 100)

        loadImageView(this,
                findViewById<ImageView>(R.id.imgShuffledWord), R.drawable.shuffledword, 100, 100)

        loadImageView(this,
                findViewById<ImageView>(R.id.imgHangman), R.drawable.savethemonkey, 100, 100)

        loadImageView(this,
                findViewById<ImageView>(R.id.imgVocabQuiz), R.drawable.vocabquiz, 100, 100)
        loadImageView(this,
                findViewById<ImageView>(R.id.imgSoundMatch), R.drawable.memorygame, 100, 100)
        loadImageView(
                this,
                findViewById<ImageView>(R.id.imgWordBalloon), R.drawable.balloon_blue, 100, 100)
        loadImageView(this,
                findViewById<ImageView>(R.id.imgWordPicMatch), R.drawable.wordmatching, 100, 100)
        loadImageView(this,
                findViewById<ImageView>(R.id.imgPicMatch), R.drawable.picturematching, 100, 100)
        loadImageView(this,
                findViewById<ImageView>(R.id.imgOddOneOut), R.drawable.oddoneout, 100, 100)
        loadImageView(this,
                findViewById<ImageView>(R.id.imgMatchHalves), R.drawable.matchthehalves, 100, 100)
        loadImageView(
                this,
                findViewById<ImageView>(R.id.imgPuzzle), R.drawable.puzzle, 100, 100)
        // Runs after the click listeners are attached. Disabled rows keep their listener, but a
        // disabled view does not deliver clicks.
        updateTopicButtons()

        btnBookmark = findViewById<View>(R.id.btnBookmark) as ImageButton
        btnBookmark.setOnClickListener(this)
        // Sets the button's tag from the cache before the user can tap it, so toggleBookmark
        // always finds a 0 or 1 tag.
        updateBookmarkButton()

        // Topic.valueOf is case-sensitive, unlike the ignoreCase comparisons elsewhere, so a topic
        // string in different case throws IllegalArgumentException here.
        setTitleText(if (!topicStr.equals("-", ignoreCase = true)) Topic.valueOf(
            topicStr
        ).englishTitle else "All Topics")

        // Score and progress are drawn once here and again in onResume. The ad loads come last,
        // after the screen is fully set up.
        updateScore()
        updateProgressBars()
        loadBannerAd()
        loadInterstitialAd()
    }


    override fun onPause()
    {
        super.onPause()

        // Pauses the banner's loading and refresh while the activity is not in front.
        if (adView != null) adView!!.pause()
    }

    override fun onResume()
    {
        super.onResume()
        // The activities opened from this screen can change the score and the stored progress, so
        // both are re-read each time the screen returns. An exception stops the remaining steps
        // and leaves the previous values on screen.
        try {
            updateScore()

            if (adView != null) adView!!.resume()
            // The map is reloaded before the bars are redrawn, so the bars show the fresh counts.
            loadProgressData()
            updateProgressBars()
        }
        catch (ex:Exception){}

    }


    private fun loadProgressData()
    {
        try {
             // "-" stands for all topics, which have no progress data
             if(!topicStr.trim().equals("-", ignoreCase = true))
             {
                // Only the map is replaced; topicWordCount is left as counted in onCreate.
                progressData = getCache()?.getTopicProgress(topicStr.lowercase(Locale.getDefault()))!!
            }
        }
        catch (ex:Exception){}

    }


    // Each row follows the same pattern: the bar's max is the topic's line count, and its progress
    // is the stored count for that row's menu ID. The label shows the count as a rounded
    // percentage. Example: 40 lines and progressData["14"] = 7 gives 7 * 100.0 / 40 = 17.5, which
    // rounds to 18, so the label reads "18%". The 100.0 keeps the division in double; integer
    // division would give 17. A row with no key keeps its layout defaults. An exception skips all
    // rows after it.
    private fun updateProgressBars()
    {
        try {
            // The "-" topic has no progress rows on screen, so nothing is drawn.
            if (topicStr.trim().equals("-", ignoreCase = true)) return

            (findViewById<View>(R.id.prPronunciation) as ProgressBar).max = topicWordCount
            // "14" is the pronunciation menu ID used in onClick; each key below matches the menuID
            // of its row.
            if (progressData.containsKey("14"))
            {
                (findViewById<View>(R.id.prPronunciation) as ProgressBar).progress = progressData["14"]!!
                (findViewById<View>(R.id.pvPronunciation) as TextView).text = "" + Math.round(progressData["14"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prDictation) as ProgressBar).max = topicWordCount
            if (progressData.containsKey("15"))
            {
                (findViewById<View>(R.id.prDictation) as ProgressBar).progress = progressData["15"]!!
                (findViewById<View>(R.id.pvDictation) as TextView).text = "" + Math.round(progressData["15"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prPickAPicture) as ProgressBar).max = topicWordCount
            if (progressData.containsKey("13"))
            {
                (findViewById<View>(R.id.prPickAPicture) as ProgressBar).progress = progressData["13"]!!
                (findViewById<View>(R.id.pvPickAPicture) as TextView).text = "" + Math.round(progressData["13"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prListeningEasy) as ProgressBar).max = topicWordCount
            // Listening easy, medium and hard store their counts under "5", "6" and "7".
            if (progressData.containsKey("5"))
            {
                (findViewById<View>(R.id.prListeningEasy) as ProgressBar).progress = progressData["5"]!!
                (findViewById<View>(R.id.pvListeningEasy) as TextView).text = "" + Math.round(progressData["5"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prListeningMedium) as ProgressBar).max = topicWordCount
            if (progressData.containsKey("6"))
            {
                (findViewById<View>(R.id.prListeningMedium) as ProgressBar).progress = progressData["6"]!!
                (findViewById<View>(R.id.pvListeningMedium) as TextView).text = "" + Math.round(progressData["6"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prListeningHard) as ProgressBar).max = topicWordCount
            if (progressData.containsKey("7"))
            {
                (findViewById<View>(R.id.prListeningHard) as ProgressBar).progress = progressData["7"]!!
                (findViewById<View>(R.id.pvListeningHard) as TextView).text = "" + Math.round(progressData["7"]!! * 100.0 / topicWordCount) + "%"
            }
            // The 1Pic1Word row opens WordGameNewForm, which plays every word of the topic, long
            // ones included, so its bar counts all the topic's lines like the other rows.
            (findViewById<View>(R.id.pr1Pic1Word) as ProgressBar).max = topicWordCount
            if (progressData.containsKey("9"))
            {
                (findViewById<View>(R.id.pr1Pic1Word) as ProgressBar).progress = progressData["9"]!!
                (findViewById<View>(R.id.pv1Pic1Word) as TextView).text = "" + Math.round(progressData["9"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prShuffledWord) as ProgressBar).max = topicWordCount
            if (progressData.containsKey("16"))
            {
                (findViewById<View>(R.id.prShuffledWord) as ProgressBar).progress = progressData["16"]!!
                (findViewById<View>(R.id.pvShuffledWord) as TextView).text = "" + Math.round(progressData["16"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prHangman) as ProgressBar).max = topicWordCount
            if (progressData.containsKey("17"))
            {
                (findViewById<View>(R.id.prHangman) as ProgressBar).progress = progressData["17"]!!
                (findViewById<View>(R.id.pvHangman) as TextView).text = "" + Math.round(progressData["17"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prVocabQuiz) as ProgressBar).max = topicWordCount
            if (progressData.containsKey("10"))
            {
                (findViewById<View>(R.id.prVocabQuiz) as ProgressBar).progress = progressData["10"]!!
                (findViewById<View>(R.id.pvVocabQuiz) as TextView).text = "" + Math.round(progressData["10"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prWordBalloonEasy) as ProgressBar).max = topicWordCount
            // Both word balloon levels are tracked separately under "19" and "20", although they
            // share one activity.
            if (progressData.containsKey("19"))
            {
                (findViewById<View>(R.id.prWordBalloonEasy) as ProgressBar).progress = progressData["19"]!!
                (findViewById<View>(R.id.pvWordBalloonEasy) as TextView).text = "" + Math.round(progressData["19"]!! * 100.0 / topicWordCount) + "%"
            }
            (findViewById<View>(R.id.prWordBalloonMedium) as ProgressBar).max = topicWordCount
            if (progressData.containsKey("20"))
            {
                (findViewById<View>(R.id.prWordBalloonMedium) as ProgressBar).progress = progressData["20"]!!
                (findViewById<View>(R.id.pvWordBalloonMedium) as TextView).text = "" + Math.round(progressData["20"]!! * 100.0 / topicWordCount) + "%"
            }
        }
        catch (ex:Exception){}
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Releases the banner's resources; it is only called when a banner was created.
        if (adView != null) adView!!.destroy()
    }

    private fun closeForm()
    {
        // Back and the back button both just finish the activity and return to the previous
        // screen.
        finish()
    }

    // Builds the banner in code and adds it to the container. NoClassDefFoundError is an Error,
    // not an Exception, so it needs its own catch. In either failure the banner is hidden if it
    // was already created.
    private fun loadBannerAd()
    {
        try
        {
            val layout = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)

            // The ad unit ID has to be set before loadAd.
            adView!!.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
            // Visibility follows the load result: the banner is hidden on failure and shown when
            // an ad arrives.
            adView!!.setAdListener(object : AdListener()
            {
                override fun onAdFailedToLoad(error: LoadAdError)
                {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded()
                {
                    adView!!.visibility = View.VISIBLE
                }
            })

            adView!!.visibility=View.VISIBLE
            // Adds the banner to the container before the request, so a loaded ad appears in place
            // without a further layout step.
            layout.addView(adView)

            val adRequest = AdRequest.Builder().build()
            // The size comes from getAdSize and, like the unit ID, must be set before loadAd.
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        }
        catch (ex: NoClassDefFoundError)
        {
            if(adView!=null)
                adView!!.visibility=View.GONE
        }
        catch (ex: Exception)
        {
            if(adView!=null)
                adView!!.visibility=View.GONE
        }
    }

    // Reads the stored score each time, so the text reflects changes made in the other activities.
    private fun updateScore()
    {
        (findViewById<View>(R.id.score) as TextView).text = ScoreStore.getScore(this).toString()
    }

    // The title is uppercased with the device's default locale.
    private fun setTitleText(title: String)
    {
        (findViewById<View>(R.id.form_title) as TextView).text = title.uppercase(Locale.getDefault())
    }

    private fun loadInterstitialAd()
    {
        try
        {
            // The result arrives through the callback: onAdLoaded stores the instance and
            // onAdFailedToLoad clears it. Until onAdLoaded runs the field is null, and every row opens
            // its activity straight away.
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback()
                {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError)
                    {
                        // The failed load leaves no ad, so the gated rows open their activities
                        // directly.
                        interstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd)
                    {
                        // The qualified this is needed because the callback's parameter has the
                        // same name as the field and would shadow it.
                        this@TopicActionsForm.interstitialAd = interstitialAd
                    }
                }
            )
        }
        catch (ex: NoClassDefFoundError)
        {

        }
        catch (ex: Exception)
        { }
    }

    // Only the button's tag is checked, so it must already hold 0 or 1. The tag and the icon
    // change only when setBookmark returns true; on false, the button stays as it was. A null
    // cache throws at the !!.
    private fun toggleBookmark()
    {
        // The tag is an Any?, so this comparison checks equality against the boxed Int 0.
        if (btnBookmark.tag == 0)
        {
            if (getCache()?.setBookmark(topicStr, true)!!)
            {
                btnBookmark.tag = 1
                btnBookmark.setBackgroundResource(R.drawable.bookmarked)
            }
        }
        else
        {
            if (getCache()?.setBookmark(topicStr, false)!!)
            {
                btnBookmark.tag = 0
                btnBookmark.setBackgroundResource(R.drawable.unbookmarked)
            }
        }
    }

    // Back and bookmark return early. Every other known row sets menuID and falls through to
    // openActivityForMenuId, except the gated rows (23, 13, 7, 9, 16, 82, 22). When an
    // interstitial is held, those rows show it and return, and the activity opens after the ad is
    // dismissed.
    override fun onClick(v: View)
    {
        // some activities show an interstitial first and open once it is dismissed
        when (v.id)
        {
            R.id.backbutton, R.id.relBack ->
            {
                closeForm()
                return
            }
            R.id.btnBookmark ->
            {
                toggleBookmark()
                return
            }
            R.id.relDictionary -> menuID = "0"
            R.id.relPronunciation -> menuID = "14"
            R.id.relDictation -> menuID = "15"
            R.id.relVocabQuiz -> menuID = "10"
            // The relMathHalves row maps to "12", which opens MatchTheHalvesForm.
            R.id.relMathHalves -> menuID = "12"
            R.id.relPuzzle ->
            {
                menuID = "23"
                if (interstitialAd != null)
                {
                    showInterstitialAd()
                    return
                }
            }
            R.id.relPickAPicture ->
            {
                menuID = "13"
                if (interstitialAd != null)
                {
                    showInterstitialAd()
                    return
                }
            }
            R.id.relListeningEasy -> menuID = "5"
            R.id.relListeningMedium -> menuID = "6"
            R.id.relListeningHard ->
            {
                menuID = "7"
                if (interstitialAd != null)
                {
                    showInterstitialAd()
                    return
                }
            }
            R.id.rel1Pic1Word ->
            {
                menuID = "9"
                if (interstitialAd != null)
                {
                    showInterstitialAd()
                    return
                }
            }
            R.id.relShuffledWord ->
            {
                menuID = "16"
                if (interstitialAd != null)
                {
                    showInterstitialAd()
                    return
                }
            }
            R.id.relHangman -> menuID = "17"
            // The two sound match rows use "81" and "82". Both open MatchGameNewForm, with
            // different word counts.
            R.id.relSoundMatchEasy -> menuID = "81"
            R.id.relSoundMatchMedium ->
            {
                menuID = "82"
                if (interstitialAd != null)
                {
                    showInterstitialAd()
                    return
                }
            }
            R.id.relWordBalloonEasy -> menuID = "19"
            R.id.relWordBalloonMedium -> menuID = "20"
            R.id.relWordPicMatch -> menuID = "21"
            R.id.relPicMatch ->
            {
                menuID = "22"
                if (interstitialAd != null)
                {
                    showInterstitialAd()
                    return
                }
            }
            R.id.relOddOneOut -> menuID = "11"
            else ->
            return
        }
        openActivityForMenuId()
    }

    // Every branch forwards the "Topic" string exactly as received, not the lowercased form. A
    // menuID that no branch matches starts nothing.
    private fun openActivityForMenuId()
    {
        when (menuID)
        {
            "0" ->
            {
                val intent = Intent(this, ObjectListForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "5" ->
            {
                val intent = Intent(this, GameEasyForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "6" ->
            {
                val intent = Intent(this, GameMediumForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "7" ->
            {
                val intent = Intent(this, GameHardForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "9" ->
            {
                val intent = Intent(this, WordGameNewForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "10" ->
            {
                val intent = Intent(this, VocabQuizForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "11" ->
            {
                val intent = Intent(this, OddOneOutForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "12" ->
            {
                val intent = Intent(this, MatchTheHalvesForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "13" ->
            {
                val intent = Intent(this, PicturePickForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "14" ->
            {
                val intent = Intent(this, SpeakForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "15" ->
            {
                val intent = Intent(this, DictationForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "16" ->
            {
                val intent = Intent(this, ShuffledWordForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "17" ->
            {
                val intent = Intent(this, HangmanForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "19" ->
            {
                val intent = Intent(this, WordBalloonForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                // Both word balloon rows open the same activity and differ only in "poscount": 1
                // for easy, 2 for medium.
                intent.putExtra("poscount", 1)
                startActivity(intent)
            }
            "20" ->
            {
                val intent = Intent(this, WordBalloonForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                intent.putExtra("poscount", 2)
                startActivity(intent)
            }
            "21" ->
            {
                val intent = Intent(this, WordMatchingForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                // Word matching and picture memory both pass a fixed "words_count" of 8.
                intent.putExtra("words_count", 8)
                startActivity(intent)
            }
            "22" ->
            {
                val intent = Intent(this, PictureMemoryForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                intent.putExtra("words_count", 8)
                startActivity(intent)
            }
            "23" ->
            {
                val intent = Intent(this, PuzzleGameForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                startActivity(intent)
            }
            "81" ->
            {
                // Sound match easy passes 4 words and medium passes 6, to the same activity.
                val intent = Intent(this, MatchGameNewForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                intent.putExtra("words_count", 4)
                startActivity(intent)
            }
            "82" ->
            {
                val intent = Intent(this, MatchGameNewForm::class.java)
                val b = this.intent.extras!!
                intent.putExtra("Topic", b.getString("Topic"))
                intent.putExtra("words_count", 6)
                startActivity(intent)
            }
        }
    }

    // The callback is attached before show, so every outcome of the display reaches it.
    private fun showInterstitialAd()
    {
        if (interstitialAd == null) return
        interstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback()
        {
            override fun onAdDismissedFullScreenContent()
            {
                // The field is cleared and a new load is started. Then the activity for the menuID
                // saved by onClick is opened, so the tapped row still leads to its activity after
                // the ad.
                interstitialAd = null
                loadInterstitialAd()
                openActivityForMenuId()
            }

            // These overrides only clear the field and do not reload. After either one, no further
            // interstitial is held for the rest of this screen's life: only onAdDismissedFullScreenContent
            // and onCreate start a load, and later taps open their activity directly.
            override fun onAdFailedToShowFullScreenContent(adError: AdError)
            {
                interstitialAd = null
            }

            override fun onAdShowedFullScreenContent()
            {
                // Clearing the field once the ad is on screen means a tap made while the ad is up
                // cannot try to show the same instance again.
                interstitialAd = null
            }
        })
        // The safe call is used because the field may already be null by this point.
        interstitialAd?.show(this)
    }

    // First every row that can be switched off is reset to enabled, with its "disabled" overlay
    // hidden. Then the checks below switch off rows for specific topics. Topic names are compared
    // without regard to case. A disabled row is both not enabled and covered by its visible
    // overlay.
    private fun updateTopicButtons()
    {
        findViewById<View>(R.id.relPickAPictureDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relPickAPicture).isEnabled = true

        findViewById<View>(R.id.rel1Pic1WordDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.rel1Pic1Word).isEnabled = true

        findViewById<View>(R.id.relShuffledWordDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relShuffledWord).isEnabled = true

        findViewById<View>(R.id.relHangmanDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relHangman).isEnabled = true

        findViewById<View>(R.id.relVocabQuizDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relVocabQuiz).isEnabled = true

        findViewById<View>(R.id.relWordBalloonDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relWordBalloonEasy).isEnabled = true
        findViewById<View>(R.id.relWordBalloonMedium).isEnabled = true


        findViewById<View>(R.id.relOddOneOutDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relOddOneOut).isEnabled = true

        findViewById<View>(R.id.relPuzzleDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relPuzzle).isEnabled = true

        if (topicStr.equals("-", ignoreCase = true))
        {
            // GONE removes the dictionary row from the layout entirely, unlike the INVISIBLE rows
            // in onCreate.
            findViewById<View>(R.id.relDictionary).visibility = View.GONE

            findViewById<View>(R.id.relOddOneOut).isEnabled = false
            findViewById<View>(R.id.relOddOneOutDisabled).visibility = View.VISIBLE
        }

        // Alphabet, DaysOfWeek and Easter cannot use the picture-pick activity.
        if (topicStr.equals(Topic.Alphabet.name, ignoreCase = true) || topicStr.equals(
                Topic.DaysOfWeek.name, ignoreCase = true
            ) || topicStr.equals(Topic.Easter.name, ignoreCase = true)
        )
        {
            findViewById<View>(R.id.relPickAPicture).isEnabled = false
            findViewById<View>(R.id.relPickAPictureDisabled).visibility = View.VISIBLE
        }

        // Alphabet and DailyRoutines cannot use the 1Pic1Word activity.
        if (topicStr.equals(Topic.Alphabet.name, ignoreCase = true) || topicStr.equals(
                Topic.DailyRoutines.name, ignoreCase = true
            )
        )
        {
            findViewById<View>(R.id.rel1Pic1Word).isEnabled = false
            findViewById<View>(R.id.rel1Pic1WordDisabled).visibility = View.VISIBLE
        }

        // Only Colors switches off the puzzle row.
        if (topicStr.equals(Topic.Colors.name, ignoreCase = true) )
        {
            findViewById<View>(R.id.relPuzzle).isEnabled = false
            findViewById<View>(R.id.relPuzzleDisabled).visibility = View.VISIBLE

        }
        // Alphabet switches off the most rows. Both word balloon levels are disabled, but they
        // share a single overlay.
        if (topicStr.equals(Topic.Alphabet.name, ignoreCase = true))
        {
            findViewById<View>(R.id.relShuffledWord).isEnabled = false
            findViewById<View>(R.id.relShuffledWordDisabled).visibility = View.VISIBLE

            findViewById<View>(R.id.relHangman).isEnabled = false
            findViewById<View>(R.id.relHangmanDisabled).visibility = View.VISIBLE

            findViewById<View>(R.id.relVocabQuiz).isEnabled = false
            findViewById<View>(R.id.relVocabQuizDisabled).visibility = View.VISIBLE

            findViewById<View>(R.id.relWordBalloonEasy).isEnabled = false
            findViewById<View>(R.id.relWordBalloonMedium).isEnabled = false
            findViewById<View>(R.id.relWordBalloonDisabled).visibility = View.VISIBLE

            findViewById<View>(R.id.rel8).visibility = View.GONE
        }
    }

    // Sets both the icon and the tag from the cache's stored state. toggleBookmark later reads
    // this tag, so it is set here, in onCreate, before any tap. A null cache throws at the !!.
    private fun updateBookmarkButton()
    {
        if (getCache()?.isBookmarked(topicStr)!!)
        {
            btnBookmark.tag = 1
            btnBookmark.setBackgroundResource(R.drawable.bookmarked)
        }
        else
        {
            btnBookmark.tag = 0
            btnBookmark.setBackgroundResource(R.drawable.unbookmarked)
        }
    }

}
