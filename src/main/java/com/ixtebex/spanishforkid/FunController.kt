/*
 * Shows vocabulary topics in a grid, each row bound with a Spanish title, an English subtitle, an
 * asset image and a progress bar. onCreate reads the "bookmarked" extra before setupViews, because
 * that flag picks the topic source, and setupViews sets customFont and progressMap before the
 * first adapter binds rows. Typing in the search field rebuilds the adapter from an English-title
 * filter, while the search button's tag tracks whether the field has been opened. Tapping a topic
 * plays its audio and opens TopicActionsForm, and onResume reloads the score and progress so
 * returning from a topic updates the bars.
 */
package com.ixtebex.spanishforkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager

import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.Topic
import app.vocab.TopicProgress
import app.vocab.getAllTopics
import app.vocab.getCache
import app.vocab.initCache
import app.vocab.playAudioFromAssets

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixtebex.spanishforkid.funnyui.CuteLessonsForm
import com.ixtebex.spanishforkid.funnyui.TopicActionsForm

import app.vocab.BaseActivity

import java.util.Locale

import kotlin.math.ceil

class FunController : BaseActivity(), View.OnClickListener {
    private var topics: ArrayList<Topic>? = null
    private var selectedTopic: Topic? = null
    private var gridView: GridView? = null
    private var adapter: TopicAdapter? = null
    /**
     * Progress per topic, keyed by lowercased level name; replaced wholesale by refreshProgress
     * and read by getView at bind time.
     */
    private var progressMap: HashMap<String, TopicProgress>? = null
    private lateinit var textSearch: EditText
    private lateinit var btnSearch: ImageButton
    /**
     * getView reads this, so any bind before setupViews assigns it would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var customFont: Typeface
    private var bookmarked = false
    private lateinit var player: MediaPlayer
    /**
     * Caches a row's three views in row.tag so recycled rows skip findViewById for them.
     */
    class ViewHolder {
        var title: TextView? = null
        var subtitle: TextView? = null
        var image: ImageView? = null
    }

    /**
     * Inner class so getView can read the activity's customFont and progressMap; updateGrid builds
     * a new instance for every list change.
     */
    private inner class TopicAdapter(
        context: Context,
        private val layoutResourceId: Int,
        private val topics: ArrayList<Topic>
    ) : ArrayAdapter<Topic>(context, layoutResourceId, topics) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View
            val holder: ViewHolder

            // A null convertView means a fresh row is inflated and given a holder; otherwise the
            // recycled row's holder is reused and rebound.
            if (convertView == null) {
                val activity = context as Activity
                row = activity.layoutInflater.inflate(layoutResourceId, parent, false)

                holder = ViewHolder()
                holder.title = row.findViewById(R.id.text)
                holder.subtitle = row.findViewById(R.id.textSub)
                holder.image = row.findViewById(R.id.image)

                holder.image!!.maxHeight = 120
                holder.image!!.maxWidth = 120
                row.tag = holder
            } else {
                row = convertView
                holder = row.tag as ViewHolder
            }

            val topic = topics[position]
            holder.title!!.typeface = customFont
            holder.title!!.text = topic.spanishTitle
            holder.subtitle!!.typeface = customFont
            holder.subtitle!!.text = topic.englishTitle

            // Title text shrinks or grows between 12 and 20 sp in 1 sp steps to fit the row.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                holder.title!!, 12, 20, 1, TypedValue.COMPLEX_UNIT_SP
            )

            // Looked up on every bind because the holder does not cache the progress bar.
            val progressBar = row.findViewById<View>(R.id.progressBar) as ProgressBar
            try {
                // Progress is keyed by the topic level name lowercased in the default locale. A
                // null map or missing key throws here and is swallowed below, where the bar is
                // emptied so a recycled row shows no other topic's progress.
                progressBar.max = progressMap!![topic.level.name.lowercase(Locale.getDefault())]!!.max
                progressBar.progress = progressMap!![topic.level.name.lowercase(Locale.getDefault())]!!.progress
            } catch (_: Exception) {
                progressBar.progress = 0
            }

            val uri = Uri.parse("file:///android_asset/images/vocab/${topic.imageName}.png")
            // The loading drawable covers both the wait and a failed load, and the image is
            // decoded at 220x220 pixels.
            Glide.with(this@FunController)
                .load(uri)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.loading)
                        .override(220, 220)
                )
                .into(holder.image!!)

            return row
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Must run before setupViews, which reads topics and progress through getCache.
        initCache(this)

        dpToPixels(120.0)

        val extras = intent.extras
        // The launching intent must carry extras; if the "bookmarked" key is absent, getBoolean
        // returns false and all topics are shown.
        bookmarked = extras!!.getBoolean("bookmarked")

        setupViews()

        (findViewById<View>(R.id.score) as? TextView)?.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        (findViewById<View>(R.id.textMoreLessons) as TextView).setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        (findViewById<View>(R.id.textTopics) as TextView).setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
        findViewById<View>(R.id.relMoreLessons).setOnClickListener(this)
        findViewById<View>(R.id.textMoreLessons).setOnClickListener(this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)

        // Search button
        btnSearch = findViewById<View>(R.id.btnSearch) as ImageButton
        btnSearch.setOnClickListener(this)
        // Tag 0 means the search field has not been opened yet, and tag 1 means it has.
        btnSearch.tag = 0
        textSearch = findViewById<View>(R.id.textSearch) as EditText
        textSearch.setOnClickListener(this)
        textSearch.visibility = View.INVISIBLE
        // Every edit, including the programmatic clear in onClick, rebuilds the grid from the
        // filtered list.
        textSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateGrid(true, s.toString())
            }
        })
        val gridLayout = LinearLayoutManager(this)
        gridLayout.orientation = LinearLayoutManager.HORIZONTAL
    }

    private fun setupViews() {
        // In bookmarked mode the list comes from the cache and can be null, in which case
        // updateGrid leaves the grid empty.
        topics = when (bookmarked) {
            false -> getAllTopics()
            true -> getCache()?.getTopics()
        }
        customFont = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        progressMap = getCache()?.getProgressMap(this, 0)

        gridView = findViewById<View>(R.id.gridView) as? GridView

        updateGrid(false, "")

        // The position indexes the current adapter, which may hold a filtered list, so the topic
        // is taken from the adapter and not from topics.
        gridView!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            selectedTopic = adapter!!.getItem(position)
            playAndOpenTopic()
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate; a failure in either step is swallowed, leaving the old
        // score or progress in place.
        try {
            (findViewById<View>(R.id.score) as TextView).setText(
                ScoreStore.getScore(this).toString()
            )
            refreshProgress()
        } catch (_: Exception) {
        }
    }

    /**
     * isSearching false binds the full list and true binds the filtered one; a null list throws
     * inside the try and leaves the previous adapter in place.
     */
    private fun updateGrid(isSearching: Boolean, search: String) {
        try {
            if (!isSearching) {
                adapter = TopicAdapter(this, R.layout.row_grid, topics!!)
                gridView!!.setAdapter(adapter)
            } else {
                val searchArray = filterTopics(search)
                adapter = TopicAdapter(this, R.layout.row_grid, searchArray!!)
                gridView!!.setAdapter(adapter)
            }
        } catch (e: Exception) {
        } finally {
        }
    }

    /**
     * Matches a case-insensitive substring of the English title only: "AN" matches "Animals". An
     * empty search returns the same topics instance, not a copy.
     */
    private fun filterTopics(search: String): ArrayList<Topic>? {
        if (search.isEmpty()) {
            return topics
        }
        val list = ArrayList<Topic>()
        for (topic in topics!!) {
            if (topic.englishTitle.lowercase(Locale.getDefault())
                    .contains(search.lowercase(Locale.getDefault()))
            ) {
                list.add(topic)
            }
        }
        return list
    }

    /**
     * Rows redraw with the new map because notifyDataSetChanged makes the grid rebind the visible
     * rows.
     */
    private fun refreshProgress() {
        try {
            progressMap = getCache()?.getProgressMap(this, 0)
            adapter?.notifyDataSetChanged()
        } catch (_: Exception) {
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.relMoreLessons, R.id.textMoreLessons -> startActivity(
                Intent(
                    this@FunController,
                    CuteLessonsForm::class.java
                )
            )
            R.id.backbutton, R.id.relBack -> finish()
            R.id.btnSearch -> {
                textSearch.visibility = View.VISIBLE
                findViewById<View>(R.id.textTopics).visibility = View.INVISIBLE
                // The first press opens the field and switches to the remove icon. Later presses
                // keep tag 1 and the field visible, and clear only non-blank text.
                if (btnSearch.tag == 0) {
                    btnSearch.tag = 1
                    btnSearch.setBackgroundResource(R.drawable.removebutton)
                    textSearch.requestFocus()
                } else {
                    if (btnSearch.tag == 1) {
                        val search = textSearch.text.toString()
                        // Whitespace-only text is left as is, so the grid keeps its current
                        // filter.
                        if (!search.trim().equals("", ignoreCase = true))
                            // Clearing fires afterTextChanged with an empty string, which restores
                            // the full list.
                            textSearch.setText("")
                    }
                }
            }
        }
    }

    /**
     * selectedTopic must already be set by the grid click listener; each call creates a new
     * MediaPlayer, and the level name is passed as the "Topic" extra.
     */
    private fun playAndOpenTopic() {
        player = MediaPlayer()
        playAudioFromAssets(this, selectedTopic!!.folder, player)
        val topicIntent = Intent(this, TopicActionsForm::class.java)
        topicIntent.putExtra("Topic", selectedTopic!!.level.name)
        startActivity(topicIntent)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Rounds up: 120 dp at density 1.33 gives 159.6, which becomes 160 px, and at density 2.0 it
     * gives exactly 240.
     */
    fun dpToPixels(dps: Double): Int {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return ceil((dps * metrics.density)).toInt()
    }

    companion object {
    }
}
