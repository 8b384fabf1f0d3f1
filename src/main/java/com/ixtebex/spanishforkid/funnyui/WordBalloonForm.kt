/*
 * Runs a letter-balloon spelling round: a topic word is shown with posCount letters masked, and a
 * grid of rowCount by columnCount letter balloons rises through the content area while the player
 * taps them. onCreate loads and orders the word list, then waits for the first layout so
 * contentTop and contentBottom are known before nextWord masks a word and builds balloons through
 * addBalloon. Taps go to onLetterChosen, which either reveals letters and pops matching balloons
 * or spends one of bubblesLeft. A full reveal, running out of bubbles or every balloon floating
 * away ends in showResult. On the result overlay, replay calls nextWord after a success and
 * resetGame otherwise.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import com.plattysoft.leonids.ParticleSystem
import app.vocab.FontLoader.FontCache
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.dpToPx
import app.vocab.getCache
import app.vocab.enterLeft
import app.vocab.enterRight
import app.vocab.pointProgress
import app.vocab.AssetData
import app.vocab.getViewScreenLocation
import app.vocab.initCache
import app.vocab.loadImageView
import app.vocab.moveMatchedToEnd
import app.vocab.playBounceAnimation
import app.vocab.playTadaOnce
import app.vocab.preparePlayer
import app.vocab.randomBetween
import app.vocab.randomIndices
import app.vocab.setPointProgress
import app.vocab.textToSpanned
import java.util.Collections
import java.util.Locale

class WordBalloonForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Topic words in play order. onCreate shuffles them and moves already finished words to the
     * end, and nextWord reshuffles them whenever it runs past the last one.
     */
    private var words: ArrayList<VocabWord>? = null
    /**
     * Drawable ids of the five balloon colours. addBalloon picks one at random, and explodeBalloon
     * maps it back to a debris colour.
     */
    private lateinit var buttonBackgrounds: IntArray

    /**
     * Wrong taps still allowed for the current word. nextWord resets it to startBubbles, and the
     * txtBubbles label mirrors it.
     */
    private var bubblesLeft = 0

    private var adView: AdView? = null

    /**
     * Counts balloon animations that ran to their end. Reaching rowCount * columnCount fails the
     * round.
     */
    private var floatedAwayCount: Int = 0
    /**
     * Screen y of the content area's top and bottom edges, set after the first layout. addBalloon
     * derives each balloon's rise distance from their difference.
     */
    private var contentTop: Int = 0
    private var contentBottom: Int = 0
    /**
     * Display width in pixels, which nextWord uses to space the balloon columns.
     */
    private var screenWidth: Int = 0

    /**
     * Position in words of the word on screen. A value of -1 means the next nextWord call starts
     * at index 0.
     */
    private var currentIndex: Int = 0
    /**
     * Words completed since start or since resetGame. onLetterChosen writes it to scoreText just
     * before showResult replaces that text with the stored total.
     */
    private var score: Int = 0

    /**
     * Holds the most recently created sound player; each new sound replaces the reference.
     */
    private lateinit var player: MediaPlayer

    private lateinit var topicName: String
    /**
     * Number of letters hidden per word, taken from the poscount extra. It also picks the points
     * awarded and the key under which finished words are stored.
     */
    private var posCount = 1
    /**
     * True once the current word is fully revealed. onClick uses it to choose between the next
     * word and a full reset.
     */
    private var answered = false
    /**
     * hiddenLetters[i] is the letter hidden at indicesToBeRevealed[i], so both must be filled in
     * the same order.
     */
    private lateinit var hiddenLetters: ArrayList<String>
    private lateinit var indicesToBeRevealed: IntArray
    private lateinit var wordText: TextView
    private lateinit var bonusText: TextView
    private lateinit var overlayLayout: RelativeLayout

    private lateinit var contentLayout: RelativeLayout
    private lateinit var correctText: TextView
    private lateinit var starImage: ImageView
    private lateinit var scoreText: TextView

    // === Helper: Insert underscore into word ===
    private fun insertUnderscores(word: String?, indices: IntArray): String {
        // Replaces the character at each index with an underscore, keeping the length unchanged so
        // the same indices stay valid for later substitutions. Every index must be below the word
        // length, and a null word throws.
        var word: String = word!!
        for (i in indices.indices) {
            word = word.substring(0, indices[i]) + "_" + word.substring(
                indices[i] + 1
            );
        }
        return word;
    }

    /**
     * Spends one wrong tap and refreshes the counter label. onLetterChosen calls it only while
     * bubblesLeft is above zero.
     */
    private fun decreaseBubles() {
        bubblesLeft--
        val txt = findViewById<View>(R.id.txtBubbles) as TextView
        txt.text = bubblesLeft.toString()
    }

    /**
     * Creates one letter balloon below the bottom of contentLayout with a random colour, a tap
     * handler, a linear rise and a sway. It stores the rise animator in the view's tag so later
     * code can find and cancel it. bottomOffset pushes lower rows further down, so they take
     * longer to rise.
     */
    private fun addBalloon(word: String, leftMargin: Int, bottomOffset: Int) {
        val topOffset: Int = bottomOffset

        val btnText = Button(this)

        // Set random background
        loadButtonBackground(
            btnText,
            buttonBackgrounds[randomBetween(0, buttonBackgrounds.size - 1)],
            60,
            78
        )

        btnText.setTextColor(Color.WHITE)
        btnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32F)
        btnText.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        btnText.text = word


        // Set layout params
        val params = RelativeLayout.LayoutParams(
            dpToPx(
                this,
                balloonWidth
            ), dpToPx(this, balloonHeight)
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // Random vertical shift (-1, 0 or 1 edge margins), shared by the layout and the animation
        val shift = randomBetween(-1, 1)
        // The negative bottom margin places the balloon below the parent's bottom edge by its own
        // height plus 10 px plus the row offset, moved by one edgeMargin depending on shift.
        params.setMargins(
            leftMargin,
            0,
            0,
            0 - dpToPx(this, balloonHeight) - 10 - topOffset - dpToPx(
                this,
                edgeMargin
            ) * shift
        )
        btnText.layoutParams = params
        // Any balloon tap is treated as a guess of that balloon's text.
        btnText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val balloon = v as TextView
                val ch = balloon.getText().toString()

                onLetterChosen(ch, v)
            }
        })
        btnText.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        contentLayout.addView(btnText)

        // Animations
        val propertyName = "translationY"
        // Translation a row-0 balloon needs to rise. Divided by animDuration, it gives the
        // pixels-per-millisecond rate used for this balloon.
        val startY = (contentTop - contentBottom - dpToPx(
            this,
            balloonHeight
        ) - 10 - dpToPx(this, edgeMargin) * shift).toFloat()
        // Target translation: the row-0 distance plus topOffset, so lower rows travel farther. The
        // value is negative because the balloon moves up.
        val endY = (contentTop - (contentBottom + topOffset) - dpToPx(
            this,
            balloonHeight
        ) - 10 - shift * dpToPx(this, edgeMargin)).toFloat()
        // Same rising speed for every balloon, whatever its row
        val speed = startY / animDuration
        // Worked example at a density where 70 dp is 70 px, with contentTop - contentBottom =
        // -1000 and shift 0. startY is -1080, so speed is -0.108 px/ms. A balloon with topOffset
        // 120 gets endY -1200 and runs about 11111 ms, while row 0 takes exactly animDuration. The
        // animator starts from the current translationY.
        val riseAnimator = ObjectAnimator.ofFloat(btnText, propertyName, endY)
            .setDuration(Math.round(endY / speed).toLong());
        riseAnimator.interpolator = LinearInterpolator()
        riseAnimator.repeatCount = 0
        riseAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // The count is updated in a posted runnable after the callback returns. Once it
                // reaches the 50 balloons of the grid, the round is shown as failed.
                Handler().post(Runnable {
                    try {
                        floatedAwayCount++
                        // All balloons have floated away
                        if (floatedAwayCount >= rowCount * columnCount) showWrong()
                    } catch (e: Exception) {
                    }
                })
            }

            // clearBalloons cancels animators, and a cancel is followed by an end callback.
            // Removing the listeners here keeps that end from counting as a balloon floating away.
            override fun onAnimationCancel(animation: Animator) {
                try {
                    animation.removeAllListeners()
                } catch (e: Exception) {
                }
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        // The tag marks the view as a balloon: hidePoppedBalloons and clearBalloons find balloons
        // by an ObjectAnimator tag.
        btnText.tag = riseAnimator
        riseAnimator.start()
        startRotation(btnText)
    }

    /**
     * Wrong-guess feedback. It plays the wrong sound and pulses the tapped view to 1.3 times its
     * size and back on both axes together. It then bursts debris over the bubble counter rather
     * than over the tapped balloon, which keeps rising.
     */
    private fun playWrongAnimation(view: View) {
        // Play wrong sound
        player = MediaPlayer.create(this, R.raw.wrong)
        preparePlayer(player)

        // Create animations
        val gentleShakeAnimatorX = ObjectAnimator.ofFloat(view, "scaleX", 1.3f)
        val normalizeAnimatorX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f)
        val gentleShakeAnimatorY = ObjectAnimator.ofFloat(view, "scaleY", 1.3f)
        val normalizeAnimatorY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f)
        gentleShakeAnimatorX.duration = 300
        gentleShakeAnimatorY.duration = 300

        // When shake X is complete, restore it to normal
        val normalizeAnimatorXSet = AnimatorSet()
        normalizeAnimatorXSet.playSequentially(gentleShakeAnimatorX, normalizeAnimatorX)
        normalizeAnimatorXSet.addListener(ScaleUpAnimatorListener())

        val normalizeAnimatorYSet = AnimatorSet()
        normalizeAnimatorYSet.playSequentially(gentleShakeAnimatorY, normalizeAnimatorY)
        normalizeAnimatorYSet.addListener(ScaleDownAnimatorListener())

        val animatorSet = AnimatorSet()

        animatorSet.playTogether(normalizeAnimatorXSet, normalizeAnimatorYSet)
        animatorSet.start()

        // Explode one balloon
        val txtBubbles = findViewById<View>(R.id.txtBubbles)
        explodeBalloon(txtBubbles)
    }

    private fun initButtonBackgrounds() {
        buttonBackgrounds = intArrayOf(
            R.drawable.balloon_blue,
            R.drawable.balloon_green,
            R.drawable.balloon_red,
            R.drawable.balloon_yellow,
            R.drawable.balloon_purple,
        )
    }

    /**
     * Builds rowCount * columnCount balloon letters: each hidden letter once, then random alphabet
     * letters for the rest, shuffled so the needed letters land in random grid cells. For posCount
     * 2 that is 2 hidden letters plus 48 random ones, and a random letter may repeat a hidden one.
     */
    private fun buildLetterList(checkedChars: ArrayList<String>): ArrayList<String> {
        val balloonCount = rowCount * columnCount
        val listChars: ArrayList<String> = ArrayList()
        for (i in checkedChars.indices) listChars.add(checkedChars[i])
        val generalCount = balloonCount - checkedChars.size
        for (i in 0 until generalCount) listChars.add(alphabet[randomBetween(0, alphabet.size - 1)])

        Collections.shuffle(listChars)
        return listChars
    }

    /**
     * Wraps every character at a position in indicesToBeRevealed in a green font tag, so the
     * underscores there and later the filled-in letters are coloured. Other characters pass
     * through unchanged; for C_T with index 1, only the underscore is wrapped.
     */
    private fun markRevealed(word: String): String {
        var resultWord = ""
        for (i in word.indices) {
            // Check if the character is at one of the revealed positions
            var shouldRemain = false
            for (index in indicesToBeRevealed) {
                if (i == index) {
                    shouldRemain = true
                    break
                }
            }

            if (shouldRemain) {
                resultWord += "<font color='Green'>" + word[i] + "</font>"
            } else resultWord += word[i]
        }

        return resultWord
    }

    /**
     * Applies a tapped balloon letter to the displayed word. The word is read back from wordText
     * as plain text, and every hidden letter equal to ch ignoring case has its position replaced,
     * so one tap fills a letter hidden twice. A match pops all balloons with that letter; no match
     * costs a bubble.
     */
    private fun onLetterChosen(ch: String, view: View) {
        var word = wordText.text.toString()
        var changed = false

        for (i in 0 until hiddenLetters.size) {
            if (ch.equals(hiddenLetters[i],true)) {
                word = (word.substring(
                    0,
                    indicesToBeRevealed[i]
                )
                        + ch
                        + word.substring(indicesToBeRevealed[i] + 1))
                // Tapping a letter already filled in still counts as a match, because the
                // replacement writes the same letter again.
                changed = true
            }
        }
        // With startBubbles 5, the first five wrong taps lower the counter from 5 to 0, and the
        // sixth ends the round.
        if (!changed) {
            //Popped bubble with a wrong letter
            playWrongAnimation(view)

            // Decrease bubbles
            if (bubblesLeft > 0){
                decreaseBubles()

            }
            else{
                // Balloons are cleared before the failure overlay so their cancelled animators
                // cannot add to floatedAwayCount.
                clearBalloons()
                showWrong()
            }
        } else {
            hidePoppedBalloons(ch)
            wordText.text = textToSpanned(markRevealed(word))
            // The word is complete once no underscore remains; otherwise only the correct-letter
            // sound plays.
            if (!wordText.text.toString()
                    .contains("_")
            ) {
                /* User has collected all correct letters
                */
                answered = true
                score++
                scoreText.text = score.toString()

                clearBalloons()
                showResult(true)

            } else {
                // Sound for one correct letter
                player = MediaPlayer.create(this, R.raw.correct)
                preparePlayer(player)
            }
        }
    }



    /**
     * Failure path shared by the float-away counter in addBalloon and the out-of-bubbles branch.
     */
    private fun showWrong() {
        showResult(false)
    }

    /**
     * Stores the full display width in pixels; nextWord computes the column spacing from it.
     */
    private fun measureScreenWidth() {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x
    }

    /**
     * Records the top edge of contentLayout in screen coordinates. The value is only meaningful
     * after layout, which is why it runs from the global layout callback.
     */
    private fun measureContentTop() {
        val rect = IntArray(2)
        contentLayout!!.getLocationOnScreen(rect)
        contentTop = rect[1]
    }

    /**
     * Sways the view between -10 and 10 degrees over 2 seconds each way, starting on a random side
     * and reversing with infinite repeats.
     */
    private fun startRotation(btn: View) {
        val a1: Float
        val a2: Float

        if (randomBetween(0, 1) == 0) {
            a1 = -10f
            a2 = 10f
        } else {
            a1 = 10f
            a2 = -10f
        }

        val anim = ObjectAnimator.ofFloat(btn, "rotation", a1, a2)
        anim.duration = 2000
        anim.interpolator = AccelerateDecelerateInterpolator()

        anim.repeatCount = ObjectAnimator.INFINITE
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.start()
    }

    /**
     * Hides and bursts every balloon whose text equals ch ignoring case. The balloon stays a child
     * of contentLayout and its rise animator keeps running, so it still counts toward
     * floatedAwayCount when it reaches the end. Any exception during the scan is swallowed.
     */
    private fun hidePoppedBalloons(ch: String) {
        /* Search balloons created for this word to remove them */
        try {
            val count = contentLayout.childCount

            for (i in 0..<count) {
                val el = contentLayout.getChildAt(i)
                if (el!!.getTag() != null && el.getTag() is ObjectAnimator) {
                    val btn = el as Button
                    if ((btn.getText().toString()
                            .equals(ch,true))
                    ) {
                        el.setVisibility(View.INVISIBLE)
                        explodeBalloon(el)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }



    /**
     * Starts over after a failed word. The session score goes back to 0 and the words are
     * reshuffled, dropping the finished-words ordering. The overlay is hidden, and with
     * currentIndex at -1 the next word is the first of the new order.
     */
    private fun resetGame() {
        score = 0
        scoreText!!.text = "0"
        Collections.shuffle(words!!)
        currentIndex = -1
        overlayLayout!!.visibility = View.INVISIBLE
        nextWord()
    }

    /**
     * Cancels each balloon's rise animator before removing the views, so none reaches its end
     * callback afterwards. removeAllViews then clears every child of contentLayout, not only
     * balloons.
     */
    private fun clearBalloons() {
        try {
            val count = contentLayout.getChildCount()

            for (i in 0..<count) {
                val el = contentLayout.getChildAt(i)

                if (el!!.getTag() != null
                    && el.getTag() is ObjectAnimator
                ) (el.getTag() as ObjectAnimator).cancel()
            }
            contentLayout.removeAllViews()
        } catch (e: Exception) {
        }
    }

    /**
     * Applies the bold font to the overlay texts and buttons and loads the overlay images: result
     * icon, reward icon, replay and quit backgrounds, and the star from the app's assets. It then
     * starts the replay bounce and a single tada on the reward panel.
     */
    private fun setupFonts() {
        val cf = FontCache
        (this.findViewById<View>(R.id.correctText) as TextView).typeface =
            cf.getTypeface("fonts/Dosis-Bold.ttf", this)
        (this.findViewById<View>(R.id.bonusText) as TextView).typeface =
            cf.getTypeface("fonts/Dosis-Bold.ttf", this)
        (this.findViewById<View>(R.id.imgReplay) as Button).typeface =
            cf.getTypeface("fonts/Dosis-Bold.ttf", this)

        (this.findViewById<View>(R.id.imgQuitGame) as TextView).typeface =
            cf.getTypeface("fonts/Dosis-Bold.ttf", this)

        val img = this.findViewById<View>(R.id.wrongicon)
        img.visibility = View.VISIBLE

        loadImageView(
            this,
            this.findViewById<ImageView>(R.id.rewardIcon),
            R.drawable.favorite,
            70,
            70
        )


        loadButtonBackground(
            this.findViewById(R.id.imgReplay), R.drawable.bluebuttonbgr,
            150, 75
        )

        loadButtonBackground(
            this.findViewById(R.id.imgQuitGame), R.drawable.quitgame,
            150, 75
        )

        val imageUri: Uri =
            Uri.parse("file:///android_asset/images/star1_1.png")

        Glide.with(this).load(imageUri)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .override(150, 150)
            )
            .into(starImage!!)

        playBounceAnimation(findViewById<View>(R.id.imgReplay))
        playTadaOnce(findViewById<View>(R.id.relReward))
    }

    /**
     * Plays the rotate animation on the star, but only while it is visible.
     */
    private fun spinStar() {
        if (starImage!!.visibility == View.VISIBLE) {
            starImage!!.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.rotate)
            )
        }
    }

    /**
     * Loads the drawable at the given pixel size without a view target. ButtonBackgroundListener
     * sets it as the background when ready, so the background appears asynchronously.
     */
    private fun loadButtonBackground(btn: Button, drawableResId: Int, width: Int, height: Int) {
        Glide.with(this)
            .asDrawable()
            .load(drawableResId)
            .listener(
                ButtonBackgroundListener(btn)

            )
            .submit(width, height)
    }

    /**
     * Shows the result overlay. On success it records the word, awards 3 points with one hidden
     * letter or 5 otherwise, and advances the point progress by the same amount.
     */
    private fun showResult(correct: Boolean) {
        // Any exception while building the overlay is swallowed, which leaves the overlay as far
        // as it got.
        try {
            if (correct) {
                spinStar()
                player = MediaPlayer.create(this, R.raw.worddone)

                preparePlayer(player)

                loadImageView(
                    this,
                    this.findViewById<ImageView>(R.id.wrongicon),
                    R.drawable.smileface,
                    120,
                    120
                )

                correctText!!.setTextColor(Color.GREEN)

                correctText!!.text = "CORRECT"
                bonusText!!.visibility = View.INVISIBLE

                run {
                    val cache = getCache()
                    if (cache != null) {
                        // The last argument is the storage key for this hidden-letter mode. It
                        // matches the key onCreate reads when reordering the list.
                        cache.saveDoneWord(
                            words!![currentIndex],
                            topicName.lowercase(
                                Locale.getDefault()
                            ),
                            if (posCount == 1) "19" else "20"
                        )
                    }
                }
                bonusText!!.text =
                    "+" + (if (posCount == 1) bubbleScoreFirstPosition else bubbleScoreNotFirstPosition)
                bonusText!!.visibility = View.VISIBLE

                ScoreStore.addScore(
                    this,
                    if (posCount == 1) bubbleScoreFirstPosition else bubbleScoreNotFirstPosition
                )
                // pointProgress rises by the same bonus, and awardPointsFromProgress then works
                // from the new value.
                setPointProgress(pointProgress + (if (posCount == 1) bubbleScoreFirstPosition else bubbleScoreNotFirstPosition))
                awardPointsFromProgress(this)
                // Replaces the session score written by onLetterChosen with the stored total.
                updateScoreText()
            } else {
                player = MediaPlayer.create(this, R.raw.fail)
                preparePlayer(player)

                loadImageView(
                    this,
                    this.findViewById<ImageView>(R.id.wrongicon),
                    R.drawable.wrongface2,
                    120, 120
                )

                correctText!!.setTextColor(Color.RED)
                correctText!!.text = "TRY AGAIN"
                bonusText!!.text = "+0"
            }
            // The reward panel is hidden, and correctText slides in from the left over 700 ms.
            // After 500 ms the panel slides in from the right and is made visible when that
            // animation starts.
            try {
                val rewardView = findViewById<View>(R.id.relReward)
                rewardView.visibility = View.INVISIBLE

                val animationBuilder =
                    YoYo.with(enterLeft).pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700)
                        .repeat(0)
                animationBuilder.playOn(correctText)
                Handler().postDelayed(Runnable {
                    YoYo.with(enterRight).pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationStart(animation: Animator) {
                                Handler().post(Runnable {
                                    val v = findViewById<View>(R.id.relReward)
                                    v.visibility = View.VISIBLE
                                })
                            }

                            override fun onAnimationEnd(animation: Animator) {}
                            override fun onAnimationCancel(animation: Animator) {
                            }
                        }).playOn(findViewById(R.id.relReward))
                }, 500)
            } catch (ignored: Exception) {
            }
            // The word card is hidden while the overlay fades in over 500 ms. The overlay itself
            // becomes visible through a post made when the fade starts.
            val cardView = findViewById<View>(R.id.cardView)
            cardView.visibility = View.INVISIBLE
            val animationBuilder1 = YoYo.with(Techniques.FadeIn)
                .pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {
                        Handler().post(Runnable { overlayLayout!!.visibility = View.VISIBLE })
                    }

                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {
                    }
                })
            animationBuilder1.playOn(overlayLayout)
            // Bringing the word and its container to the front keeps the finished or failed word
            // above the overlay.
            wordText!!.bringToFront()
            findViewById<View>(R.id.relWord).bringToFront()
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the stored total from ScoreStore in place of the session score.
     */
    private fun updateScoreText() {
        this.scoreText.text = ScoreStore.getScore(this).toString()
    }

    /**
     * Shows the next word and rebuilds its balloons. It makes the card visible, wraps the index
     * with a fresh shuffle after the last word, resets the bubble counter, masks posCount random
     * positions and lays out a full grid. Exceptions are swallowed, leaving the screen as it was
     * at the failing step.
     */
    private fun nextWord() {
        try {
            val cv = findViewById<View>(R.id.cardView)
            cv.visibility = View.VISIBLE

            // At the last word, or with an empty list where size - 1 is -1, the list is reshuffled
            // and the index reset. With an empty list the next check fails and nothing is shown.
            if (currentIndex >= words!!.size - 1) {
                Collections.shuffle(words!!)
                currentIndex = -1
            }

            if (currentIndex < words!!.size - 1) {
                currentIndex++
                answered = false
                bubblesLeft = startBubbles

                val txtBubbles = findViewById<View>(R.id.txtBubbles) as TextView
                txtBubbles.text = bubblesLeft.toString()

                var word = words!![currentIndex].word!!
                word = word.uppercase(Locale.getDefault())

                // Positions refer to the uppercased word, and the loop below reads posCount
                // entries of the result.
                indicesToBeRevealed = randomIndices(0, word.length - 1, posCount)



                // Filled in the same order as indicesToBeRevealed, since onLetterChosen pairs the
                // two by index.
                hiddenLetters=ArrayList<String>()
                for (i in 0 until posCount) {

                    hiddenLetters.add(word[indicesToBeRevealed[i]].toString())
                }


                
                // Add underscores as in Wheel-of-fortune
                val maskedWord = insertUnderscores(word, indicesToBeRevealed)
                wordText.text = textToSpanned(markRevealed(maskedWord))

                // One letter per balloon, consumed row by row in the loops below.
                var listChars: ArrayList<String> = buildLetterList(hiddenLetters)

                // Equal gaps between the balloons of a row
                val balloonLeftMargin =
                    (screenWidth - columnCount * dpToPx(this, balloonWidth)) / (columnCount + 1)
                // Old balloons are removed before floatedAwayCount restarts, so none of them can
                // count against the new word.
                clearBalloons()
                floatedAwayCount = 0

                // creating balloon stack
                for (i in 0..<rowCount) {
                    // Each row starts rowSpacing further below the previous one, so rows rise into
                    // view one after another.
                    val topOffset = dpToPx(this, rowSpacing) * i

                    for (j in 0..<columnCount) {
                        // Row-major index: row 2, column 3 uses listChars[13].
                        val index = (i * columnCount) + j

                        // Left edge of column j is j + 1 gaps plus j balloon widths. With a 1080
                        // px screen and 180 px balloons, the gap is (1080 - 900) / 6 = 30, so
                        // columns start at 30, 240, 450, 660 and 870, leaving 30 px on the right.
                        val iterBalloonLeftMargin = ((j + 1) * balloonLeftMargin) + (j * dpToPx(
                            this,
                            balloonWidth
                        ))

                        addBalloon(listChars[index], iterBalloonLeftMargin, topOffset)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Measures the content area's top and bottom in screen coordinates, then shows the first word.
     * Balloon paths depend on both values.
     */
    private fun onContentMeasured() {
        measureContentTop()

        val rect = getViewScreenLocation(contentLayout!!)
        contentBottom = rect[1] + contentLayout!!.getHeight()

        nextWord()
    } // === Helper functions ===

    /**
     * Bursts debris particles from v. The colour comes from comparing v's background constant
     * state with each balloon drawable's; when none matches, red is used.
     */
    private fun explodeBalloon(v: View) {
        // Debris colour follows the balloon colour
        var res = R.drawable.debris_red

        val bg = v.getBackground()
        if (bg.getConstantState() == ContextCompat.getDrawable(
                this,
                R.drawable.balloon_red
            )!!.getConstantState()
        ) res = R.drawable.debris_red
        else if (v.getBackground()
                .getConstantState() == ContextCompat.getDrawable(
                this,
                R.drawable.balloon_yellow
            )!!.getConstantState()
        ) res =
            R.drawable.debris_yellow
        else if (v.getBackground()
                .getConstantState() == ContextCompat.getDrawable(
                this,
                R.drawable.balloon_purple
            )!!.getConstantState()
        ) res =
            R.drawable.debris_purple
        else if (v.getBackground()
                .getConstantState() == ContextCompat.getDrawable(
                this,
                R.drawable.balloon_blue
            )!!.getConstantState()
        ) res =
            R.drawable.debris_blue
        else if (v.getBackground()
                .getConstantState() == ContextCompat.getDrawable(
                this,
                R.drawable.balloon_green
            )!!.getConstantState()
        ) res =
            R.drawable.debris_green

        // Up to 40 particles, each living 700 ms, with random scale, speed and spin, fading out
        // over 500 ms. oneShot emits 20 of them from v once.
        val burstAnim = ParticleSystem(this, 40, res, 700)

        burstAnim.setScaleRange(0.07f, 0.2f)

        burstAnim.setSpeedRange(0.10f, 0.25f)


        burstAnim.setRotationSpeedRange(90f, 180f)

        burstAnim.setFadeOut(500, AccelerateInterpolator())
        burstAnim.oneShot(v, 20, DecelerateInterpolator())
    }

    /**
     * Reads the topic and hidden-letter count, binds views and click listeners, sets the title and
     * loads the topic words with finished ones moved to the end. It then defers the first word
     * until contentLayout has been laid out.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_word_balloon)

        // A missing extras bundle or Topic string throws, while a missing poscount reads as 0.
        topicName = this.intent.extras!!.getString("Topic")!!
        posCount = this.intent.extras!!.getInt("poscount")
        measureScreenWidth()

        initCache(this)
        this.findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (this.findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)

        this.scoreText = findViewById<TextView>(R.id.score)

        contentLayout = findViewById<RelativeLayout>(R.id.relContent)
        overlayLayout = findViewById<RelativeLayout>(R.id.relOverlay)

        correctText = findViewById<TextView>(R.id.correctText)
        wordText = findViewById<TextView>(R.id.txtWord)
        bonusText = findViewById<TextView>(R.id.bonusText)
        starImage = findViewById<ImageView>(R.id.star1)

        this.findViewById<View>(R.id.imgReplay).setOnClickListener(this)
        this.findViewById<View>(R.id.imgQuitGame).setOnClickListener(this)


        loadButtonBackground(this.findViewById(R.id.txtBubbles), R.drawable.balloon_red,
            80,
            104)

        initButtonBackgrounds()

        contentLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        val titleView = findViewById<View>(R.id.form_title) as TextView
        titleView.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        var titleText: String
        if (topicName!!.equals("-",true)) titleText = "Everything"
        else {
            // Topic.valueOf throws for a name that is not an enum constant; the topic "-" is
            // handled before this call.
            titleText = Topic.valueOf(topicName!!).getEnglishTitle()
        }
        titleView.text = titleText

        words = AssetData.getTopicWords(this, topicName)
        Collections.shuffle(words!!)

        // Reorder the word list using the words already played for this topic
        try {
            // Any failure here, including a missing cache, keeps the plain shuffled order.
            val cache = getCache()!!

            val wordList = cache.getDoneWords(
                topicName.trim().lowercase(
                    Locale.getDefault()
                ), if (posCount == 1) "19" else "20"
            )
            words = moveMatchedToEnd(
                wordList,
                words!!
            )
        } catch (ignored: Exception) {
        }

        // Set to -1 so that the first nextWord shows index 0.
        currentIndex = -1

        // Measure the content area once it is laid out, then start the first word
        contentLayout!!.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                override fun onGlobalLayout() {
                    // The listener removes itself at once, so measuring and the first word happen
                    // only on the first layout pass.
                    contentLayout!!.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(
                            this
                        )

                    val rect = getViewScreenLocation(contentLayout!!)
                    contentBottom = rect[1] + contentLayout!!.getHeight()

                    measureContentTop()
                    onContentMeasured()
                }
            })

        // These calls complete before the first word appears, because the layout callback fires
        // only after onCreate returns.
        setupFonts()

        overlayLayout!!.visibility = View.INVISIBLE

        updateScoreText()
    }

    /**
     * Back, quit and the back area close the activity. Replay goes to the next word after a
     * success and restarts the game otherwise.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.imgQuitGame, R.id.relBack -> finish()
            R.id.imgReplay -> {
                if (!answered) {
                    resetGame()
                } else {
                    overlayLayout.visibility = View.INVISIBLE
                    nextWord()
                }
            }

            else -> {}
        }

    }


    override fun onPause() {
        super.onPause()
        if (adView != null) adView!!.pause()
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) adView!!.resume()
    }

    companion object {
        // Grid of balloons 5 wide x 10 high
        private val startBubbles = 5
        /**
         * Points per completed word: the first value for posCount 1, the second for any other
         * count.
         */
        private val bubbleScoreFirstPosition = 3
        private val bubbleScoreNotFirstPosition = 5

        private val columnCount = 5
        private val rowCount = 10
        /**
         * Time in ms for a row-0 balloon to rise; other rows get durations scaled to a matching
         * speed.
         */
        private val animDuration = 10000
        /**
         * Balloon size and row spacing in dp, converted with dpToPx where they are used.
         */
        private val balloonWidth = 60
        private val balloonHeight = 70
        private val rowSpacing = 120


        /**
         * dp by which addBalloon randomly moves each balloon down, up or not at all.
         */
        private val edgeMargin = 20

        /**
         * Pool for the filler letters. Hidden letters come from the uppercased word and are used
         * whether or not they appear here.
         */
        private val alphabet = arrayOf(
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
        )
    }
}
