/*
 * Shows a list of four maths lessons and opens the matching lesson screen when one is tapped. Each
 * row shows a title, an uppercased subtitle and an icon loaded from bundled assets. onCreate wires
 * the views, then fills the lesson list, binds the adapter, shows the stored score and sets up a
 * banner ad, in that order. A row tap stores selectedLesson, and startLesson then reads its level
 * to choose the activity and extra. The banner follows the activity's pause, resume and destroy
 * calls, and the score is read again on every resume.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.initCache

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ixtebex.spanishforkid.R

import java.util.Locale

class MathsForm : AppCompatActivity(), View.OnClickListener {

    private lateinit var listView: ListView
    private lateinit var adapter: LessonAdapter
    /**
     * Lazy, so the font is fetched on first use after the activity exists; the score label and
     * every list row share this one instance.
     */
    private val typeface: Typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }
    private var adView: AdView? = null
    /**
     * populateLessons replaces this list, and the adapter wraps whatever instance it holds when
     * bound, so populateLessons must run before bindAdapter.
     */
    private var lessons = ArrayList<MathsLesson>()
    /**
     * Written by the item click just before startLesson reads it; while null, startLesson returns
     * without starting anything.
     */
    private var selectedLesson: MathsLesson? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_maths)
        initCache(this)

        val titleView = findViewById<TextView>(R.id.form_title)
        titleView.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        val scoreLabel = findViewById<View>(R.id.score) as? TextView
        scoreLabel?.setTypeface(typeface)

        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        listView = findViewById(R.id.lstList)
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedLesson = listView.getItemAtPosition(position) as MathsLesson
                startLesson()
            }
        }

        // Lessons must exist before the adapter is built, and updateScore needs the score view
        // already found by setContentView.
        populateLessons()
        bindAdapter()
        updateScore()
        setupAds()
    }

    private fun populateLessons() {
        lessons = ArrayList()
        lessons.add(MathsLesson(1, "COUNTING - Level 1", "Kindergarten Math", "maths_count_one"))
        lessons.add(MathsLesson(2, "COUNTING - Level 2", "Kindergarten Math", "maths_count_two"))
        lessons.add(MathsLesson(3, "COUNTING - Level 3", "Kindergarten Math", "maths_count_three"))
        // The level here is a routing key, not a difficulty: 8 sends the user to the calculating
        // screen.
        lessons.add(MathsLesson(8, "CALCULATING", "Kindergarten Math", "maths_calculating"))
    }

    private fun bindAdapter() {
        try {
            adapter = LessonAdapter(this, R.layout.row_maths, lessons)
            listView.adapter = adapter
        } catch (ignored: Exception) {
        }
    }

    private fun startLesson() {
        val lesson = selectedLesson ?: return
        // Levels 1 to 3 open the counting screen with the same level as extra, e.g. level 2 gives
        // "level"=2, while level 8 opens the calculating screen with "level"=1; any other level
        // starts nothing.
        when (lesson.level) {
            1 -> startActivity(Intent(this, MathsCountingForm::class.java).putExtra("level", 1))
            2 -> startActivity(Intent(this, MathsCountingForm::class.java).putExtra("level", 2))
            3 -> startActivity(Intent(this, MathsCountingForm::class.java).putExtra("level", 3))
            8 -> startActivity(Intent(this, MathsCalculatingForm::class.java).putExtra("level", 1))
        }
    }

    private fun updateScore() {
        // Called from onCreate and again from onResume, so returning from a lesson shows the score
        // as ScoreStore now reports it.
        findViewById<TextView>(R.id.score).text = ScoreStore.getScore(this).toString()
    }

    /**
     * NoClassDefFoundError is an Error rather than an Exception, so it needs its own catch; in
     * both catches the banner is hidden if it was already created.
     */
    private fun setupAds() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView?.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView?.setAdListener(object : AdListener() {
                // onAdFailedToLoad hides the banner and onAdLoaded shows it again, so the
                // visibility follows the last callback received.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    adView?.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView?.visibility = View.VISIBLE
                }
            })
            // Shown before loading finishes; the listener hides it again if the load fails.
            adView?.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set after the view joins its container and before loadAd, since the
            // Mobile Ads SDK needs the size and unit ID set before a load.
            adView?.setAdSize(getAdSize(this))
            adView?.loadAd(adRequest)
        } catch (error: NoClassDefFoundError) {
            // Ads library unavailable: hide the banner
            adView?.visibility = View.GONE
        } catch (error: Exception) {
            adView?.visibility = View.GONE
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Destroys the banner after the activity's own teardown; adView stays null if setupAds
        // failed before creating it, so the safe call skips it.
        adView?.destroy()
    }

    public override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    public override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so on first launch the score is read twice.
        try {
            updateScore()
            adView?.resume()
        } catch (ignored: Exception) {
        }
    }

    private fun closeForm() {
        finish()
    }

    /**
     * Back press, the back button and relBack all end in finish().
     */
    override fun onBackPressed() {
        closeForm()
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.backbutton || id == R.id.relBack) {
            closeForm()
        }
    }

    /**
     * Plain holder built only by populateLessons; imageName is the asset file name without its
     * extension.
     */
    class MathsLesson(
        val level: Int,
        val title: String,
        val subtitle: String,
        val imageName: String
    )

    /**
     * Inner so rows can use the activity's shared typeface and pass this@MathsForm to Glide.
     */
    private inner class LessonAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<MathsLesson>
    ) : ArrayAdapter<MathsLesson>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView

            // Recycled rows are reused as they are; a row is inflated only when the list passes no
            // convertView, and it is inflated without a parent.
            if (view == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.row_maths, null)
            }

            val lesson = items[position]
            if (lesson != null) {
                view?.findViewById<View>(R.id.relContainer)?.setBackgroundColor(Color.WHITE)
                val icon = view!!.findViewById<ImageView>(R.id.icon)
                val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
                val txtSubtitle = view.findViewById<TextView>(R.id.txtSubtitle)
                txtTitle.text = lesson.title
                txtTitle.setTypeface(typeface)
                txtSubtitle.text = lesson.subtitle.uppercase(Locale.getDefault())
                txtSubtitle.setTypeface(typeface)

                Glide.with(this@MathsForm)
                    .load(Uri.parse("file:///android_asset/images/vocab/" + lesson.imageName + ".png"))
                    .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(100, 100))
                    .into(icon)
            }

            return view!!
        }
    }
}
