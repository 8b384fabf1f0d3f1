/*
 * Shows a course's expressions one at a time as an image, a word, a sub-word and an audio clip,
 * with wrap-around next and previous navigation, a bottom banner ad and a button that opens
 * ExpressionBuilderForm for the same course. onCreate reads the course id and title from the
 * intent, loads the entries, shows the score, sets currentIndex to -1 and calls showNext, so the
 * first entry shown is index 0. showNext and showPrevious only move currentIndex and set
 * movingForward; animateTransition then stops the current clip, slides the image out, and in the
 * slide-out's end listener fills the views, plays the entry's sound and brings the image back in
 * from the matching side. The one mediaPlayer field is shared by animateTransition, playSound, the
 * completion listener and onDestroy.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.BaseActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.Locale
import app.vocab.ExpressionEntry
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.initCache
import app.vocab.loadExpressions

/**
 * Form ôn tập các expression của course
 */
class ReviewExpressionsForm : BaseActivity(), View.OnClickListener {

    /**
     * Lazy, so the font is fetched on first use, after the activity exists as a Context.
     */
    private val typeface: Typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }

    /**
     * Comes from the "course_id" extra; used to load the entries and passed on to the builder
     * form.
     */
    private var courseId: Int = 0         //Course nào?
    private lateinit var courseTitle: String    //Tên của course
    private lateinit var entries: ArrayList<ExpressionEntry>  //Danh sách expression trong course

    /**
     * Index in entries of the entry shown or being animated in; set to -1 in onCreate so the first
     * showNext lands on 0, and it wraps at both ends.
     */
    private var currentIndex: Int = 0        //Đang xem expression nào

    /**
     * Player for the clip now playing; set to null by the completion listener once a clip
     * finishes.
     */
    private var mediaPlayer: MediaPlayer? = null

    private lateinit var btnImage: ImageButton
    private lateinit var btnReady: Button

    private lateinit var textWord: TextView

    private lateinit var relProgress: RelativeLayout
    private lateinit var textProgress: TextView
    /**
     * Set to true by showNext and false by showPrevious just before animateTransition, which reads
     * it to pick the slide direction.
     */
    private var movingForward: Boolean = false

    /**
     * Null until loadAd creates it, so the lifecycle methods check it before use.
     */
    private var adView: AdView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_review_expressions)

        // Both extras are required: a missing extras bundle or title throws here through !!.
        courseId = intent.extras!!.getInt("course_id")               //Lấy ra courseId
        courseTitle = intent.extras!!.getString("course_title")!!    //Lấy ra title

        initCache(this)


        val title = findViewById(R.id.form_title) as TextView
        title.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        (findViewById<View>(R.id.score) as? TextView)?.typeface = typeface

        val btnBackButton = findViewById(R.id.backbutton) as ImageButton
        btnBackButton.setOnClickListener(this)

        val relBack = findViewById(R.id.relBack) as RelativeLayout
        relBack.setOnClickListener(this)

        val btnSkip = findViewById<TextView>(R.id.btnSkip)
        btnSkip.typeface = typeface

        textWord = findViewById(R.id.textWord) as TextView
        textWord.typeface = typeface
        //Sự kiện xử lý cho button prev
        val btnPrev = findViewById<ImageButton>(R.id.btnPrev)
        btnPrev.setOnClickListener(this)

        //Sự kiện xử lý cho button next
        val btnNext = findViewById<ImageButton>(R.id.btnNext)
        btnNext.setOnClickListener(this)

        // The same R.id.btnSkip view found above as a TextView; this cast to Button means the
        // layout view must be a Button.
        val btnSkip2 = findViewById<View>(R.id.btnSkip) as Button
        btnSkip2.setOnClickListener(this)

        val relPrev = findViewById<View>(R.id.relPrev) as RelativeLayout
        relPrev.setOnClickListener(this)

        val relNext = findViewById<View>(R.id.relNext) as RelativeLayout
        relNext.setOnClickListener(this)

        val relSkip = findViewById<View>(R.id.relSkip) as RelativeLayout
        relSkip.setOnClickListener(this)

        textProgress = findViewById(R.id.textProgress) as TextView
        textProgress.typeface = typeface
        relProgress = findViewById(R.id.relProgress) as RelativeLayout
        // The progress area starts hidden, and no method in this class shows it.
        relProgress.visibility = View.GONE

        btnImage = findViewById(R.id.btnImage) as ImageButton
        btnImage.setOnClickListener(this)

        btnReady = findViewById(R.id.btnReady) as Button
        btnReady.typeface = typeface
        btnReady.setOnClickListener(this)

        // Must run before showNext, which reads entries.size.
        loadEntries()   //Lấy danh sách các từ in course_id
        showScore()
        // With 5 entries, showNext sees -1 < 4 and moves to 0; left at its initial 0, the first
        // entry shown would be index 1.
        currentIndex = -1

        showNext()   //Hiển thị next

        loadAd()
    }

    private fun closeForm() {
        finish()
    }

    /**
     * Load advertisement lên phía dưới trang.
     */
    private fun loadAd() {
        // Any failure here, including a missing ads class, only hides the banner; the rest of the
        // form keeps working.
        try {
            // Lấy chỗ layout của ad.
            val adContainer = findViewById(R.id.adViewContainerMain) as LinearLayout
            // Khởi tạo AdView
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            // The banner is shown when an ad arrives and hidden when loading fails, so no empty
            // space is left.
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }

                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            adContainer.addView(adView)
            // Tạo một yêu cầu thực hiện load quảng cáo
            val adRequest = AdRequest.Builder().build()
            //Lấy kích thước quảng cáo hiển thị cho thiết bị
            val adSize = getAdSize(this)


            // set kích thước banner
            adView!!.setAdSize(adSize)
            adView!!.loadAd(adRequest)
        } catch (err: NoClassDefFoundError) {
            //NoClassDefFoundError: Class is not found :(
            if (adView != null)
                adView!!.setVisibility(View.GONE)
        } catch (err: Exception) {
            //Lỗi khi load ad
            if (adView != null)
                adView!!.setVisibility(View.GONE)
        }

    }

    /**
     * Fills entries for courseId; an exception from loadExpressions is caught and not reported.
     */
    private fun loadEntries() {
        try {
            entries = loadExpressions(this, courseId)
        } catch (ex: Exception) {
        }

    }

    /**
     * Moves forward with wrap-around: with 5 entries, index 4 goes back to 0 and any lower index
     * goes up by one.
     */
    private fun showNext() {
        movingForward = true
        if (currentIndex < entries.size - 1)
            currentIndex = currentIndex + 1
        else
            currentIndex = 0
        animateTransition()
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the builder off the back stack once the user leaves it, while
     * this form stays underneath.
     */
    private fun openBuilder() {
        val intent = Intent(this, ExpressionBuilderForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("course_id", courseId)    //Truyền vào course
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * Moves back with wrap-around: with 5 entries, index 0 goes to 4 and any higher index goes
     * down by one.
     */
    private fun showPrevious() {
        movingForward = false
        if (currentIndex > 0)
            currentIndex = currentIndex - 1
        else
            currentIndex = entries.size - 1
        animateTransition()
    }

    /**
     * The content changes only when the 200 ms slide-out ends, so the old entry stays visible
     * while it leaves.
     */
    private fun animateTransition() {

        // Stops the previous entry's clip so it does not run on into the new entry; an
        // IllegalStateException from a player that cannot stop in its current state is ignored.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (exception: java.lang.IllegalStateException) {
            //Ignore
        }
        // Going forward, the old image leaves to the right and the new one bounces in from the
        // left; going back reverses both sides.
        var animationOut: Techniques = Techniques.SlideOutRight
        var animationIn: Techniques = Techniques.BounceInLeft

        if (!movingForward) {
            animationOut = Techniques.SlideOutLeft
            animationIn = Techniques.BounceInRight
        }

        YoYo.with(animationOut)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(200)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            // Checks the index before reading the entry; any exception in this
                            // listener body is caught and ignored.
                            if (currentIndex < entries.size) {
                                val item = entries[currentIndex]
                                Glide.with(this@ReviewExpressionsForm)
                                        .load(Uri.parse("file:///android_asset/images/expressions/" + item.imageName + ".png"))
                                        .apply(RequestOptions()
                                                .placeholder(R.drawable.loading)
                                                .error(R.drawable.loading)
                                                .override(250, 250))
                                        .into(btnImage)                      //Hiển thị ra hình ảnh

                                // In word and sub_word, '^' becomes a line break and '@' is
                                // removed, so "Good^morning@" shows as "Good" and "morning" on two
                                // lines.
                                textWord.text = item.word.replace("^", "\n").replace("@", "")  //Hiển thị ra tên expression
                                (findViewById<View>(R.id.textSubWord) as TextView).text = item.sub_word.replace("^", "\n").replace("@", "")

                                // The new entry's clip plays as soon as its content is set, while
                                // its image is still bouncing in.
                                playSound(this@ReviewExpressionsForm, item.audioName, "expression_sounds")
                                YoYo.with(animationIn)
                                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                        .interpolate(AccelerateDecelerateInterpolator())
                                        .delay(0)
                                        .duration(400)
                                        .repeat(0)
                                        .playOn(btnImage)

                                // The word bounces down at the same time as the image comes in,
                                // both over 400 ms.
                                YoYo.with(Techniques.BounceInDown)
                                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                        .interpolate(AccelerateDecelerateInterpolator())
                                        .delay(0)
                                        .duration(400)
                                        .repeat(0)
                                        .playOn(textWord)

                            }

                            // The Ready button shows only on the last entry, index 4 of 5 for
                            // example; moving off it, including wrapping to 0, hides it again.
                            if (currentIndex == entries.size - 1) {
                                btnReady.visibility = View.VISIBLE
                                YoYo.with(Techniques.BounceIn)
                                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                        .interpolate(AccelerateDecelerateInterpolator())
                                        .delay(0)
                                        .duration(400)
                                        .repeat(0)
                                        .playOn(btnReady)
                            } else {
                                btnReady.visibility = View.INVISIBLE
                            }

                        } catch (err: Exception) {
                        }

                    }


                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }

                })
                .playOn(btnImage)
    }


    /**
     * Reads the stored score from ScoreStore and writes it into the score view.
     */
    private fun showScore() {
        val score = ScoreStore.getScore(this)

        findViewById<TextView>(R.id.score).text = score.toString()
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> closeForm()
            R.id.btnNext, R.id.relNext -> showNext()
            R.id.btnPrev, R.id.relPrev -> showPrevious()
            // Ready, the skip label and the skip area all open the builder form for this course.
            R.id.btnReady, R.id.btnSkip, R.id.relSkip -> openBuilder()
            R.id.btnImage -> {
                YoYo.with(Techniques.Bounce)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(400)
                        .repeat(0)
                        .playOn(btnImage)

                // Tapping the image replays the current entry's clip, but only when currentIndex
                // points inside entries.
                if (currentIndex in 0..(entries.size - 1)) {
                    playSound(this, entries[currentIndex].audioName, "expression_sounds")
                }
            }
        }
    }

    /**
     * Plays folderName/soundName.mp3 from assets with the name lowercased, so ("Hola",
     * "expression_sounds") reads expression_sounds/hola.mp3. AssetManager.openFd works only for
     * assets stored uncompressed. Any failure, such as a missing file or a prepare error, is
     * ignored and no sound plays.
     */
    fun playSound(context: Context, soundName: String, folderName: String) {
        try {

            val assetManager = context.assets
            val descriptor = assetManager.openFd(folderName + "/" + soundName.lowercase(Locale.getDefault()) + ".mp3")
            val start = descriptor.startOffset
            val length = descriptor.length
            // A sound still playing from an earlier tap is released before its player is replaced.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer().apply {
                setDataSource(descriptor.fileDescriptor, start, length)
            };
            // The descriptor can be closed once setDataSource has returned, because the player
            // keeps its own reference to the data.
            descriptor.close()
            // prepare is synchronous, so this call blocks until the clip is ready to start.
            mediaPlayer?.prepare()
            mediaPlayer?.start()
            // When the clip finishes, the player is released and the field cleared, so later stop
            // and release calls in animateTransition or onDestroy find null.
            mediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    try {
                        mp.release()
                        setMediaPlayer(null)
                    } catch (ignored: Exception) {
                    }
                }
            })
        } catch (ignored: Exception) {
        }
    }

    /**
     * Called by the completion listener to clear the field after the finished player has been
     * released.
     */
    fun setMediaPlayer(newMediaPlayer: MediaPlayer?) {
        mediaPlayer = newMediaPlayer
    }

    /**
     * Frees the banner and any player still held when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        adView?.destroy()

        //release media player
        mediaPlayer?.release()
    }

    /**
     * System back behaves like the on-screen back button and finishes the form.
     */
    override fun onBackPressed() {
        closeForm()
    }

    /**
     * The banner is paused while the activity is in the background and resumed in onResume.
     */
    override fun onPause() {
        super.onPause()
        if (adView != null)
            adView!!.pause()

    }


    override fun onResume() {
        super.onResume()
        try {

            if (adView != null)
                adView!!.resume()
        } catch (err: Exception) {
        }

    }
}
