/*
 * Shows the phrases of one topic as a list and plays each phrase's recorded audio when its row is
 * tapped. onCreate reads the topic id, and loadPhrases then parses a text asset named after that
 * topic into SpeakingPhrase items that PhraseAdapter binds to the ListView. A tap looks up the
 * row's item from the view tag and builds an audio asset name from the same topic id, and
 * playPhrase highlights that row until playback completes. The phrases list, the adapter and the
 * isPlaying flag are shared between the adapter, the click listener and the player callbacks, so
 * loadPhrases must run before any row can be tapped.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader.FontCache
import app.vocab.ScoreStore
import app.vocab.getAdSize
import com.ixtebex.spanishforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class LearnSpeakingPhrasesForm : AppCompatActivity(), OnClickListener {
    private var phrases: ArrayList<SpeakingPhrase>? = null
    private var listView: ListView? = null
    private var adapter: PhraseAdapter? = null

    private var adView: AdView? = null

    // The item below is used to play the voice
    private var isPlaying = false
    /**
     * A new player is created for each playback and released in its completion callback, so this
     * field only refers to the most recent one.
     */
    private lateinit var player: MediaPlayer

    /**
     * These typefaces are lazy, so the font cache is first asked for them during onCreate or the
     * first row bind, after the activity has a context.
     */
    private val boldTypeface by lazy { FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }
    private val regularTypeface by lazy { FontCache.getTypeface("fonts/Dosis-Regular.ttf", this) }

    /**
     * This id is the shared prefix for both the phrase text asset and every audio file name, so it
     * must be set before loadPhrases or any click.
     */
    private var topicId: String = ""
    /**
     * An empty phraseID marks a section label rather than a playable phrase; index stays -1 until
     * getView binds the item and records its list position.
     */
    class SpeakingPhrase(val phraseEn: String, val phraseFo: String, val phraseID: String, var isHighlighted: Boolean, var index: Int);

    private inner class PhraseAdapter internal constructor(
        context: Context,
        resource: Int,
        private val items: ArrayList<SpeakingPhrase>
    ) :
        ArrayAdapter<SpeakingPhrase>(context, resource, items) {

        /**
         * Rows are recycled through the PhraseViewHolder kept in the view tag, and the click
         * listener is attached only when a row is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val view: View
            val viewHolder: PhraseViewHolder?
            var root = convertView
            if (root == null) {

                val inflater =
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                root = inflater.inflate(R.layout.row_speaking_phrase, null)
                viewHolder = PhraseViewHolder()
                viewHolder.txtPhrase = root!!.findViewById<TextView>(R.id.txtPhrase)
                viewHolder.txtSubPhrase = root.findViewById<TextView>(R.id.txtSubPhrase)
                viewHolder.relPhrase = root!!.findViewById<LinearLayout>(R.id.relPhrase)
                viewHolder.relPhrase!!.setOnClickListener(itemClickListener)
                viewHolder.txtLabel = root.findViewById<TextView>(R.id.txtLabel)

                root.tag = viewHolder
            } else
                viewHolder = root!!.tag as PhraseViewHolder?

            view = root

            val item = items[position]

            // The click handler passes this stored position to playPhrase, which uses it to find
            // the item again in phrases for highlighting.
            item.index = position
            if (item.phraseID != "") {
                viewHolder?.relPhrase?.tag = item
                viewHolder?.relPhrase?.visibility = View.VISIBLE
                viewHolder?.txtLabel?.visibility = View.INVISIBLE
                viewHolder?.txtPhrase?.typeface = boldTypeface
                viewHolder?.txtPhrase?.text = item.phraseFo
                viewHolder?.txtSubPhrase?.text = item.phraseEn
                viewHolder?.txtSubPhrase?.typeface = regularTypeface
                // The default background is set on every bind before the highlight check, so a
                // recycled row never keeps the highlight of a previous item.
                viewHolder?.relPhrase?.setBackgroundColor(Color.parseColor("#757577"))
                if (item.isHighlighted) {
                    viewHolder?.relPhrase?.setBackgroundColor(Color.parseColor("#CD7EE0"))

                }
            } else {
                // Label rows hide the phrase block but keep its space (INVISIBLE, not GONE), so
                // they show only the English text in txtLabel.
                viewHolder?.relPhrase?.visibility = View.INVISIBLE
                viewHolder?.txtLabel?.visibility = View.VISIBLE
                viewHolder?.txtLabel?.text = item.phraseEn

            }

            return view
        }

    }

    private class PhraseViewHolder {
        lateinit var txtPhrase: TextView
        lateinit var txtSubPhrase: TextView
        lateinit var relPhrase: LinearLayout


        lateinit var txtLabel: TextView

    }

    /**
     * For topicId "animals" and phraseID "3" this builds "animals.3.mp3", which playPhrase opens
     * under the speaking_audios asset folder.
     */
    private val  itemClickListener: OnClickListener = object : OnClickListener {

        override fun onClick(v: View) {
            val phrasePlay: SpeakingPhrase = v.tag as SpeakingPhrase
            val sentenceID = topicId + "." + phrasePlay.phraseID + ".mp3"
            playPhrase(sentenceID, phrasePlay.index)
        }
    }

    private fun closeForm() {
        finish()
    }

    /**
     * Any failure while creating or loading the banner, including a missing class at runtime, is
     * caught and only hides the ad view, so the screen still works without ads.
     */
    private fun setupAds() {
        try {
            val adViewContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.

                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    adView!!.visibility = View.GONE
                }
            }

            adView!!.visibility = View.VISIBLE
            adViewContainer.addView(adView)

            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd because the request needs a size to load.
            adView!!.adSize = getAdSize(this)
            adView!!.loadAd(adRequest)

        } catch (e: java.lang.NoClassDefFoundError) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }

        } catch (ex: Exception) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }

        }

    }

    /**
     * If reading fails, readPhrasesFile returns null and the !! throws inside this try, so the
     * list is simply left without an adapter.
     */
    private fun loadPhrases() {
        try {
            phrases = readPhrasesFile(this, "speaking/$topicId.txt")
            adapter = PhraseAdapter(this, R.layout.row_speaking_phrase, phrases!!)
            listView!!.adapter = adapter

        } catch (ex: Exception) {
        }
    }
    /**
     * Lines starting with // and blank lines are skipped. A line with a | is split untrimmed as
     * id|English|foreign, so "1|Hello|Hola" gives id "1", English "Hello", foreign "Hola". Any
     * other line becomes a label item holding its trimmed text. Any exception returns null instead
     * of a partial list.
     */
    private fun readPhrasesFile(
        context: Context,
        filePath: String?
    ): java.util.ArrayList<SpeakingPhrase>? {
        try {

            val list: java.util.ArrayList<SpeakingPhrase> = java.util.ArrayList<SpeakingPhrase>()
            var line: String
            val input: InputStream
            var phrase: SpeakingPhrase
            input = context.assets.open(filePath!!)
            val reader = BufferedReader(InputStreamReader(input))
            while (true) {
                line = reader.readLine() ?: break
                val trimLine: String = line.trim()
                if (trimLine.startsWith("//")) {
                    continue
                } else if (trimLine == "") {
                    continue
                }
                val phraseEntry = line.split('|')
                if (phraseEntry.size > 1) {
                    val phraseID = phraseEntry[0]
                    val phraseEn = phraseEntry[1]
                    val phraseFo = phraseEntry[2]
                    phrase = SpeakingPhrase(phraseEn, phraseFo, phraseID, false, -1);
                } else {
                    phrase = SpeakingPhrase(trimLine, "", "", false, -1);
                }


                list.add(phrase)
            }
            reader.close()
            input.close()
            return list
        } catch (ex: java.lang.Exception) {
            return null
        }
    }
    /**
     * The score comes from ScoreStore and is shown read-only; it is set once, when onCreate calls
     * this.
     */
    private fun showScore() {
        val score = this.findViewById<View>(R.id.score) as TextView
        score.text = ScoreStore.getScore(this).toString()
    }


    /**
     * Taps are ignored while isPlaying is true, so only one phrase plays at a time. Playback
     * starts from the prepared callback after prepareAsync, and the completion callback clears the
     * flag, releases the player and removes the row highlight.
     */
    fun playPhrase(sentenceID: String, index: Int) {
        try {
            if (isPlaying) {
                return
            }

            isPlaying = true
            phrases!![index].isHighlighted = true;

            // The adapter is refreshed so getView repaints the tapped row in the highlight colour
            // before the audio starts.
            adapter!!.notifyDataSetChanged()


            player = MediaPlayer()
            player.setOnCompletionListener { mp ->
                isPlaying = false

                mp.release()

                phrases!![index].isHighlighted = false;
                adapter!!.notifyDataSetChanged()
            }


            player.setOnPreparedListener { mp -> mp.start() }

            val afd = assets.openFd("speaking_audios/" + sentenceID)
            player.setDataSource(
                afd!!.fileDescriptor, afd.startOffset,
                afd.length
            )
            // The asset descriptor is closed once its offset and length have been handed to the
            // player.
            afd.close()

            player.prepareAsync()

        } catch (ex: Exception) {
            // On any error the flag and highlight are reset here, because the completion callback
            // will never fire.
            isPlaying = false
            phrases!![index].isHighlighted = false;
            adapter!!.notifyDataSetChanged()

        }
    }


    /**
     * Back simply finishes the activity, the same as the two back controls handled in onClick.
     */
    override fun onBackPressed() {
        closeForm()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> closeForm()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_learn_speaking_phrases)

        // Both the topic_id and title extras are required; a missing topic_id throws here before
        // any layout lookup.
        val bundle = intent.extras!!
        topicId = bundle.getString("topic_id")!!

        val title = findViewById<View>(R.id.form_title) as TextView
        title.setTypeface(FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        val score = this.findViewById<View>(R.id.score) as? TextView
        score?.setTypeface(boldTypeface)
        title.text = intent.extras!!.getString("title")

        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)

        listView = this.findViewById<View>(R.id.lstList) as ListView

        // Phrases are loaded after listView is found, because loadPhrases assigns the adapter to
        // it.
        loadPhrases()
        showScore()
        setupAds()

    }


    public override fun onDestroy() {
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
    }

}
