/*
 * Runs a word-ordering quiz: it loads a course's expressions, shuffles them, and shows each one as
 * its shuffled words on tappable tiles in a source flow row. Tapping a source tile hides it and
 * adds a copy to the answer row. Tapping an answer tile hides that copy, shows its source tile
 * again and rebuilds the answer row. Once no source tile is visible, the joined answer is checked
 * against the expression. A correct answer locks the question, adds points and lets the next
 * button advance, and after the last question a result panel records course progress. The
 * `answered` flag gates tile moves, clearing and advancing, while `questionIndex` selects the
 * entry used for checking and audio.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import app.vocab.ExpressionEntry
import app.vocab.FontLoader.FontCache
import app.vocab.ScoreStore
import app.vocab.awardPointsFromProgress
import app.vocab.getAdSize
import app.vocab.pointProgress
import app.vocab.initCache
import app.vocab.loadImageButton
import app.vocab.loadImageView
import app.vocab.loadQuizExpressions
import app.vocab.preparePlayer
import app.vocab.setPointProgress
import app.vocab.splitWords

import app.vocab.BaseActivity

import java.util.Locale

import org.apmem.tools.layouts.FlowLayout

/**
 * Sentence builder form: source tiles (FlowLayout) + target answer row (FlowLayout).
 * Tap a source tile to move it to the target row; tap a target tile to put it back.
 */
class ExpressionBuilderForm : BaseActivity(), View.OnClickListener {

    private var adView: AdView? = null
    /**
     * Read from the "course_id" extra in onCreate; it selects which expressions load and is
     * compared with the stored completed course in showResult.
     */
    private var courseId = 0
    /**
     * Loaded on first use, which is in onCreate after setContentView, and shared by every tile and
     * label that needs the bold font.
     */
    private val typeface by lazy { FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }

    /**
     * Set true only by a fully placed, correct answer; while true, tile taps and clear are ignored
     * and advanceQuestion may proceed.
     */
    private var answered = false
    /**
     * Tracks whether the info label is meant to be shown; the hide animation's end callback reads
     * it to decide whether to wipe the text.
     */
    private var textInfoShown = false
    /**
     * Index into data for the current question; advanceQuestion raises it by one after each
     * correct answer.
     */
    private var questionIndex = 0
    private lateinit var data: ArrayList<ExpressionEntry>
    /**
     * Holds the most recently created player; each new sound replaces the reference, and only the
     * playWordSound path releases it and sets it to null on completion.
     */
    var mediaPlayer: MediaPlayer? = null
    private lateinit var textEmptyTarget: TextView
    private lateinit var text_info: TextView
    private lateinit var sourceContainer: FlowLayout
    private lateinit var targetContainer: FlowLayout
    private lateinit var btn_clear: Button
    /**
     * Shuffled words of the current expression; resetSourceTiles rebuilds from this list, so
     * clearing restores the same shuffled order rather than reshuffling.
     */
    private lateinit var words: ArrayList<String>
    private lateinit var btnCourseNext: Button
    private lateinit var relCourseResult: RelativeLayout

    /**
     * Undoes a tile placement; tile text is trimmed so the space padding added to short words does
     * not affect matching, e.g. "  y  " becomes "y".
     */
    private fun removeFromTarget(tile: TextView) {
        if (answered) return

        if (textInfoShown) hideTextInfo()

        // Вернуть слово обратно в ёлочное поле (ищем совпадение по trim true по содержимому)
        restoreSourceTile(tile.text.toString().trim())

        // Убрать тайл визуально
        tile.visibility = View.INVISIBLE

        // The row is rebuilt from the visible labels instead of keeping hidden tiles, because
        // buildAnswerText appends every child's text regardless of visibility and would otherwise
        // still count the removed word.
        val newTargetLabels = ArrayList<String>()
        val childCount = targetContainer.childCount
        for (i in 0 until childCount) {
            val child = targetContainer.getChildAt(i)
            if (child is TextView) {
                if (child.visibility == View.VISIBLE) {
                    newTargetLabels.add(child.text.toString().trim())
                }
            }
        }

        targetContainer.removeAllViews()

        for (w in newTargetLabels) {
            // Rebuilt tiles are not animated, so the rest of the row does not bounce on each
            // removal.
            addTargetTile(w, targetContainer, false)
        }

        // Плейсхолдер
        if (targetContainer.childCount > 0) textEmptyTarget.visibility = View.INVISIBLE
        else textEmptyTarget.visibility = View.VISIBLE
    }

    /**
     * Shows only the first hidden source tile whose trimmed text matches, ignoring case; with a
     * repeated word such as "la … la", either copy can return, since both tiles read the same.
     */
    private fun restoreSourceTile(tilePlainText: String) {
        val childCount = sourceContainer.childCount
        for (i in 0 until childCount) {
            val child = sourceContainer.getChildAt(i)
            if (child is TextView) {
                val srcPlain = child.text.toString().trim()
                // Requiring INVISIBLE skips tiles that are already showing, so a duplicate word
                // brings back one hidden copy instead of stopping at a visible one.
                if (srcPlain.equals(tilePlainText.trim(), ignoreCase = true) && child.visibility == View.INVISIBLE) {
                    child.visibility = View.VISIBLE
                    break
                }
            }
        }
    }

    /**
     * Concatenates the trimmed tile texts with no separator, so tiles "Me" and "gusta" give
     * "Megusta"; moveToTarget joins the expected words the same way, and spacing never decides the
     * result.
     */
    private fun buildAnswerText(): String {
        val sb = StringBuilder()
        val childCount = targetContainer.childCount
        for (i in 0 until childCount) {
            val child = targetContainer.getChildAt(i)
            if (child is TextView) sb.append(child.text.trim())
        }
        return sb.toString()
    }

    /**
     * Source tiles are hidden, not removed, so emptiness means no visible TextView child; an empty
     * container also counts as empty.
     */
    private fun isSourceEmpty(): Boolean {
        val childCount = sourceContainer.childCount
        for (i in 0 until childCount) {
            val child = sourceContainer.getChildAt(i)
            if (child is TextView && child.visibility == View.VISIBLE) return false
        }
        return true
    }

    /**
     * Recolours only the visible answer tiles with the drawable used for a correct answer;
     * markTargetWrong does the same with the drawable used for a wrong one.
     */
    private fun markTargetCorrect() {
        val childCount = targetContainer.childCount
        for (i in 0 until childCount) {
            val child = targetContainer.getChildAt(i)
            if (child is TextView && child.visibility == View.VISIBLE) {
                child.setBackgroundResource(R.drawable.button4)
            }
        }
    }

    private fun markTargetWrong() {
        val childCount = targetContainer.childCount
        for (i in 0 until childCount) {
            val child = targetContainer.getChildAt(i)
            if (child is TextView && child.visibility == View.VISIBLE) {
                child.setBackgroundResource(R.drawable.button3)
            }
        }
    }

    /**
     * The flag is set before the animation starts, so a slide-out still running from hideTextInfo
     * finds it true and leaves the new message in place.
     */
    private fun showTextInfo() {
        text_info.visibility = View.VISIBLE
        textInfoShown = true
        YoYo.with(Techniques.BounceInLeft)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(text_info)
    }

    /**
     * The flag is cleared at once, while the text stays until the 400 ms slide-out ends.
     */
    private fun hideTextInfo() {
        textInfoShown = false
        YoYo.with(Techniques.SlideOutLeft)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(400)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // Text is cleared only after the slide-out ends, so the message stays readable
                    // while it moves away. A message shown again meanwhile is kept.
                    Handler().post(object : Runnable {
                        override fun run() {
                            if (!textInfoShown) text_info.text = ""
                        }
                    })
                }
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            .playOn(text_info)
    }

    /**
     * Green text for correct and red for wrong. After a wrong answer, `answered` stays false, so
     * the learner can take tiles back; the first removal hides this message.
     */
    private fun showFeedback(correct: Boolean) {
        text_info.visibility = View.VISIBLE
        val message: String
        if (correct) {
            text_info.setTextColor(android.graphics.Color.rgb(26, 153, 24))
            message = "CORRECT"
        } else {
            text_info.setTextColor(android.graphics.Color.rgb(235, 18, 24))
            message = "WRONG"
        }
        text_info.text = message
        showTextInfo()
    }

    /**
     * Shows the stored total from ScoreStore, so it reflects points added by addScore as well as
     * any added through awardPointsFromProgress.
     */
    private fun updateScore() {
        findViewById<TextView>(R.id.score).text = ScoreStore.getScore(this).toString()
    }

    /**
     * Requires questionIndex to point into data; onCreate calls it with index 0, and
     * advanceQuestion calls it only while the index is below data.size.
     */
    private fun loadQuestion() {
        answered = false
        // The next button looks disabled until a correct answer gives it the correct-answer
        // background in moveToTarget.
        findViewById<Button>(R.id.btn_next).setBackgroundResource(R.drawable.disabledbutton)
        hideTextInfo()
        // Splits the current expression into words and shuffles them, so tile order differs from
        // the sentence order.
        words = splitWords(data[questionIndex].text).toCollection(ArrayList())
        words.shuffle()
        targetContainer.removeAllViews()
        textEmptyTarget.visibility = View.VISIBLE
        resetSourceTiles()
    }

    /**
     * Builds one source tile at 22sp; one- and two-character words get padded with spaces, e.g.
     * "y" shows as "  y  ", which widens short tiles.
     */
    private fun addWordTile(text: String, container: FlowLayout) {
        val tv = TextView(this).apply {
            val t = text.trim()
            this.text = when (t.length) {
                1 -> "  $t  "
                2 -> " $t "
                else -> t
            }
            this.typeface = this@ExpressionBuilderForm.typeface
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 22f)
            setTextColor(android.graphics.Color.rgb(255, 255, 255))
            includeFontPadding = false
            setPadding(20, 20, 20, 20)
            setBackgroundResource(R.drawable.button2)
            val lp = FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(10, 10, 0, 0)
            layoutParams = lp
            gravity = android.view.Gravity.CENTER
            setOnClickListener { moveToTarget(it as TextView) }
        }
        container.addView(tv)
    }


    /**
     * Places a word in the answer row and, once every source tile is used, checks the whole
     * answer.
     */
    private fun moveToTarget(tile: TextView) {
        if (answered) return

        val tileText = tile.text.toString().trim()

        // The copy is added before the answer text is built, so the current tap is already
        // included in currentAnswer.
        addTargetTile(tileText, targetContainer, true)

        val currentAnswer = buildAnswerText()

        // Expected text is the expression's words joined without spaces, e.g. "Me gusta el sol"
        // gives "Megustaelsol"; the case-insensitive compare accepts a lowercase "me" tile.
        val correctTokens = splitWords(data[questionIndex].text.trim())
        val correctAnswer   = correctTokens.joinToString("") { it.trim() }

        // Hiding happens after the copy exists, so isSourceEmpty turns true exactly on the tap
        // that places the last word.
        tile.visibility = View.INVISIBLE

        // A partial answer is never judged; the check runs only after every word has been placed.
        if (isSourceEmpty()) {
            if (currentAnswer.equals(correctAnswer, ignoreCase = true)) {
                // ✅ правильно
                answered = true
                findViewById<Button>(R.id.btn_next).setBackgroundResource(R.drawable.correctbutton)
                markTargetCorrect()
                showFeedback(true)

                // A correct sentence adds 3 to the score and moves the point progress forward by 3.
                ScoreStore.addScore(this, 3)
                // Progress is raised before awardPointsFromProgress runs, so that call sees the
                // value that includes these 3 points.
                setPointProgress(pointProgress + 3)
                awardPointsFromProgress(this)
                updateScore()

                mediaPlayer = MediaPlayer.create(applicationContext, R.raw.correct)
                preparePlayer(mediaPlayer!!)

            } else {
                // ❌ неправильно
                answered = false
                markTargetWrong()
                showFeedback(false)
            }
        }

        // Shows the empty-row placeholder only while the answer row has no children.
        if (targetContainer.childCount > 0) textEmptyTarget.visibility = View.INVISIBLE
        else textEmptyTarget.visibility = View.VISIBLE
    }

    /**
     * Builds an answer tile at 20sp with the same padding rule as source tiles; tapping it calls
     * removeFromTarget, and animate is true only for fresh placements.
     */
    private fun addTargetTile(text: String, container: FlowLayout, animate: Boolean) {
        val tv = TextView(this).apply {
            val t = text.trim()
            this.text = when (t.length) {
                1 -> "  $t  "
                2 -> " $t "
                else -> t
            }
            this.typeface = this@ExpressionBuilderForm.typeface
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 20f)
            setTextColor(android.graphics.Color.rgb(255, 255, 255))
            includeFontPadding = false
            setPadding(20, 20, 20, 20)
            setBackgroundResource(R.drawable.button2)
            val lp = FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(10, 10, 0, 0)
            layoutParams = lp
            gravity = android.view.Gravity.CENTER
            setOnClickListener { removeFromTarget(it as TextView) }
        }
        container.addView(tv)

        if (animate) {
            YoYo.with(Techniques.BounceIn)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(500)
                .repeat(0)
                .playOn(tv)
        }
    }

    /**
     * Drops all source tiles and recreates them visible from words, which resets any hidden ones.
     */
    private fun resetSourceTiles() {
        sourceContainer.removeAllViews()
        for (w in words) {
            addWordTile(w, sourceContainer)
        }
    }

    private fun bindViews() {
        // The result panel stays hidden until showResult makes it visible.
        relCourseResult = findViewById<RelativeLayout>(R.id.relCourseResult)
        relCourseResult.visibility = View.INVISIBLE

        findViewById<TextView>(R.id.textLargeMsg).typeface =
            FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.textSmallMsg).typeface =
            FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.textGifts).typeface =
            FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        btnCourseNext = findViewById<Button>(R.id.btnCourseNext)
        btnCourseNext.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        // The continue button and the gifts button both send their clicks to onClick.
        btnCourseNext.setOnClickListener(this)

        loadImageButton(this@ExpressionBuilderForm, findViewById<ImageButton>(R.id.btnGifts), R.drawable.giftbox, 100, 100)
        findViewById<ImageButton>(R.id.btnGifts).setOnClickListener(this)
    }

    /**
     * Fills the result panel; the success branch needs the "course_title" extra, just like
     * onCreate.
     */
    private fun showResult(success: Boolean) {
        relCourseResult.visibility = View.VISIBLE
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        if (success) {
            loadImageView(this@ExpressionBuilderForm, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
            btnCourseNext.setBackgroundResource(R.drawable.greenbutton)
            btnCourseNext.text = "CONTINUE"
            findViewById<TextView>(R.id.textLargeMsg).text = "AWESOME"
            findViewById<TextView>(R.id.textSmallMsg).text =
                "You've completed the lesson '${intent.extras!!.getString("course_title")!!}'"
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(android.graphics.Color.rgb(46, 198, 70))
            findViewById<TextView>(R.id.textGifts).text = "+1"
            // A completed course adds one gift; the stored course number is raised only when
            // courseId exceeds it, so replaying an earlier course never lowers it.
            ScoreStore.addGifts(this, 1)
            val level_complete = ScoreStore.getExpressionCourse(this)
            if (courseId > level_complete) {
                ScoreStore.setExpressionCourse(this, courseId)
            }
            mediaPlayer = MediaPlayer.create(this@ExpressionBuilderForm, R.raw.congrat)
        } else {
            loadImageView(this@ExpressionBuilderForm, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)
            btnCourseNext.setBackgroundResource(R.drawable.redbutton)
            btnCourseNext.text = "Try again"
            findViewById<TextView>(R.id.textLargeMsg).text = "FAIL"
            findViewById<TextView>(R.id.textSmallMsg).text = "You have to pass all words"
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(android.graphics.Color.rgb(215, 20, 27))
            mediaPlayer = MediaPlayer.create(this@ExpressionBuilderForm, R.raw.fail)
        }
        // Prepares whichever sound the chosen branch created.
        preparePlayer(mediaPlayer!!)

        YoYo.with(Techniques.BounceIn)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById<ImageView>(R.id.imgCourseResult))
    }

    /**
     * Runs once after each correct answer. Moving past the last question shows the success result
     * instead of loading another one.
     */
    private fun advanceQuestion() {
        // Taps on next do nothing until a correct answer sets answered. For example, with 5
        // entries, the 5th correct answer moves the index to 5, which is past the last index of 4,
        // so the result panel shows.
        if (!answered) return
        answered = false
        questionIndex++
        if (questionIndex > data.size - 1) {
            showResult(true)
        } else {
            loadQuestion()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById, and all lateinit views must be bound
        // before loadQuestion uses them.
        setContentView(R.layout.form_expression_builder)
        courseId = intent.extras!!.getInt("course_id")
        val title = intent.extras!!.getString("course_title")!!
        initCache(this)
        (findViewById<View>(R.id.form_title) as TextView).typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.score) as? TextView)?.typeface = typeface
        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)

        textEmptyTarget = findViewById<TextView>(R.id.textEmptyTarget)
        textEmptyTarget.typeface = typeface
        text_info = findViewById<TextView>(R.id.text_info)
        text_info.typeface = typeface
        btn_clear = findViewById<Button>(R.id.btn_clear)
        btn_clear.setOnClickListener(this)
        findViewById<View>(R.id.btn_next).setOnClickListener(this)
        targetContainer = findViewById<FlowLayout>(R.id.flowTarget)
        sourceContainer = findViewById<FlowLayout>(R.id.flowSource)

        findViewById<Button>(R.id.btnListen).typeface = typeface
        findViewById<Button>(R.id.btnListen).setOnClickListener(this)

        bindViews()
        updateScore()

        // The course's expressions are loaded and shuffled, so the question order changes on each
        // launch.
        data = loadQuizExpressions(this, courseId)
        data.shuffle()
        questionIndex = 0
        loadQuestion()
        setupAd()
    }

    /**
     * Puts a banner into the ad container; the listener shows the banner when an ad loads and
     * hides it when loading fails.
     */
    private fun setupAd() {
        try {
            val layout = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this).apply {
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        visibility = View.GONE
                    }
                    override fun onAdLoaded() {
                        visibility = View.VISIBLE
                    }
                }
                visibility = View.VISIBLE
            }
            layout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size is set before loadAd, as AdView requires a size before it can load.
            adView!!.adSize = getAdSize(this)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Lifecycle calls are passed on to the banner; adView stays null if setup failed before it was
     * created, and the safe calls then do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        try {
            adView?.resume()
        } catch (_: Exception) {}
    }

    /**
     * Builds the asset path from folder and lowercased name, e.g. "Hola" in "expression_sounds"
     * gives "expression_sounds/hola.mp3". It prepares synchronously, plays, and releases the
     * player when playback finishes.
     */
    fun playWordSound(context: Context, fileName: String, folder: String) {
        try {
            val afd = context.assets.openFd("$folder/${fileName.lowercase(Locale.getDefault())}.mp3")
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The descriptor is closed right after setDataSource, once the player has been handed
            // the file.
            afd.close()
            mediaPlayer?.prepare()
            mediaPlayer?.start()
            mediaPlayer?.setOnCompletionListener { mp ->
                try {
                    mp.release()
                    mediaPlayer = null
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton -> closeForm()
            R.id.btnCourseNext -> finish()
            R.id.btnListen -> {
                // Plays the audio for the expression at the current questionIndex.
                playWordSound(this, data[questionIndex].audioName, "expression_sounds")
            }
            R.id.btn_clear -> {
                if (!answered) {
                    // Hides the feedback only after a fully placed wrong answer, since that is the
                    // only case where the source row was empty and a message was shown. It then
                    // empties the answer row and restores every source tile.
                    if (isSourceEmpty()) hideTextInfo()
                    textEmptyTarget.visibility = View.VISIBLE
                    targetContainer.removeAllViews()
                    resetSourceTiles()
                }
            }
            R.id.btn_next -> {
                advanceQuestion()
            }
        }
    }

    private fun closeForm() = finish()

    /**
     * The system back action does the same as the on-screen back button and finishes the screen.
     */
    override fun onBackPressed() {
        closeForm()
    }
}
