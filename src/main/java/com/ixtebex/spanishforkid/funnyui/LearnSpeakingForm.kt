/*
 * Shows speaking topics from the "speaking.txt" asset as a two-column list and opens
 * LearnSpeakingPhrasesForm for the topic that is tapped. In onCreate, readTopics parses the asset
 * into TopicLine records and loadTopics pairs them two at a time into SpeakingTopic rows held in
 * topics. TopicAdapter then draws each row as a left and a right panel. Each panel's tag holds its
 * row's SpeakingTopic, and the side-specific click listener reads it back to pass that side's ID
 * and English title. The screen also shows the stored score and a banner ad, and every back action
 * finishes the activity.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.BaseActivity
import com.ixtebex.spanishforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.io.BufferedReader
import java.io.InputStreamReader
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.initCache

class LearnSpeakingForm : BaseActivity(), View.OnClickListener {

    /**
     * One parsed asset line, with fields in the order readTopics reads them: English title,
     * foreign title, ID, color.
     */
    class TopicLine(
        val en_title: String,
        val fo_title: String,
        val topicID: String,
        val colorCode: String
    )

    /**
     * Stays null until loadTopics fills it, and setupAdapter depends on it being filled first.
     */
    private var topics: ArrayList<SpeakingTopic>? = null
    private lateinit var listView: ListView
    private var adapter: TopicAdapter? = null
    private var adView: AdView? = null

    /**
     * Both typefaces are loaded from the font cache on first use, which is normally inside
     * TopicAdapter.getView.
     */
    private val boldTypeface: Typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }

    private val regularTypeface: Typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this) }

    /**
     * One list row. An empty rightID means the row has no right cell, and getView hides that
     * panel.
     */
    class SpeakingTopic(
        var leftEnTitle: String,
        var leftFoTitle: String,
        var leftID: String,
        leftColor: String,
        var rightEnTitle: String,
        var rightFoTitle: String,
        var rightID: String,
        rightColor: String
    ) {
        // The color is accepted but not stored.
        fun setLeftColor(colorStr: String) {
        }

        // The color is accepted but not stored.
        fun setRightColor(colorStr: String) {
        }
    }

    private fun goBack() {
        finish()
    }

    /**
     * This listener is attached once per inflated row, so it reads the topic from the panel tag at
     * click time rather than capturing it, and that stays correct when rows are recycled.
     */
    private val leftClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val option = v.tag as SpeakingTopic
            val intentForm = Intent(this@LearnSpeakingForm, LearnSpeakingPhrasesForm::class.java)
            intentForm.putExtra("topic_id", option.leftID)
            intentForm.putExtra("title", option.leftEnTitle)
            startActivity(intentForm)
        }
    }

    private val rightClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val option = v.tag as SpeakingTopic
            val intentForm = Intent(this@LearnSpeakingForm, LearnSpeakingPhrasesForm::class.java)
            intentForm.putExtra("topic_id", option.rightID)
            intentForm.putExtra("title", option.rightEnTitle)
            startActivity(intentForm)
        }
    }

    // Pairs consecutive topics into the left and right cells of one row.
    private fun loadTopics() {
        val lines = readTopics(this, "speaking.txt")!!
        topics = ArrayList()
        var topic = SpeakingTopic("", "", "", "", "", "", "", "")
        for ((index, line) in lines.withIndex()) {
            // An empty leftID marks a fresh row that is waiting for its left cell.
            if (topic.leftID == "") {
                topic.leftID = line.topicID
                topic.leftEnTitle = line.en_title
                topic.leftFoTitle = line.fo_title
                topic.setLeftColor(line.colorCode)
                // An odd final line would otherwise never be added. With 5 lines, the rows are
                // (0,1), (2,3) and (4, empty right), and this check adds the last row at index 4.
                if (index == lines.size - 1) {
                    topics?.add(topic)
                }
            } else {
                topic.rightID = line.topicID
                topic.rightEnTitle = line.en_title
                topic.rightFoTitle = line.fo_title
                topic.setRightColor(line.colorCode)
                topics?.add(topic)
                // A new instance is needed because the adapter keeps references to the rows
                // already added.
                topic = SpeakingTopic("", "", "", "", "", "", "", "")
            }
        }
    }

    private fun loadBannerAd() {
        try {
            val adViewContainerMain = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            // The ad stays hidden if loading fails and is shown again once an ad loads.
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            adView!!.visibility = View.VISIBLE
            adViewContainerMain.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The AdMob SDK requires the size to be set before loadAd is called.
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            // This also covers the ads library being absent at runtime, so the screen still works
            // without a banner.
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Needs both listView and topics to be set, which is why onCreate calls it after both have
     * been assigned.
     */
    private fun setupAdapter() {
        try {
            adapter = TopicAdapter(this, R.layout.row_speaking_topic, topics!!)
            listView.adapter = adapter
        } catch (e: Exception) { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_learn_speaking)
        initCache(this)
        val formTitle = findViewById<View>(R.id.form_title) as TextView
        formTitle.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        val score = findViewById<View>(R.id.score) as? TextView
        score?.typeface = boldTypeface

        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)

        // listView is lateinit, so it must be assigned before setupAdapter touches it.
        listView = findViewById<View>(R.id.lstList) as ListView
        loadTopics()
        setupAdapter()
        showScore()
        loadBannerAd()
    }

    /**
     * Each item fills one whole row, with one SpeakingTopic across two panels.
     */
    private inner class TopicAdapter(
        context: Context,
        layoutResourceId: Int,
        private val items: ArrayList<SpeakingTopic>
    ) : ArrayAdapter<SpeakingTopic>(context, layoutResourceId, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            val holder: TopicViewHolder?

            if (row == null) {
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.row_speaking_topic, null)
                holder = TopicViewHolder().apply {
                    txtLeftTitle = row.findViewById(R.id.txtLeftTitle)
                    txtLeftSubtitle = row.findViewById(R.id.txtLeftSubtitle)
                    txtRightTitle = row.findViewById(R.id.txtRightTitle)
                    txtRightSubtitle = row.findViewById(R.id.txtRightSubtitle)
                    relLeftPanel = row.findViewById(R.id.relLeftPanel)
                    // Click listeners are attached only when a view is inflated. Recycled views
                    // keep theirs, and only the tags change.
                    relLeftPanel.setOnClickListener(leftClickListener)
                    relRightPanel = row.findViewById(R.id.relRightPanel)
                    relRightPanel.setOnClickListener(rightClickListener)
                }
                row.tag = holder
            } else {
                // A recycled row carries its holder in its tag, which avoids repeated findViewById
                // lookups.
                holder = row.tag as TopicViewHolder?
            }

            val topic = items[position]
            // Both panels share the same row object, and the listener tied to each panel picks its
            // side's fields.
            holder?.relLeftPanel?.tag = topic
            holder?.relRightPanel?.tag = topic

            // The foreign title is shown as the bold heading, and the English title is shown
            // beneath it as the subtitle.
            holder?.txtLeftTitle?.text = topic.leftFoTitle
            holder?.txtLeftTitle?.typeface = boldTypeface
            holder?.txtLeftSubtitle?.text = topic.leftEnTitle
            holder?.txtLeftSubtitle?.typeface = regularTypeface

            holder?.txtRightTitle?.text = topic.rightFoTitle
            holder?.txtRightTitle?.typeface = boldTypeface
            holder?.txtRightSubtitle?.text = topic.rightEnTitle
            holder?.txtRightSubtitle?.typeface = regularTypeface

            // This resets visibility because a recycled view may have been hidden for an earlier
            // odd last row. INVISIBLE, unlike GONE, keeps the panel's space so the left cell keeps
            // its width.
            holder?.relRightPanel?.visibility = View.VISIBLE
            if (topic.rightID == "") {
                holder?.relRightPanel?.visibility = View.INVISIBLE
            }

            return row!!
        }
    }

    /**
     * Caches the six views of one inflated row. It is stored in the row's tag.
     */
    private class TopicViewHolder {
        lateinit var txtLeftTitle: TextView
        lateinit var txtLeftSubtitle: TextView
        lateinit var relLeftPanel: RelativeLayout

        lateinit var txtRightTitle: TextView
        lateinit var txtRightSubtitle: TextView
        lateinit var relRightPanel: RelativeLayout
    }

    // Each non-comment line holds en_title|fo_title|topicID|colorCode.
    private fun readTopics(context: Context, fileName: String): ArrayList<TopicLine>? {
        return try {
            val result = ArrayList<TopicLine>()
            val assetManager = context.assets
            val inputStream = assetManager.open(fileName)
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line = reader.readLine()
            while (line != null) {
                // Blank lines and lines starting with "//" (after trimming) are skipped.
                if (!line.trim().startsWith("//") && line.trim().length > 0) {
                    // A line with fewer than four '|'-separated fields throws here, and the catch
                    // then returns null for the whole file instead of a partial list.
                    val parts = line.split('|')
                    result.add(
                        TopicLine(
                            parts[0].trim(),
                            parts[1].trim(),
                            parts[2].trim(),
                            parts[3].trim()
                        )
                    )
                }
                line = reader.readLine()
            }
            reader.close()
            inputStream.close()
            result
        } catch (e: Exception) {
            // Any failure, whether opening, reading or parsing, yields null rather than an empty
            // list.
            null
        }
    }

    /**
     * Shows the value from ScoreStore at creation time only, since nothing here refreshes it
     * later.
     */
    private fun showScore() {
        (findViewById<View>(R.id.score) as TextView).text = ScoreStore.getScore(this).toString()
    }

    /**
     * The back arrow and its surrounding layout share one handler, so either one closes the
     * screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton -> goBack()
            R.id.relBack -> goBack()
        }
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

    /**
     * System back goes through the same path as the on-screen back controls.
     */
    override fun onBackPressed() {
        goBack()
    }
}
