/*
 * Shows a scrollable map of vocabulary lessons for level 1 or level 2, two lessons per row, and
 * opens a chosen lesson in ReviewWordsForm. The level comes from the "level" intent extra.
 * onCreate loads the course rows into data, styles the screen for the level, slides in an
 * explainer panel naming the next lesson, binds the list, shows the score, scrolls to the current
 * lesson and starts a banner ad. Progress is read from ScoreStore each time it is needed, and the
 * next lesson is always that stored course id plus one. Rows shade lessons at or below it and put
 * an arrow by the next one, and the row click listeners refuse lessons beyond it. onResume repeats
 * the score, explainer and list refresh, so progress made in the review screen shows on return.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import app.vocab.BaseActivity

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R

import app.vocab.FontLoader.FontCache
import app.vocab.getAdSize
import app.vocab.ScoreStore.getLevel2Course
import app.vocab.ScoreStore.getLevel1Course
import app.vocab.ScoreStore.getScore
import app.vocab.initCache
import app.vocab.loadImageView
import app.vocab.loadVocabCourse
import app.vocab.loadVocabImage
import app.vocab.showInfoDialog

import com.bumptech.glide.request.RequestOptions
import app.vocab.VocabCourseItem

class VocabMapForm : BaseActivity(), View.OnClickListener {
    /**
     * Loaded lazily on first use, when the activity can serve as the font context; it is shared by
     * the explainer text, the score and every list row.
     */
    private val typeface: Typeface by lazy { FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }

    private lateinit var adapter: VocabAdapter
    /**
     * Set by loadCourseItems in onCreate; findCourseTitle, showExplainer and setUpAdapter all read
     * it, so it must be loaded before any of them runs.
     */
    private lateinit var data: ArrayList<VocabCourseItem>
    private lateinit var lstList: ListView
    /**
     * Expected to be 1 or 2. For other values most progress lookups fall back to course 1, but
     * scrollToCurrentLesson treats anything other than 1 as level 2.
     */
    private var level = 1
    private lateinit var relExplainer: RelativeLayout
    private lateinit var txtExplain: TextView

    /**
     * Scans rows in order and returns the title of the first side whose id matches, checking the
     * left side first; for example, a row with ids 5 and 6 gives its rightText for 6, and an id no
     * row holds gives an empty string.
     */
    private fun findCourseTitle(courseId: Int): String =
        data.firstNotNullOfOrNull {
            when (courseId) {
                it.leftCourseId -> it.leftText
                it.rightCourseId -> it.rightText
                else -> null
            }
        } ?: ""

    /**
     * Selects the first row that holds the stored course id; if no row holds it, as with a stored
     * id of 0, the list stays where it is.
     */
    private fun scrollToCurrentLesson() {
        val currentCourseId = if (level == 1) {
            getLevel1Course(this)
        } else {
            getLevel2Course(this)
        }
        for (i in data.indices) {
            if (data[i].leftCourseId == currentCourseId || data[i].rightCourseId == currentCourseId) {
                lstList.setSelection(i)
                break
            }
        }
    }

    private fun closeForm() {
        finish()
    }

    private fun loadCourseItems() {
        data = loadVocabCourse(this)
    }

    private var adView: AdView? = null

    /**
     * Builds the banner in code and adds it to its container before loading. The listener hides it
     * when loading fails and shows it when an ad arrives. NoClassDefFoundError is caught
     * separately because it is an Error and not an Exception.
     */
    private fun setUpAds() {
        try {
            val adLayout = findViewById(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                public override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                public override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            adView!!.visibility = View.VISIBLE
            adLayout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size has to be set before loadAd is called.
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * The adapter wraps the same data list, so it shows whatever loadCourseItems put there.
     */
    private fun setUpAdapter() {
        try {
            adapter = VocabAdapter(this, R.layout.row_vocabmap, data)
            lstList.adapter = adapter
        } catch (ex: Exception) {

        }
    }

    /**
     * The Continue button's tag carries the next course id, which onClick reads back. Example:
     * stored id 12 gives tag 13 and a message naming lesson 13. Stored 0 gets the greeting, and 80
     * or more gets the completion text with Continue hidden.
     */
    private fun showExplainer() {
        val currentCourseId = if (level == 1) {
            getLevel1Course(this)
        } else if (level == 2) {
            getLevel2Course(this)
        } else {
            1
        }
        val btnContinue = findViewById(R.id.btnExplainerContinue) as Button
        btnContinue.tag = currentCourseId + 1
        if (currentCourseId == 0) {
            txtExplain.text = "Hello!\nLet's learn the first lesson, \"Colors (1)\"."
        } else if (currentCourseId >= 80) {
            txtExplain.text = "Amazing!\nYou have completed all lessons."
            btnContinue.visibility = View.INVISIBLE
        } else {
            txtExplain.text = "You're doing well.\nYour current lesson is \"${findCourseTitle(currentCourseId + 1)}\"."
        }
        // The panel is made visible before the slide-in so the animation can be seen.
        relExplainer.visibility = View.VISIBLE
        // A one-second slide-up that does not repeat; its end callback does nothing.
        YoYo.with(Techniques.SlideInUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(0)
            .onEnd(EmptyAnimatorCallback)
            .playOn(relExplainer)
    }

    /**
     * Reads the stored score on every call, which is why onResume calls it again.
     */
    private fun showScore() {
        val tvScore = findViewById(R.id.score) as TextView
        tvScore.text = getScore(this).toString()
    }

    override fun onBackPressed() {
        closeForm()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton,
            R.id.relBack -> closeForm()
            // The panel is only hidden when the slide-down ends, so it stays drawn while it moves
            // out.
            R.id.btnCloseExplainer -> {
                YoYo.with(Techniques.SlideOutDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .onEnd(object : YoYo.AnimatorCallback {
                        override fun call(animator: Animator) {
                            relExplainer.visibility = View.INVISIBLE
                        }
                    })
                    .playOn(relExplainer)
            }
            // The tag was set by showExplainer to stored id plus one; ids above 80 open nothing.
            R.id.btnExplainerContinue -> {
                val courseId = v.tag.toString().toInt()
                if (courseId <= 80) {
                    val intent = Intent(this, ReviewWordsForm::class.java)
                    // With NO_HISTORY the review screen is not kept on the back stack once the
                    // user leaves it; level, course id and title go along as extras.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.putExtra("level", level)
                    intent.putExtra("course_id", v.tag.toString().toInt())
                    intent.putExtra("course_title", findCourseTitle(v.tag.toString().toInt()))
                    startActivity(intent)
                }
            }
        }
    }

    // Opens the tapped lesson unless it lies beyond the next unlocked one.
    private val leftClickListener = object : View.OnClickListener {
        // Any id up to stored plus one opens, so finished lessons can be replayed. Example: stored
        // 12 opens lessons 1 to 13, while tapping 14 shows a dialog naming lesson 13.
        override fun onClick(v: View) {
            val currentCourseId = if (level == 1) {
                getLevel1Course(this@VocabMapForm)
            } else if (level == 2) {
                getLevel2Course(this@VocabMapForm)
            } else {
                1
            }
            val courseId = v.tag.toString().toInt()
            if (courseId > currentCourseId + 1) {
                showInfoDialog(this@VocabMapForm, "Please choose lesson '${findCourseTitle(currentCourseId + 1)}' to continue.", 110)
            } else {
                val intent = Intent(this@VocabMapForm, ReviewWordsForm::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.putExtra("level", level)
                intent.putExtra("course_id", v.tag.toString().toInt())
                intent.putExtra("course_title", findCourseTitle(v.tag.toString().toInt()))
                startActivity(intent)
            }
        }
    }

    /**
     * Same unlock rule as leftClickListener, attached to the right-hand button and text of each
     * row.
     */
    private val rightClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val currentCourseId = if (level == 1) {
                getLevel1Course(this@VocabMapForm)
            } else if (level == 2) {
                getLevel2Course(this@VocabMapForm)
            } else {
                1
            }
            val courseId = v.tag.toString().toInt()
            if (courseId > currentCourseId + 1) {
                showInfoDialog(this@VocabMapForm, "Please choose lesson '${findCourseTitle(currentCourseId + 1)}' to continue.", 110)
            } else {
                val intent = Intent(this@VocabMapForm, ReviewWordsForm::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.putExtra("level", level)
                intent.putExtra("course_id", v.tag.toString().toInt())
                intent.putExtra("course_title", findCourseTitle(v.tag.toString().toInt()))
                startActivity(intent)
            }
        }
    }

    /**
     * The order matters: data is loaded before showExplainer and setUpAdapter read it, lstList is
     * found before the adapter is set, and scrolling happens only after the list has rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_vocabmap)
        // The activity must be started with extras. A missing "level" key reads as 0, which
        // selects neither level's styling.
        level = intent.extras!!.getInt("level")
        initCache(this)
        relExplainer = findViewById(R.id.relExplainer) as RelativeLayout
        txtExplain = findViewById(R.id.txtExplain) as TextView
        txtExplain.setTypeface(typeface)
        // Loads the explainer picture from app assets at 160 by 160, using the loading drawable
        // both while it loads and if it fails.
        Glide.with(this).load(Uri.parse("file:///android_asset/images/explainer.png"))
            .apply(RequestOptions()
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .override(160, 160)
            )
            .into(findViewById(R.id.imgExplainer) as ImageView)

        // Status bar colour can only be set from API 21 on, and only levels 1 and 2 have a colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (level == 1) {
                window.setStatusBarColor(Color.parseColor("#0575E6"))
            } else if (level == 2) {
                window.statusBarColor = Color.parseColor("#1cefff")
            }
        }
        val title = findViewById(R.id.form_title) as TextView
        title.setTypeface(FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

        // Title, page background and score background differ per level; other levels keep the
        // layout defaults.
        if (level == 1) {
            val title = findViewById(R.id.form_title) as TextView
            title.text = "Vocab Course - Preschool"
            val lnrMain = findViewById(R.id.lnrMain) as RelativeLayout
            lnrMain.setBackgroundResource(R.drawable.mainbackground_preschool)
            val scoreLayout = findViewById(R.id.relScore) as LinearLayout
            scoreLayout.setBackgroundResource(R.drawable.scorebackground2_lv1)
        } else if (level == 2) {
            val title = findViewById(R.id.form_title) as TextView
            title.text = "Vocab Course"
            val lnrMain = findViewById(R.id.lnrMain) as RelativeLayout
            lnrMain.setBackgroundResource(R.drawable.mainbackground_vcourse)
            val scoreLayout = findViewById(R.id.relScore) as LinearLayout
            scoreLayout.setBackgroundResource(R.drawable.scorebackground2)
        }
        val tvScore = findViewById<View>(R.id.score) as? TextView
        tvScore?.setTypeface(typeface)

        val closeButton = findViewById(R.id.backbutton) as ImageButton
        closeButton.setOnClickListener(this)
        (findViewById(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.btnExplainerContinue) as Button).setOnClickListener(this)
        (findViewById(R.id.btnCloseExplainer) as Button).setOnClickListener(this)
        // Must be assigned before setUpAdapter and scrollToCurrentLesson use it.
        this.lstList = findViewById(R.id.lstList) as ListView
        loadCourseItems()
        showExplainer()
        setUpAdapter()
        showScore()
        scrollToCurrentLesson()
        setUpAds()
    }

    /**
     * Releases the banner together with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    /**
     * Pauses the banner while the screen is hidden; onResume resumes it.
     */
    override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView!!.pause()
        }
    }

    /**
     * onResume also runs right after onCreate, so on first start the score and explainer are set
     * up twice. On return from a lesson it picks up the new progress.
     */
    override fun onResume() {
        super.onResume()
        try {
            showScore()
            adView?.resume()
            showExplainer()
            if (adapter != null) {
                // Redraws the rows, and getView reads progress again, so the passed shading and
                // arrows follow the new stored id.
                adapter.notifyDataSetChanged()
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Each row is inflated once, with its click listeners attached at that time. Every call,
     * including for recycled rows, then rebinds texts, course id tags, images, shading, visibility
     * and arrows from the item at that position.
     */
    private inner class VocabAdapter(context: Context, resourceId: Int, private val items: ArrayList<VocabCourseItem>) :
        ArrayAdapter<VocabCourseItem>(context, resourceId, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent, so the row is not attached here; the ListView
                // attaches it.
                view = inflater.inflate(R.layout.row_vocabmap, null)
                holder = ViewHolder()
                holder.leftBtn = view.findViewById(R.id.leftBtn) as ImageButton
                holder.rightBtn = view.findViewById(R.id.rightBtn) as ImageButton
                holder.leftBtn.setOnClickListener(leftClickListener)
                holder.rightBtn.setOnClickListener(rightClickListener)
                holder.leftText = view.findViewById(R.id.leftText) as TextView
                holder.rightText = view.findViewById(R.id.rightText) as TextView
                holder.leftText.setOnClickListener(leftClickListener)
                holder.rightText.setOnClickListener(rightClickListener)
                holder.leftArrow = view.findViewById(R.id.left_arrow) as ImageView
                holder.rightArrow = view.findViewById(R.id.right_arrow) as ImageView
                holder.leftSubtitle = view.findViewById(R.id.leftSubtitle) as TextView
                holder.rightSubtitle = view.findViewById(R.id.rightSubtitle) as TextView
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            // Each item fills one row: a left and a right lesson with their own ids, texts and
            // images.
            val item = items[position]
            if (item != null) {
                val rowLayout = view.findViewById(R.id.relRowContent) as RelativeLayout?
                if (item.level == 1) {
                    rowLayout?.setBackgroundResource(R.drawable.abcmap01)
                } else if (item.level == 2) {
                    rowLayout?.setBackgroundResource(R.drawable.abcmap02)
                }
                // The tappable text shows the item's subtitle, while the subtitle view shows the
                // item's title, the same string findCourseTitle returns.
                holder.leftText.text = item.leftSubtitle
                holder.rightText.text = item.rightSubtitle
                holder.leftSubtitle.text = item.leftText
                holder.rightSubtitle.text = item.rightText
                // The course ids ride on the tags of both the button and the text, because both
                // use the same side listener, which reads the tag.
                holder.leftBtn.tag = item.leftCourseId
                holder.rightBtn.tag = item.rightCourseId
                holder.leftText.tag = item.leftCourseId
                holder.rightText.tag = item.rightCourseId
                holder.leftText.setTypeface(typeface)
                holder.rightText.setTypeface(typeface)
                holder.leftSubtitle.setTypeface(typeface)
                holder.rightSubtitle.setTypeface(typeface)
                loadVocabImage(this@VocabMapForm, holder.leftBtn, item.leftImage, 120, 120)
                loadVocabImage(this@VocabMapForm, holder.rightBtn, item.rightImage, 120, 120)

                // Reset to the plain background first, because a recycled row may still carry the
                // passed background from another position.
                holder.leftText.setBackgroundResource(R.drawable.vocab_course_item_bgr)
                holder.rightText.setBackgroundResource(R.drawable.vocab_course_item_bgr)
                val currentCourseId = if (level == 1) {
                    getLevel1Course(this@VocabMapForm)
                } else if (level == 2) {
                    getLevel2Course(this@VocabMapForm)
                } else {
                    1
                }
                // Ids at or below the stored id count as passed; with stored 12, lessons 1 to 12
                // get the passed background.
                if (item.leftCourseId <= currentCourseId) {
                    holder.leftText.setBackgroundResource(R.drawable.vocab_course_passed_item_bgr)
                }
                if (item.rightCourseId <= currentCourseId) {
                    holder.rightText.setBackgroundResource(R.drawable.vocab_course_passed_item_bgr)
                }

                // Both sides are made visible first for the same recycling reason. A side whose
                // title contains an underscore is then hidden but keeps its space in the row.
                holder.leftBtn.visibility = View.VISIBLE
                holder.leftText.visibility = View.VISIBLE
                if (item.leftText.contains("_", true)) {
                    holder.leftBtn.visibility = View.INVISIBLE
                    holder.leftText.visibility = View.INVISIBLE
                }
                holder.rightBtn.visibility = View.VISIBLE
                holder.rightText.visibility = View.VISIBLE
                if (item.rightText.contains("_", true)) {
                    holder.rightBtn.visibility = View.INVISIBLE
                    holder.rightText.visibility = View.INVISIBLE
                }

                // An arrow appears only beside the next lesson, stored id plus one, and only for
                // ids below 80. For example, stored 12 puts an arrow by lesson 13, while lesson 80
                // never gets one.
                holder.leftArrow.visibility = View.INVISIBLE
                if (item.leftCourseId == (currentCourseId + 1) && item.leftCourseId < 80) {
                    holder.leftArrow.visibility = View.VISIBLE
                    loadImageView(this@VocabMapForm, holder.leftArrow, R.drawable.right_arrow, 100, 100)
                }
                holder.rightArrow.visibility = View.INVISIBLE
                if (item.rightCourseId == (currentCourseId + 1) && item.rightCourseId < 80) {
                    holder.rightArrow.visibility = View.VISIBLE
                    loadImageView(this@VocabMapForm, holder.rightArrow, R.drawable.left_arrow, 100, 100)
                }
            }

            return view
        }
    }

    /**
     * Filled once when a row is inflated and stored in the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private class ViewHolder {
        lateinit var leftBtn: ImageButton
        lateinit var rightBtn: ImageButton
        lateinit var leftText: TextView
        lateinit var rightText: TextView
        lateinit var leftArrow: ImageView
        lateinit var rightArrow: ImageView
        lateinit var leftSubtitle: TextView
        lateinit var rightSubtitle: TextView
    }

    /**
     * Used as the end callback of the slide-in, where nothing needs to happen once the panel is in
     * place.
     */
    private object EmptyAnimatorCallback : YoYo.AnimatorCallback {
        override fun call(animator: Animator?) {}
    }
}
