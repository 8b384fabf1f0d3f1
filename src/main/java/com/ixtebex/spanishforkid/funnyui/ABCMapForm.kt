/*
 * Shows a scrollable map of alphabet lessons and limits access to them by the course progress read
 * from ScoreStore. Each row holds two letter buttons, and each button carries its level number as
 * a view tag. The click listeners compare that level with the progress, then either show a hint
 * dialog or start ABCScenesForm with the letter and level. onCreate fills the fixed lesson table,
 * slides in an explainer panel naming the next lesson, binds the list, shows the score, scrolls to
 * the last passed lesson and loads a banner ad. onResume rereads progress, replays the explainer
 * and redraws the rows so lessons passed in the meantime show up.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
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

import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ixtebex.spanishforkid.R

import app.vocab.FontLoader.FontCache
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.initCache
import app.vocab.loadImageView
import app.vocab.showInfoDialog

import java.util.Locale

class ABCMapForm : AppCompatActivity(), View.OnClickListener {
    
    /**
     * One list row with two lessons, each a level number and the letter shown on its button; kind
     * picks the row background, and a letter of "-" hides that button.
     */
    class Lesson(left: Int, right: Int, leftChar: String, rightChar: String, kind: Int) {
        val leftLevel = left
        val rightLevel = right
        val leftChar = leftChar
        val rightChar = rightChar
        val kind = kind
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        lateinit var leftBtn: Button
        lateinit var rightBtn: Button
        lateinit var leftArrow: ImageView
        lateinit var rightArrow: ImageView
    }

    /**
     * End callback for the explainer slide-in, where nothing needs to happen when the animation
     * ends.
     */
    private object NoOpAnimatorCallback : YoYo.AnimatorCallback {
        override fun call(animator: Animator) {}
    }

    private inner class LessonAdapter(context: Context, resource: Int, private val items: ArrayList<Lesson>) :
        ArrayAdapter<Lesson>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            // Listeners are attached only when a row is first inflated; recycled rows keep the
            // ones already set.
            if (convertView == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.row_abcmap, null)
                holder = ViewHolder().apply {
                    leftBtn = view.findViewById(R.id.leftBtn)
                    rightBtn = view.findViewById(R.id.rightBtn)
                    leftBtn.setOnClickListener(leftClickListener)
                    rightBtn.setOnClickListener(rightClickListener)
                    leftArrow = view.findViewById(R.id.left_arrow)
                    rightArrow = view.findViewById(R.id.right_arrow)
                }
                view.setTag(holder)
            } else {
                view = convertView
                holder = convertView.getTag() as ViewHolder
            }
            val lesson = items[position]
            val relRow: RelativeLayout? = view.findViewById(R.id.relRowContent)

            // Kinds 1 and 2 alternate the row artwork; any other kind leaves whatever background
            // the row view already had.
            if (lesson.kind == 1) {
                relRow?.setBackgroundResource(R.drawable.abcmap01)
            } else if (lesson.kind == 2) {
                relRow?.setBackgroundResource(R.drawable.abcmap02)
            }
            holder.leftBtn.text = (lesson.leftChar)
            holder.rightBtn.text = (lesson.rightChar)

            // The level travels in the button tag, and the click listeners read it back with
            // toString().toInt().
            holder.leftBtn.tag = lesson.leftLevel
            holder.rightBtn.tag = lesson.rightLevel

            holder.leftBtn.typeface = boldFont
            holder.rightBtn.typeface = boldFont

            // Score is the last passed level, reread on every bind. With score 3, the row
            // Lesson(4, 3, "d", "c", 2) shows "c" as passed and puts the arrow beside "d", because
            // 4 == 3 + 1.
            val score = ScoreStore.getAbcCourse(this@ABCMapForm)

            if (lesson.leftLevel <= score) {
                holder.leftBtn.setBackgroundResource(R.drawable.abc_button_bgr_passed)
            } else {
                holder.leftBtn.setBackgroundResource(R.drawable.abc_button_bgr)
            }
            if (lesson.rightLevel <= score) {
                holder.rightBtn.setBackgroundResource(R.drawable.abc_button_bgr_passed)
            } else {
                holder.rightBtn.setBackgroundResource(R.drawable.abc_button_bgr)
            }

            // Arrows and buttons are reset to INVISIBLE before the checks because a recycled row
            // keeps the visibility it had for its previous position.
            holder.leftArrow.visibility = View.INVISIBLE
            if (lesson.leftLevel == score + 1) {
                holder.leftArrow.visibility = View.VISIBLE
                loadImageView(this@ABCMapForm, holder.leftArrow, R.drawable.right_arrow, 100, 100)
            }
            holder.rightArrow.visibility = View.INVISIBLE
            if (lesson.rightLevel == score + 1) {
                holder.rightArrow.visibility = View.VISIBLE
                loadImageView(this@ABCMapForm, holder.rightArrow, R.drawable.left_arrow, 100, 100)
            }

            holder.leftBtn.visibility = View.INVISIBLE
            // Only the last row uses "-", so level 28 never shows a button and "z" stands alone.
            if (lesson.leftChar != "-") holder.leftBtn.visibility = View.VISIBLE

            holder.rightBtn.visibility = View.INVISIBLE
            if (lesson.rightChar != "-") holder.rightBtn.visibility = View.VISIBLE

            return view
        }
    }


    private lateinit var adapter: LessonAdapter
    private val data = ArrayList<Lesson>()


    /**
     * Created lazily on first use from getView; the right-hand listener runs the same logic.
     * Example: with score 5, tapping level 8 shows a dialog naming level 6's letter "F", while
     * tapping level 6 or lower opens that lesson.
     */
    private val leftClickListener by lazy { View.OnClickListener{

        val btn = it as Button

        val targetChar = btn.text.toString()

        // lessons beyond the next unlocked one cannot be opened yet
        val score = ScoreStore.getAbcCourse(this)
        val targetLevel = btn.tag.toString().toInt()

        if (targetLevel > (score + 1)) {
            showInfoDialog(
                this, "Please choose lesson '" + labelForLevel(score + 1).uppercase(Locale.getDefault()) + "' to continue.",
                105
            )
        } else {
            val intent = Intent(this, ABCScenesForm::class.java)
            // NO_HISTORY keeps the scene activity off the back stack once the user leaves it, so
            // returning lands here and triggers onResume.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("character", targetChar)
            intent.putExtra("level", btn.tag.toString().toInt())
            startActivity(intent)
        }
    }}


    /**
     * Linear scan of the lesson table for the letter at a level, returning an empty string when no
     * row has that level. It only gives a result after populateLessons has run.
     */
    private fun labelForLevel(level: Int): String {
        for (lesson in data) {
            if (lesson.leftLevel == level) return lesson.leftChar
            if (lesson.rightLevel == level) return lesson.rightChar
        }
        return ""
    }


    private val rightClickListener by lazy { View.OnClickListener{

        val btn = it as Button

        val targetChar = btn.text.toString()

        // lessons beyond the next unlocked one cannot be opened yet
        val score = ScoreStore.getAbcCourse(this)
        val targetLevel = btn.tag.toString().toInt()

        if (targetLevel > (score + 1)) {
            showInfoDialog(
                this, "Please choose lesson '" + labelForLevel(score + 1).uppercase(Locale.getDefault()) + "' to continue.",
                105
            )
        } else {
            val intent = Intent(this, ABCScenesForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("character", targetChar)
            intent.putExtra("level", btn.tag.toString().toInt())
            startActivity(intent)
        }
    }}


    /**
     * Font is fetched from FontCache on first access and then shared by the title, explainer and
     * every row button.
     */
    private val boldFont by lazy { FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }
    private lateinit var lstList: ListView
    private lateinit var relExplainer: RelativeLayout
    private lateinit var txtExplain: TextView

    /**
     * Highest playable level: "z" in the last row is level 27.
     */
    private val maxLevel = 27


    private var adView: AdView? = null
    /**
     * Set by updateExplainer, which runs in onCreate before any click can read it in onClick.
     */
    private lateinit var  currentChar: String


    private fun closeForm() {
        finish()
    }

    /**
     * Selects the row holding the last passed level. With score 0 no row matches, so the list
     * stays at the top.
     */
    private fun scrollToCurrentLesson() {
        val score = ScoreStore.getAbcCourse(this)
        for (i in 0 until data.size) {
            val lesson = data[i]
            if (lesson.leftLevel == score || lesson.rightLevel == score) {
                lstList.setSelection(i)
                return
            }
        }
    }

    override fun onBackPressed() {
        closeForm()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack ->closeForm()
            R.id.btnCloseExplainer -> {
                // Slides the explainer down and hides it only when the animation ends, so it stays
                // out of view afterwards.
                val slideout = YoYo.with(Techniques.SlideOutDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0.toLong())
                    .duration(1000.toLong())
                    .repeat(0)
                    .onEnd(object : YoYo.AnimatorCallback {
                        override fun call(animator: Animator) {
                            relExplainer.visibility = View.INVISIBLE
                        }
                    })
                slideout.playOn(relExplainer)
            }
            R.id.btnExplainerContinue ->
                if (v.tag.toString().toInt() <= maxLevel) {
                    val intent = Intent(this, ABCScenesForm::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.putExtra("character", currentChar)
                    intent.putExtra("level", v.tag.toString().toInt())
                    startActivity(intent)
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_abcmap)
        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = Color.parseColor("#64f38c")
        }

        initCache(this)


        relExplainer= findViewById(R.id.relExplainer)
        txtExplain = findViewById(R.id.txtExplain)

        txtExplain.typeface = boldFont
        // load the explainer image
        val uri = Uri.parse("file:///android_asset/images/explainer.png")
        // Glide loads the asset image, shows the loading drawable while it loads and on error, and
        // scales it to 160x160.
        Glide.with(this).load(uri).apply(
            RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(160, 160)
        ).into(findViewById<ImageView>(R.id.imgExplainer))


        val form_title = findViewById<TextView>(R.id.form_title)
        form_title.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        val label_score = findViewById<View>(R.id.score) as? TextView
        label_score?.typeface = boldFont
        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        findViewById<Button>(R.id.btnExplainerContinue).setOnClickListener(this)
        findViewById<Button>(R.id.btnCloseExplainer).setOnClickListener(this)

        lstList = findViewById(R.id.lstList)

        // Order matters: labelForLevel in updateExplainer and the adapter both read data, and
        // scrolling needs the adapter attached.
        populateLessons()
        updateExplainer()
        setupList()
        updateScore()
        scrollToCurrentLesson()
        loadAd()
    }

    /**
     * Fixed lesson table in Spanish alphabet order, with ñ after n. Kind 2 rows put the higher
     * level on the left, so levels zigzag across the rows: 1 a, 2 b, then 3 c on the right and 4 d
     * on the left.
     */
    private fun populateLessons() {
        data.add(Lesson(1, 2, "a", "b", 1))
        data.add(Lesson(4, 3, "d", "c", 2))
        data.add(Lesson(5, 6, "e", "f", 1))
        data.add(Lesson(8, 7, "h", "g", 2))
        data.add(Lesson(9, 10, "i", "j", 1))
        data.add(Lesson(12, 11, "l", "k", 2))
        data.add(Lesson(13, 14, "m", "n", 1))
        data.add(Lesson(16, 15, "o", "ñ", 2))
        data.add(Lesson(17, 18, "p", "q", 1))
        data.add(Lesson(20, 19, "s", "r", 2))
        data.add(Lesson(21, 22, "t", "u", 1))
        data.add(Lesson(24, 23, "w", "v", 2))
        data.add(Lesson(25, 26, "x", "y", 1))
        data.add(Lesson(28, 27, "-", "z", 2))
    }

    /**
     * Creates a banner in the ad container, and its listener shows or hides it as loading succeeds
     * or fails. Any thrown exception, or a NoClassDefFoundError, just hides the ad view.
     */
    private fun loadAd() {
        try {
            val layout = findViewById<LinearLayout>(R.id.adViewContainerMain)

            adView = AdView(this)
            adView?.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView?.adListener = (object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            adView?.visibility = View.VISIBLE
            layout.addView(adView)

            val adRequest =
                AdRequest.Builder().build()
            // The ad size is set before loadAd, since the banner needs a size before it can
            // request an ad.
            adView?.adSize = getAdSize(this)
            adView?.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Exceptions are swallowed, and the adapter is then left uninitialized.
     */
    private fun setupList() {
        try {
            adapter = LessonAdapter(this, R.layout.row_abcmap, data)
            lstList.setAdapter(adapter)
        } catch (e: Exception) {
        }
    }

    /**
     * Picks the explainer text from progress. With 0 passed it names "A"; with 15 passed,
     * labelForLevel(16) gives "o", so it says "O"; at 27 or more it reports completion and hides
     * the continue button.
     */
    private fun updateExplainer() {
        val passedLevel = ScoreStore.getAbcCourse(this)
        findViewById<Button>(R.id.btnExplainerContinue).setTag(passedLevel + 1)
        if (passedLevel == 0) {
            txtExplain.text = ("Hello!\nLet's learn the first lesson, \"A\".")
            currentChar = "A"
        } else if (passedLevel < maxLevel) {
            currentChar = labelForLevel(passedLevel + 1).uppercase(Locale.getDefault())
            txtExplain.text = ("You're doing well.\nYour current lesson is \"" + currentChar + "\".")
        } else {
            txtExplain.text = ("Amazing!\nYou have completed all lessons.")
            findViewById<Button>(R.id.btnExplainerContinue).visibility =
                View.INVISIBLE
        }

        // Every call shows the panel again and replays the slide-in from the bottom.
        relExplainer.visibility = View.VISIBLE
        val slideup =
            YoYo.with(Techniques.SlideInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0.toLong())
                .duration(1000.toLong()).repeat(0).onEnd(NoOpAnimatorCallback)
        slideup.playOn(relExplainer)
    }

    /**
     * Shows the overall score from ScoreStore.getScore, which is separate from the course progress
     * used to gate lessons.
     */
    private fun updateScore() {
        val score = ScoreStore.getScore(this)
        val label_score = (findViewById<View?>(R.id.score) as TextView?)
        label_score!!.text = (score.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ad lifecycle follows the activity: pause, resume and destroy are passed on to the
        // banner.
        adView?.destroy()
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    /**
     * Also runs right after onCreate, so on first start the score and explainer are set twice. Any
     * exception here is swallowed.
     */
    override fun onResume() {
        super.onResume()
        try {
            updateScore()



            adView?.resume()

            updateExplainer()

            // Redraws the rows, and getView rereads progress to update the passed backgrounds and
            // the arrow after a lesson.
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }
}
