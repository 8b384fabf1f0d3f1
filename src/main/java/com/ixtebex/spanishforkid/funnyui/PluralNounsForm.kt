/*
 * Shows a scrollable list of nouns. Each row pairs a singular and a plural form, and each form has
 * an image and a button that play its sound from assets. onCreate reads every record from a
 * pipe-separated asset file into items and hands that list to an inner ArrayAdapter that binds the
 * rows. It then shows the stored score and builds a banner ad. Row views carry their sound
 * filename in their tag, so one shared click listener serves all four controls per row. The ad
 * view follows the activity through pause, resume and destroy, and every back action finishes the
 * activity.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ixtebex.spanishforkid.R
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.loadVocabImage
import app.vocab.playAudioFromAssets

class PluralNounsForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var items: ArrayList<PluralNounItem>
    private lateinit var adapter: PluralAdapter
    private lateinit var listView: ListView
    private lateinit var fontBold: Typeface
    private var adView: AdView? = null
    private lateinit var player: MediaPlayer

    /**
     * The view's tag holds the asset filename set in getView; each tap assigns a new MediaPlayer
     * to player and passes it to playAudioFromAssets.
     */
    private val playClickListener = View.OnClickListener { v ->
        val filename = v.tag.toString()
        player = MediaPlayer()
        playAudioFromAssets(applicationContext, filename, player)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_plural)
        // fontBold must be set before any row is bound, because getView reads it; the !! throws if
        // the cache returns null.
        fontBold = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", applicationContext)!!
        FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", applicationContext)!!
        listView = findViewById(R.id.lstList)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)

        // loadData must run before setupList, since the adapter is built from items and reading
        // the lateinit earlier would throw.
        loadData()
        setupList()
        updateScore()
        setupAd()
    }

    private fun closeForm() {
        finish()
    }

    // Each line: imageSingular|imagePlural|singular|singularPro|singularSound|plural|pluralPro|pluralSound;
    // lines starting with "//" are skipped.
    private fun loadData() {
        items = ArrayList()
        assets.open("data/plural.txt").bufferedReader().useLines { lines ->
            for (rawLine in lines) {
                if (rawLine.isNotEmpty()) {
                    val line = rawLine.trim()
                    if (!line.startsWith("//")) {
                        // A line such as a|b|c|d|e|f|g|h splits into eight parts that map in order
                        // onto the constructor; a line with fewer than eight fields throws
                        // IndexOutOfBoundsException out of onCreate.
                        val part = line.split("|")
                        items.add(PluralNounItem(
                            part[0], part[1], part[2], part[3],
                            part[4], part[5], part[6], part[7]
                        ))
                    }
                }
            }
        }
    }

    private fun setupAd() {
        try {
            val adContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this).apply {
                setAdUnitId("ca-app-pub-0000000000000000/0000000000")
                // The listener hides the banner when a load fails and shows it once an ad arrives.
                setAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) { adView!!.visibility = View.GONE }
                    override fun onAdLoaded() { adView!!.visibility = View.VISIBLE }
                })
                visibility = View.VISIBLE
            }
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd is called.
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun setupList() {
        try {
            // Any failure here is swallowed, and the screen then has no rows.
            adapter = PluralAdapter(this, R.layout.row_plural, items)
            listView.adapter = adapter
        } catch (e: Exception) {}
    }

    /**
     * The score is read fresh on each call; onResume calls this again, so returning to the screen
     * shows the current value.
     */
    private fun updateScore() {
        (findViewById<View>(R.id.score) as TextView).text = ScoreStore.getScore(this).toString()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> closeForm()
        }
    }

    /**
     * Back skips the default handling and goes through closeForm like the on-screen back controls.
     */
    override fun onBackPressed() { closeForm() }

    override fun onDestroy() { super.onDestroy(); adView?.destroy() }

    override fun onPause() { super.onPause(); adView?.pause() }

    override fun onResume() {
        super.onResume()
        try { updateScore(); adView?.resume() } catch (e: Exception) {}
    }

    /**
     * singularPro and pluralPro are plain parameters without val, so they are accepted but not
     * kept as properties.
     */
    class PluralNounItem(
        val imageSingular: String,
        val imagePlural: String,
        val singular: String,
        singularPro: String,
        val singularSound: String,
        val plural: String,
        pluralPro: String,
        val pluralSound: String
    )

    private inner class PluralAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<PluralNounItem>
    ) : ArrayAdapter<PluralNounItem>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder
            // The holder and the four click listeners are set up only when a row is inflated;
            // recycled rows get their holder back from the row's tag.
            if (view == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.row_plural, null)
                holder = ViewHolder().apply {
                    imageSingular = view!!.findViewById(R.id.imageSingular)
                    imagePlural = view.findViewById(R.id.imagePlural)
                    btnSingular = view.findViewById(R.id.btnSingular)
                    btnPlural = view.findViewById(R.id.btnPlural)
                    imageSingular.setOnClickListener(playClickListener)
                    btnSingular.setOnClickListener(playClickListener)
                    imagePlural.setOnClickListener(playClickListener)
                    btnPlural.setOnClickListener(playClickListener)
                }
                // The row's own tag holds the holder, while the tags of its child views hold sound
                // filenames.
                view!!.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val item = items[position]
            if (item != null) {
                val face = fontBold
                holder.btnSingular.typeface = face
                // The playClickListener reads this tag as the file to play, so each button and
                // image must carry the sound for the form it shows.
                holder.btnSingular.tag = item.singularSound
                holder.btnSingular.text = item.singular
                holder.btnPlural.typeface = face
                holder.btnPlural.tag = item.pluralSound
                holder.btnPlural.text = item.plural
                holder.imageSingular.tag = item.singularSound
                holder.imageSingular.tag = item.singularSound
                // Both images are requested at 150 by 150 for every bind, including recycled rows.
                loadVocabImage(applicationContext, holder.imageSingular, item.imageSingular, 150, 150)
                holder.imagePlural.tag = item.pluralSound
                holder.imagePlural.tag = item.pluralSound
                loadVocabImage(applicationContext, holder.imagePlural, item.imagePlural, 150, 150)
            }
            return view!!
        }
    }

    /**
     * Caches the four child lookups so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        lateinit var imageSingular: ImageButton
        lateinit var imagePlural: ImageButton
        lateinit var btnSingular: Button
        lateinit var btnPlural: Button
    }
}
