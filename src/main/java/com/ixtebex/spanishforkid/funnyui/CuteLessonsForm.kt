/*
 * Lists a fixed set of vocabulary topics and small games. Each row shows a title, an image from
 * the app's assets and, for topics, a progress bar read from a map keyed by lowercase topic name.
 * onCreate initializes the cache, loads progress for user 1, wires the back controls and row
 * clicks, then builds the rows, attaches the adapter, shows the score and loads a banner ad. A
 * tapped row is stored in selectedLesson, and startLessonActivity maps its id to the next screen.
 * onResume reloads score and progress, and pause and destroy pass through to the ad view.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import java.util.Locale

import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.TopicProgress
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.initCache

import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic

import app.vocab.BaseActivity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import com.bumptech.glide.request.RequestOptions

class CuteLessonsForm : BaseActivity(), View.OnClickListener {
    private val typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }
    private var listView: ListView? = null
    private var adView: AdView? = null
    private var lessons = arrayListOf<LessonItem>()
    private var progressMap: HashMap<String, TopicProgress>? = null
    private var adapter: LessonAdapter? = null
    private var selectedLesson: LessonItem? = null

    private fun closeScreen(){
        finish()
    }

    /**
     * id drives both the destination in startLessonActivity and whether the row gets a progress
     * bar; color tints the row's bottom line.
     */
    class LessonItem(val id: Int, val topic: Topic, val title: String, val imageName: String, backgroundColor: Int, val color: Int){
    }

    /**
     * Renders the list it was constructed with, which is the lessons list at the moment setupList
     * ran; a later reassignment of lessons is not seen here.
     */
    private inner class LessonAdapter(context: Context, textViewResourceId: Int, val items : ArrayList<LessonItem>) : ArrayAdapter<LessonItem>(context, textViewResourceId, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the list supplies one, so every visual property must be
            // set on each call rather than only when the row is inflated.
            var v = convertView

            // first check to see of the view is null. if so, we have to inflate it.

            if (v == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(R.layout.row_cute_lesson, null)

            }

            val lesson = items[position]

            if (lesson != null) {
                val relContainer = v?.findViewById<View>(R.id.relContainer)
                if (relContainer != null) {
                    relContainer!!.setBackgroundColor(Color.WHITE)
                }
                val lineBottom = v!!.findViewById<View>(R.id.lineBottom)
                lineBottom.setBackgroundColor(lesson.color)
                // The bottom line takes the lesson color at 0.2 alpha, for example rgb(199, 48,
                // 44) faded for the game rows.
                lineBottom.setAlpha(0.2f)


                val imgIcon = v!!.findViewById(R.id.icon) as ImageView
                val txtTitle = v!!.findViewById(R.id.txtTitle) as TextView

                txtTitle.text = lesson.title
                txtTitle.setTextColor(Color.rgb(80, 82, 82))
                txtTitle.typeface = typeface

                // The image is found in the assets by name, for example "jupiter" resolves to
                // images/vocab/jupiter.png. The loading drawable shows while loading and on error,
                // and the result is sized to 200 by 200 and center-cropped.
                Glide.with(this@CuteLessonsForm)
                    .load(Uri.parse("file:///android_asset/images/vocab/" + lesson.imageName + ".png"))
                    .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(200 ,200))
                    .centerCrop()
                    .into(imgIcon)
                try {
                    val progressBar = v!!.findViewById(R.id.progressBar) as ProgressBar
                    // Visibility is reset to visible first because a recycled view may come from a
                    // game row where the bar was hidden.
                    progressBar.visibility = View.VISIBLE
                    // the game entries have no topic progress
                    if (lesson.id == 11 || lesson.id == 12 || lesson.id == 13) {
                        progressBar.visibility = View.INVISIBLE
                    } else {
                        // The key is the topic's enum name in lowercase under the default locale,
                        // for example SolarSystem becomes "solarsystem". A null map or a missing
                        // key makes !! throw; the catch below swallows it, and the bar keeps
                        // whatever max and progress it already had.
                        progressBar.max = progressMap!![lesson.topic.name.lowercase(Locale.getDefault())]!!.max
                        progressBar.progress = progressMap!![lesson.topic.name.lowercase(Locale.getDefault())]!!.progress
                    }
                }catch(e: Exception){
                    Unit
                }
            }

            return v!!
        }
    }

    /**
     * Rows appear in the order added, not by id. The game row 11 comes first; ids 1 and 2 are
     * followed by 10 and the game rows 12 and 13.
     */
    private fun buildLessons(){
        lessons = arrayListOf<LessonItem>()
        // Game rows carry Topic.PrepositionsOfPlace, but their topic is never read: their bar is
        // hidden and their destination comes from the id.
        lessons.add(LessonItem(11, Topic.PrepositionsOfPlace, "Small Game: Pair of Pictures", "pairofpictures", Color.argb(40,95,171,203), Color.rgb(199, 48, 44)))
        lessons.add(LessonItem(9, Topic.FairyTales, "Fairy Tales", "dragon", Color.argb(40,95,171,203), Color.rgb(95,171,203)))
        lessons.add(LessonItem(8, Topic.SolarSystem, "Solar System", "jupiter", Color.argb(40,181,98,93), Color.rgb(181,98,93)))
        lessons.add(LessonItem(7, Topic.AncientGreece, "Ancient Greece", "spartan", Color.argb(40,144,177,153), Color.rgb(144, 177, 153)))
        lessons.add(LessonItem(6, Topic.AncientEgypt, "Ancient Egypt", "tutankhamen", Color.argb(40,187,159,58), Color.rgb(187,159,58)))
        lessons.add(LessonItem(5, Topic.DailyRoutines, "Daily Routines", "brushyourteeth", Color.argb(40,221,108,220), Color.rgb(221,108,220)))
        lessons.add(LessonItem(4, Topic.Landmarks, "Famous Landmarks", "colosseum", Color.argb(40,54,199,119), Color.rgb(54, 199, 119)))
        lessons.add(LessonItem(3, Topic.PartsOfHorse, "Parts of Horse", "horse", Color.argb(40,195,115,48), Color.rgb(195,115,48)))
        lessons.add(LessonItem(1, Topic.HealthyBreakfast, "Healthy Breakfast", "omelette", Color.argb(40,195,169,64), Color.rgb(195, 169, 64)))
        lessons.add(LessonItem(2, Topic.SummerTime, "Summer Time", "summertime", Color.argb(40,43,152,195), Color.rgb(43, 152, 195)))
        lessons.add(LessonItem(10, Topic.PrepositionsOfPlace, "Prepositions of Place", "prep_in", Color.argb(40,95,171,203), Color.rgb(95,171,203)))
        lessons.add(LessonItem(12, Topic.PrepositionsOfPlace, "Small Game: Plural Nouns", "cats", Color.argb(40,95,171,203), Color.rgb(199, 48, 44)))
        lessons.add(LessonItem(13, Topic.PrepositionsOfPlace, "Small Game: Compound Words", "sunflower", Color.argb(40,95,171,203), Color.rgb(199, 48, 44)))
    }

    private fun loadBannerAd(){
        try {
            // Builds the banner in code and adds it to the container; the listener hides it when
            // loading fails and shows it when an ad arrives.
            val adViewContainer = findViewById(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            adView!!.visibility = View.VISIBLE
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size comes from getAdSize for this activity and is set before loadAd is called.
            adView!!.setAdSize(getAdSize(this))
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

    private fun setupList(){
        try {
            // listView must already be assigned, as onCreate does before calling this; any failure
            // is swallowed, leaving the list without an adapter.
            adapter = LessonAdapter(this, R.layout.row_cute_lesson, lessons)
            listView!!.adapter = adapter
        }catch (e: Exception){
            Unit
        }
    }

    /**
     * Reloads progress for user 1 and redraws the rows. If getProgressMap throws, the previous map is
     * kept.
     */
    private fun refreshProgress(){
        try {
            var user = 1
            // If getCache returns null, the map becomes null, and every topic row's lookup then
            // fails quietly in getView.
            progressMap = getCache()?.getProgressMap(this, user)
            adapter?.notifyDataSetChanged()
        }catch (e: Exception){
            Unit
        }
    }

    private fun startLessonActivity() {
        if (selectedLesson == null) return
        // Ids 1 to 10 open TopicActionsForm with the "Topic" extra set to the enum constant's
        // name, for example id 8 passes "SolarSystem". Ids 11 to 13 open the three game screens,
        // and any other id starts nothing.
        val intent : Intent? = when (selectedLesson!!.id){
            1 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.HealthyBreakfast.name)
            2 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.SummerTime.name)
            3 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.PartsOfHorse.name)
            4 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.Landmarks.name)
            5 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.DailyRoutines.name)
            6 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.AncientEgypt.name)
            7 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.AncientGreece.name)
            8 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.SolarSystem.name)
            9 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.FairyTales.name)
            10 -> Intent(this, TopicActionsForm::class.java).putExtra("Topic", Topic.PrepositionsOfPlace.name)
            11 -> Intent(this, MatrixGameForm::class.java)
            12 -> Intent(this, PluralNounsForm::class.java)
            13 -> Intent(this, CompoundWordForm::class.java)
            else -> null
        }
        if (intent == null) return
        startActivity(intent)
    }

    /**
     * Called from onCreate and again from each onResume, so the score shown is refreshed after
     * returning from a lesson or game.
     */
    private fun updateScore(){
        (findViewById(R.id.score) as TextView).text = ScoreStore.getScore(this).toString()
    }

    override fun onBackPressed() {
        closeScreen()
    }

    override fun onClick(v: View) {

        when(v.id) {
            R.id.relBack -> { closeScreen() }
            R.id.backbutton -> { closeScreen() }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_more_lessons)
        // initCache runs before the first getCache call; the same user id 1 is used again in
        // refreshProgress.
        initCache(this)
        progressMap = getCache()?.getProgressMap(this, 1)
        (findViewById(R.id.form_title) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.score) as? TextView)?.typeface = typeface
        (findViewById(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById(R.id.relBack) as RelativeLayout).setOnClickListener(this)

        listView = findViewById(R.id.lstList) as ListView
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The row's LessonItem is saved before navigating, because startLessonActivity
                // reads selectedLesson rather than taking a parameter.
                selectedLesson = listView!!.getItemAtPosition(position) as LessonItem
                startLessonActivity()
            }
        }
        // buildLessons must come before setupList: it replaces lessons with a new list, and the
        // adapter keeps the list it receives.
        buildLessons()
        setupList()
        updateScore()
        loadBannerAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (adView != null) {
            // The banner is released with the activity; pause and resume below keep it in step
            // with the activity's visibility.
            adView!!.destroy()
        }
    }

    public override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView!!.pause()
        }
    }

    public override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so this runs on first launch as well as on each return.
        // Any exception from the score, ad or progress update is swallowed, so the screen still
        // resumes.
        try {
            updateScore()
            if (adView != null) {
                adView!!.resume()
            }
            refreshProgress()
        }catch (e: Exception){
            Unit
        }
    }
}
