/*
 * Shows a scrollable list of nineteen expression lessons, each row with its own background,
 * colors, sample sentence and icon, and opens a review screen for the lesson whose row is tapped.
 * onCreate builds the fixed lesson list, hands it to an inner ArrayAdapter, fills in the score,
 * scrolls to the lesson stored as the current course and then starts a banner ad. Progress read
 * from ScoreStore sets both the scroll position and the tick shown on each row. onResume refreshes
 * the score and redraws the rows, so the ticks follow progress made on the review screen. Each
 * row's lesson id travels through its content view's tag to the shared click listener.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.getLessonTitle
import app.vocab.initCache
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ixtebex.spanishforkid.R
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Handles clicks for both back controls itself, while row clicks go to itemClickListener instead.
 */
class ExpressionMapForm : AppCompatActivity(), OnClickListener {
    /**
     * Lazy, so the font is looked up only once the activity can serve as a Context; the adapter
     * reuses these two instances for every row.
     */
    private val regularTypeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this) }
    private val boldTypeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }

    private var adView: AdView? = null
    private lateinit var adapter: ExpressionAdapter
    private lateinit var listView: ListView
    private lateinit var lessons: ArrayList<ExpressionItem>

    /**
     * Shared by all rows: the tapped view's tag holds the lesson id set in getView, so tapping the
     * row of lesson 7 starts the review screen with course_id 7 and the title from
     * getLessonTitle(7). NO_HISTORY keeps the review screen out of the back stack once the user
     * leaves it.
     */
    private val itemClickListener = OnClickListener { v ->
        ScoreStore.getExpressionCourse(this@ExpressionMapForm)
        val intent = Intent(this@ExpressionMapForm, ReviewExpressionsForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("course_id", v.tag.toString().toInt())
        intent.putExtra("course_title", getLessonTitle(v.tag.toString().toInt()))
        startActivity(intent)
    }

    /**
     * Selects the row whose id equals the stored course; since ids run from 1 to 19 in list order,
     * a stored course of 3 selects position 2. If no id matches, nothing is selected and the list
     * stays where it is.
     */
    private fun scrollToCurrentLesson() {
        val currentLevel = ScoreStore.getExpressionCourse(this)
        for (i in lessons.indices) {
            if (lessons[i].id == currentLevel) {
                listView.setSelection(i)
                return
            }
        }
    }

    private fun exitForm() {
        finish()
    }

    /**
     * List position follows insertion order, and each id is one more than its position, which the
     * scroll lookup and the tick test depend on. Every entry uses the same color for its title and
     * its subtitle.
     */
    private fun populateLessons() {
        lessons = ArrayList()
        lessons.add(ExpressionItem(1, "What's your name?", R.drawable.expr_introduction, Color.rgb(8, 182, 25), R.drawable.expr_name, "My name is Daniel.", Color.rgb(8, 182, 25)))
        lessons.add(ExpressionItem(2, "Greetings", R.drawable.expr_greetings, Color.rgb(241, 117, 105), R.drawable.expr_greeting, "Hello, how are you?", Color.rgb(241, 117, 105)))
        lessons.add(ExpressionItem(3, "Goodbye", R.drawable.expr_bgr_goodbye, Color.rgb(182, 136, 34), R.drawable.expr_bye, "Bye bye!", Color.rgb(182, 136, 34)))
        lessons.add(ExpressionItem(4, "Describing People", R.drawable.expr_bgr_describing, Color.rgb(109, 165, 210), R.drawable.expr_describing_people, "He has got big eyes.", Color.rgb(109, 165, 210)))
        lessons.add(ExpressionItem(5, "Ask about things", R.drawable.expr_bgr_ask, Color.rgb(71, 185, 180), R.drawable.expr_things, "These are pens.", Color.rgb(71, 185, 180)))
        // Non-breaking spaces keep these words on one line with their neighbours when the subtitle
        // wraps.
        lessons.add(ExpressionItem(6, "Possessives", R.drawable.expr_bgr_possessives, Color.rgb(195, 97, 199), R.drawable.expr_possessives, "She\u00a0has a cat.\u00a0Her\u00a0cat is nice.", Color.rgb(195, 97, 199)))
        lessons.add(ExpressionItem(7, "Colors", R.drawable.expr_bgr_colors, Color.rgb(226, 89, 153), R.drawable.expr_colors, "His shorts are blue.", Color.rgb(226, 89, 153)))
        lessons.add(ExpressionItem(8, "My Favourite Things", R.drawable.expr_introduction, Color.rgb(8, 182, 25), R.drawable.expr_favourite, "He likes coconut.", Color.rgb(8, 182, 25)))
        lessons.add(ExpressionItem(9, "Talking About Jobs", R.drawable.expr_bgr_goodbye, Color.rgb(182, 136, 34), R.drawable.expr_jobs, "He is a firefighter.", Color.rgb(182, 136, 34)))
        lessons.add(ExpressionItem(10, "Yes/No Questions", R.drawable.expr_bgr_yesno, Color.rgb(137, 139, 132), R.drawable.expr_yes_no, "Do you like cats?", Color.rgb(137, 139, 132)))
        lessons.add(ExpressionItem(11, "How Old Are You?", R.drawable.expr_greetings, Color.rgb(241, 117, 105), R.drawable.expr_how_old, "I’m ten years old.", Color.rgb(241, 117, 105)))
        lessons.add(ExpressionItem(12, "How Many?", R.drawable.expr_bgr_describing, Color.rgb(109, 165, 210), R.drawable.expr_how_many, "How many sweets did you eat?", Color.rgb(109, 165, 210)))
        lessons.add(ExpressionItem(13, "How Much?", R.drawable.expr_bgr_colors, Color.rgb(226, 89, 153), R.drawable.expr_how_much, "How much is the pen?", Color.rgb(226, 89, 153)))
        lessons.add(ExpressionItem(14, "Can you do it?", R.drawable.expr_bgr_ask, Color.rgb(71, 185, 180), R.drawable.expr_do_it, "I can speak English.", Color.rgb(71, 185, 180)))
        // The embedded newline forces this row title onto two lines.
        lessons.add(ExpressionItem(15, "Asking people \nto do things", R.drawable.expr_bgr_goodbye, Color.rgb(182, 136, 34), R.drawable.expr_ask, "Can you help me, please?", Color.rgb(182, 136, 34)))
        lessons.add(ExpressionItem(16, "Make requests", R.drawable.expr_introduction, Color.rgb(8, 182, 25), R.drawable.expr_request, "Can I sit here, please?", Color.rgb(8, 182, 25)))
        lessons.add(ExpressionItem(17, "Asking and telling \nthe time", R.drawable.expr_bgr_yesno, Color.rgb(137, 139, 132), R.drawable.expr_time, "It’s six o’clock.", Color.rgb(137, 139, 132)))
        lessons.add(ExpressionItem(18, "How is the weather?", R.drawable.expr_bgr_describing, Color.rgb(109, 165, 210), R.drawable.expr_weather, "It’s sunny.", Color.rgb(109, 165, 210)))
        lessons.add(ExpressionItem(19, "There is. There are", R.drawable.expr_bgr_possessives, Color.rgb(195, 97, 199), R.drawable.expr_there, "There's a cup on the table.", Color.rgb(195, 97, 199)))
    }

    /**
     * Any failure while building the ad, including a missing ads class, only hides the banner and
     * leaves the rest of the screen working.
     */
    private fun setupAds() {
        try {
            val viewContainerMain = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.apply {
                setAdUnitId("ca-app-pub-0000000000000000/0000000000")
                // The banner is shown only once an ad has loaded
                setAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        adView!!.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }
                })
                // Made visible before loading; the listener hides it again if the request fails.
                visibility = View.VISIBLE
                viewContainerMain.addView(this)
                val build = AdRequest.Builder().build()
                // The size is set before loadAd is called, because the ad view needs a size before
                // it can load a request.
                setAdSize(getAdSize(this@ExpressionMapForm))
                loadAd(build)
            }
        } catch (exception: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (exception: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Errors while creating the adapter are ignored, which leaves the list empty and the adapter
     * field uninitialized.
     */
    private fun setupAdapter() {
        try {
            this.adapter = ExpressionAdapter(this, R.layout.row_expressionmap, lessons)
            listView.setAdapter(this.adapter)
        } catch (exception: Exception) {
        }
    }

    private fun updateScore() {
        val score: TextView = findViewById(R.id.score)
        score.setText(ScoreStore.getScore(this).toString())
    }

    /**
     * Back goes through the same exit path as the on-screen back controls.
     */
    override fun onBackPressed() {
        exitForm()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack, R.id.backbutton -> exitForm()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_expressionmap)
        initCache(this)

        findViewById<TextView>(R.id.form_title).apply {
            typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@ExpressionMapForm)
        }

        val score = findViewById<View>(R.id.score) as? TextView
        score?.typeface = boldTypeface

        val backButton: ImageButton = findViewById(R.id.backbutton)
        backButton.setOnClickListener(this)
        val relBack: RelativeLayout = findViewById(R.id.relBack)
        relBack.setOnClickListener(this)

        // The list must exist before setupAdapter and scrollToCurrentLesson run, and lessons must
        // be filled before both.
        listView = findViewById<View>(R.id.lstList) as ListView
        populateLessons()
        setupAdapter()
        updateScore()
        // Called after the adapter is attached, so the selection has rows to move to.
        scrollToCurrentLesson()
        setupAds()
    }

    public override fun onDestroy() {
        super.onDestroy()
        // The local copy lets the null check and the destroy call act on the same value.
        val adView = adView
        adView?.destroy()
    }

    public override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    /**
     * Also runs on return from the review screen, so the score and the row ticks are read again
     * from ScoreStore. If setupAdapter had failed, reading adapter throws and the empty catch
     * absorbs it; because that is the last step, no other step is skipped.
     */
    public override fun onResume() {
        super.onResume()
        try {
            updateScore()
            adView?.resume()
            adapter.notifyDataSetChanged()
        } catch (exception: Exception) {
        }
    }

    /**
     * One row's data: a background drawable, an icon drawable, two texts and their colors as
     * packed ints from Color.rgb.
     */
    class ExpressionItem(
        val id: Int,
        val title: String,
        val imageRes: Int,
        val titleColor: Int,
        val subImgRes: Int,
        val subtitle: String,
        val subtitleColor: Int
    )

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        lateinit var imgIcon: ImageView
        lateinit var imgTick: ImageView
        lateinit var relRowContent: RelativeLayout
        lateinit var textSubtitle: TextView
        lateinit var textTitle: TextView
    }

    /**
     * Rows are bound from this adapter's own reference to the activity's lessons list.
     */
    private inner class ExpressionAdapter(context: Context, resource: Int, private val lessons: ArrayList<ExpressionItem>) : ArrayAdapter<ExpressionItem>(context, resource, lessons) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            var view = convertView
            // New rows are inflated without a parent and get the click listener once; recycled
            // rows keep it and only have their data rebound below.
            if (convertView == null) {
                view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.row_expressionmap,
                    null
                )
                val viewHolder = ViewHolder()
                viewHolder.relRowContent = view!!.findViewById(R.id.relRowContent)
                viewHolder.relRowContent.setOnClickListener(itemClickListener)
                viewHolder.textTitle = view.findViewById(R.id.textTitle)
                viewHolder.textSubtitle = view.findViewById(R.id.textSubtitle)
                viewHolder.imgTick = view.findViewById(R.id.imgTick)
                viewHolder.imgIcon = view.findViewById(R.id.imgIcon)
                view.tag = viewHolder
                holder = viewHolder
            } else {
                holder = view!!.tag as ViewHolder
            }
            val item = lessons[position]
            holder.relRowContent.setBackgroundResource(item.imageRes)
            holder.textTitle.text = item.title.uppercase(Locale.getDefault())
            holder.textSubtitle.text = item.subtitle
            // Set on every bind, so a recycled row reports the id of the lesson it now shows.
            holder.relRowContent.tag = item.id
            holder.textTitle.typeface = this@ExpressionMapForm.boldTypeface
            holder.textSubtitle.typeface = this@ExpressionMapForm.regularTypeface
            holder.textTitle.setTextColor(item.titleColor)
            holder.textSubtitle.setTextColor(item.subtitleColor)
            // Glide loads the icon resource at 150 by 150 pixels into the row's image.
            val bitmapTransform = RequestOptions().override(150, 150)
            Glide.with(context).load(item.subImgRes).apply(bitmapTransform).into(holder.imgIcon)
            // Lessons up to the current level are marked with a tick
            val currentLevel = ScoreStore.getExpressionCourse(this@ExpressionMapForm)
            // With a stored course of 5, ids 1 to 5 show the tick and the rest hide it. Both
            // branches are needed because a recycled row may still carry the previous row's
            // visibility. INVISIBLE keeps the tick's space, so the row layout does not shift.
            if (item.id <= currentLevel) {
                holder.imgTick.visibility = View.VISIBLE
            } else {
                holder.imgTick.visibility = View.INVISIBLE
            }
            return view
        }
    }
}
