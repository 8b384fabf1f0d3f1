/*
 * Shows one topic's vocabulary as a grid of word, phonetic and picture cells, with an optional
 * large topic picture above it and a banner ad. The topic name arrives in the launching intent's
 * "Topic" extra and drives everything: the large image file, the title taken from the Topic enum,
 * the word list, and the audio key played when the large image is tapped. onCreate sets the layout
 * before init runs, because init looks up its views and points their click listeners at this
 * activity's onClick. Tapping a grid cell plays that word's sound and runs a rubber-band animation
 * on the cell. The ad view follows the activity's pause, resume and destroy calls.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.bumptech.glide.request.RequestOptions
import app.vocab.FontLoader
import app.vocab.VocabWord
import app.vocab.getAdSize
import app.vocab.ScoreStore.getScore
import app.vocab.getTopicImage
import app.vocab.getTopicKey
import app.vocab.getTopicWords
import app.vocab.playAudioFromAssets
import app.vocab.playWordSound
import app.vocab.BaseActivity
import java.util.Locale

class ObjectListForm : BaseActivity(), View.OnClickListener {
    private lateinit var topic: String
    private lateinit var gridView: GridView
    private var adView: AdView? = null
    /**
     * Loaded on first use and then reused by every cell the adapter binds, so the font lookup
     * happens once per activity rather than once per row.
     */
    private val typeface: Typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }
    private lateinit var adapter: GridAdapter
    private var largeImageLayout: RelativeLayout? = null
    private var imageLarge: ImageView? = null
    /**
     * Replaced by a new MediaPlayer on each grid tap and each large-image tap, so it holds
     * whichever one was created last.
     */
    private lateinit var player: MediaPlayer

    private fun closeForm() {
        finish()
    }

    private fun init() {
        findViewById<TextView>(R.id.form_title).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        val backButton = findViewById<ImageButton>(R.id.backbutton)
        backButton.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        // Both the extras bundle and the "Topic" string must be present; if either is missing,
        // this line throws and the grid is never built.
        topic = intent.extras!!.getString("Topic")!!
        // No topic-specific setup
        when (topic.lowercase(Locale.getDefault())) {
            "flags" -> {}
            "landmarks" -> {}
        }
        largeImageLayout = findViewById(R.id.relLargeImage)
        imageLarge = findViewById(R.id.imgLarge)
        imageLarge?.setOnClickListener(this)

        // Setup large image
        val largeImage = getTopicImage(topic)
        // An empty name from getTopicImage means the topic has no large picture, so its layout is
        // hidden and nothing is loaded.
        if (largeImage.isNotEmpty()) {
            setLargeImageHidden(false)
            val options = RequestOptions()
            options.override(360, 200)

            Glide.with(this)
                .load(Uri.parse("file:///android_asset/images/large_images/$largeImage"))
                .apply(options)
                .into(imageLarge!!)
        } else {
            setLargeImageHidden(true)
        }

        // Get all child object for this topic
        gridView = findViewById(R.id.gridView)
        // Topic.valueOf needs the extra to match an enum constant name exactly, including case;
        // any other string throws IllegalArgumentException.
        val gridHeader = Topic.valueOf(topic).englishTitle
        setTitle(gridHeader)
        showScore()
        val words = getTopicWords(this, topic)
        adapter = GridAdapter(this, R.layout.row_grid_objectlist, words)
        gridView.adapter = adapter
        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The adapter position indexes the same word list the grid displays, so the tapped
                // cell's VocabWord is the one whose sound is played.
                player = MediaPlayer()
                val selectedWord = adapter.getItem(position) as VocabWord
                playWordSound(this@ObjectListForm, selectedWord, null, player)
                try {
                    val animationDuration = 600
                    val techniques = Techniques.RubberBand
                    YoYo.with(techniques)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(animationDuration.toLong())
                        .repeat(0)
                        .withListener(NoopAnimatorListener())
                        .playOn(view)
                } catch (e: Exception) {
                }
            }
        }

        // Ad setup is wrapped so that a missing ads class or any setup error hides the ad view and
        // leaves the rest of the screen working.
        try {
            val adViewContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            // The banner stays visible after a successful load and is removed from the layout with
            // GONE if loading fails.
            val adListener: AdListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.adListener = adListener
            adView!!.visibility = View.VISIBLE
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder()
                .build()
            // The ad size is set before loadAd, because an AdView needs its size before a request
            // is made.
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Does nothing when the layout has no relLargeImage view; GONE also frees the space the
     * picture would take.
     */
    private fun setLargeImageHidden(isHidden: Boolean) {
        if (largeImageLayout != null) {
            largeImageLayout!!.visibility = if (isHidden) View.GONE else View.VISIBLE
        }
    }

    private fun playAudio(audioItem: String) {
        player = MediaPlayer()
        playAudioFromAssets(this, audioItem, player)
    }

    /**
     * Writes to the form_title view in upper case using the default locale, so for example
     * "Animals" is shown as "ANIMALS".
     */
    private fun setTitle(title: String) {
        val titleView = findViewById<View>(R.id.form_title) as TextView
        title.uppercase(Locale.getDefault()).also { titleView.text = it }
    }

    /**
     * The score is read once, during init, so the number shown does not change while this screen
     * is open.
     */
    private fun showScore() {
        val score = findViewById<TextView>(R.id.score)
        score.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        score.text = getScore(this).toString()
    }

    // List adapter
    inner class GridAdapter(
        context: Context?,
        private val layoutResourceId: Int,
        private val data: ArrayList<VocabWord>?
    ) : ArrayAdapter<VocabWord>(context!!, layoutResourceId, data!!) {
        /**
         * When a row is first inflated, its child views are cached in a ViewHolder stored as the
         * row's tag. A recycled convertView reuses that holder instead, so every field below is
         * rebound on each call to avoid showing an old cell's data.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            val holder: ViewHolder
            if (row == null) {
                // The context is the activity passed in from init, so this cast yields that
                // activity's layout inflater.
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder()
                holder.text = row!!.findViewById<View>(R.id.text) as TextView
                holder.phonetic = row.findViewById<View>(R.id.phonetic) as TextView
                holder.image = row.findViewById<View>(R.id.image) as ImageView
                holder.setTextContainer(row.findViewById<View>(R.id.relTextContainer) as RelativeLayout)
                holder.setContainer(row.findViewById<View>(R.id.relContainer) as RelativeLayout)
                holder.image!!.maxHeight = 120
                holder.image!!.maxWidth = 120
                row.tag = holder
            } else {
                holder = row.tag as ViewHolder
            }
            // Reads from the constructor's list, which is the same list handed to ArrayAdapter, so
            // positions match getItem.
            val word = data!![position]

            holder.text!!.text = word.word
            holder.text!!.typeface = typeface

            holder.phonetic!!.text = word.phonetic
            holder.phonetic!!.typeface = typeface

            // Load image
            val options = RequestOptions()
            // The same drawable is used while loading and on failure, so a vocab image that cannot
            // be loaded keeps showing the loading picture.
            options.placeholder(R.drawable.loading)
            options.error(R.drawable.loading)
            options.override(170, 170)

            val imageUrl = "file:///android_asset/images/vocab/" + word.imageName + ".png"
            Glide.with(this@ObjectListForm)
                .load(Uri.parse(imageUrl))
                .apply(options)
                .into(holder.image!!)

            return row
        }
    }

    /**
     * Holds one grid row's text, phonetic and image views so that getView can skip repeated
     * findViewById lookups on recycled rows.
     */
    class ViewHolder {
        var text: TextView? = null
        var phonetic: TextView? = null
        var image: ImageView? = null

        fun setContainer(relativeLayout: RelativeLayout?) {}
        fun setTextContainer(relativeLayout: RelativeLayout?) {}
    }

    /**
     * The back button and the relBack area around it both finish the activity. Tapping the large
     * image plays the topic's audio, chosen by getTopicKey(topic).
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> {
                closeForm()
                return
            }
            R.id.imgLarge -> playAudio(getTopicKey(topic))
            else -> {
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_objectlist)
        init()
    }

    /**
     * adView is still null if ad setup failed before the view was created, so in that case nothing
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            adView?.destroy()
        } catch (_: Exception) {
        }
    }

    /**
     * Back presses go straight to finish through closeForm.
     */
    override fun onBackPressed() {
        closeForm()
    }

    /**
     * The banner is paused here and resumed in onResume, in step with the activity.
     */
    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }
}
