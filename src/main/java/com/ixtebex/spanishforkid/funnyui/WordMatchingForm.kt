/*
 * A timed memory-matching round for one vocabulary topic. onCreate reads the topic and pair count,
 * loads the topic's words and calls startRound. startRound builds a shuffled deck with an image
 * card and a text card per chosen word, binds it to the grid through WordAdapter and starts
 * GameTimer. Each grid tap goes through onCardTapped, which updates the shared selection state
 * (selectedCount, firstCard, secondCard, canTap) and returns a code that the tap listener uses to
 * pick animations. The round ends in showResult, either when all pairs are matched (isComplete) or
 * when the timer calls onTimeUp, and the Continue button starts a new round.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.dpToPx
import app.vocab.enterLeft
import app.vocab.enterRight
import app.vocab.exitLeft
import app.vocab.exitRight
import app.vocab.pointProgress
import app.vocab.AssetData
import app.vocab.loadImageView
import app.vocab.loadVocabImageResized
import app.vocab.playWordSound
import app.vocab.preparePlayer
import app.vocab.setPointProgress
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import app.vocab.BaseActivity
import java.util.Collections

class WordMatchingForm : BaseActivity(), View.OnClickListener {
    private lateinit var textInfo: TextView
    private lateinit var textScore: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var gridView: GridView
    private lateinit var overlayScreen: RelativeLayout
    private lateinit var star1: ImageView
    private lateinit var topicStr: String

    private lateinit var player: MediaPlayer

    /**
     * Number of word pairs per round, taken from the intent. startRound lowers it to the topic
     * size and writes the lower value back, so it stays lowered for later rounds.
     */
    private var wordsCount: Int = 5
    /**
     * Holds 100 dp converted to pixels. It is used both as the grid's column width and as the
     * width and height of every card image.
     */
    private var columnWidth = 0

    // Source words of the topic
    private var allCards: ArrayList<VocabWord>? = null

    // Cards shown in the grid (two per word)
    private var data: ArrayList<VocabWord>? = null

    /**
     * Cards picked in the current attempt, 0 to 2; it goes back to 0 after every second pick,
     * whether the pair matched or not.
     */
    private var selectedCount = 0
    /**
     * Compared with wordsCount after each match; the round completes when it reaches that count.
     */
    private var matchedCount = 0
    /**
     * References into data for the current attempt. They are cleared after a match, or after the
     * one-second flip-back when a pair is wrong.
     */
    private var firstCard: VocabWord? = null
    private var secondCard: VocabWord? = null
    /**
     * Grid cell views remembered by the tap listener so that both cells of a matched pair can be
     * bounced.
     */
    private var firstView: View? = null
    private var secondView: View? = null
    private var adapter: WordAdapter? = null
    /**
     * False while a wrong pair is shown face-up for one second; onCardTapped ignores every tap
     * until it is true again.
     */
    private var canTap = false

    private var timer: GameTimer? = null
    /**
     * 90 seconds at 100 ms ticks, so the progress bar runs from 90000 down to 0 in about 900
     * updates.
     */
    private val timeLimitMs: Long = 90_000L
    private val tickIntervalMs: Long = 100L

    /**
     * Set when the last pair is matched so that GameTimer.onFinish does not also end the round as
     * time over; startRound clears it.
     */
    private var roundEnded = false

    // True when all pairs were matched before the time ran out
    private var isComplete: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_word_matching)

        // The intent must carry extras with "Topic", or the !! throws. A missing "words_count"
        // reads as 0, which gives an empty grid whose round only the timer can end.
        val extras = intent.extras!!
        topicStr = extras.getString("Topic")!!
        wordsCount = extras.getInt("words_count")
        // Every word count gets a fixed 100 dp column.
        columnWidth = 100

        // Example: on a screen with density 2.0, 100 dp becomes 200 px.
        columnWidth = dpToPx(this, columnWidth)

        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnContinue).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnExit).setOnClickListener(this)

        textInfo = findViewById(R.id.txtInfo)
        textScore = findViewById(R.id.score)
        textInfo.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        textScore.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        gridView = findViewById(R.id.gridView)
        gridView.columnWidth = columnWidth

        progressBar = findViewById(R.id.progressBar)
        overlayScreen = findViewById(R.id.relOverlay)
        overlayScreen.visibility = View.INVISIBLE
        star1 = findViewById(R.id.star1)

        val formTitle = findViewById<TextView>(R.id.form_title)
        formTitle.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        // "-" selects the generic title. Any other value must be the name of a Topic constant,
        // because valueOf throws for unknown names.
        formTitle.text = if (!topicStr.equals("-", true)) {
            Topic.valueOf(topicStr).englishTitle
        } else {
            "Word Matching"
        }

        setupFonts()

        // Must come after progressBar is assigned, because GameTimer's init writes to it. The same
        // timer object is started again by every startRound.
        timer = GameTimer(timeLimitMs, tickIntervalMs)
        updateScore()

        // Load source words for the topic
        allCards = AssetData.getTopicWords(this, topicStr)

        // Each tap plays the touch sound and shakes the cell. onCardTapped's result then decides
        // which cell views are remembered for the match animation.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { _, view, position, _ ->
            player = MediaPlayer.create(this, R.raw.touch)
            preparePlayer(player)
            YoYo.with(Techniques.Shake)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .playOn(view)

            // A result of -1 matches no branch, so taps on matched or face-up cards, or taps while
            // input is blocked, leave the remembered views as they are.
            when (onCardTapped(position)) {
                // A wrong pair drops both remembered views, so a later match cannot bounce a stale
                // cell.
                0 -> { // wrong pair or selection reset
                    firstView = null; secondView = null
                }
                1 -> { // first selected
                    firstView = view
                }
                // Only a matching second pick returns 2; a wrong second pick returns 0.
                2 -> { // pair matched
                    secondView = view

                    // bounce both matched cards
                    firstView?.let {
                        // Both bounces wait 500 ms and run for 2000 ms, which fits within the 3000
                        // ms delay before a completed round's result is shown.
                        YoYo.with(Techniques.RubberBand)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(500)
                            .duration(2000)
                            .repeat(0)
                            .playOn(it)
                    }
                    secondView?.let {
                        YoYo.with(Techniques.RubberBand)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(500)
                            .duration(2000)
                            .repeat(0)
                            .playOn(it)
                    }
                    firstView = null
                    secondView = null
                }
            }
        }

        // Start immediately
        startRound(this)

        //--------------------------------------------------------------------------------
        // Parrot
        //--------------------------------------------------------------------------------
        loadImageView(
            this,
            findViewById(R.id.imgParrot),
            R.drawable.alligator_funny,
            160, 160
        )
        // The leaves image is loaded at the same 160 by 160 size as the character image above it.
        loadImageView(
            this,
            findViewById(R.id.imgLeaves),
            R.drawable.leaves,
            160, 160
        )

        // repeat(YoYo.INFINITE) loops the animation for as long as the view lives.
        YoYo.with(Techniques.Shake)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000)
            .duration(3000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgParrot))

        // Runs for 15 seconds per cycle from the start, unlike the character's shake, which waits
        // 3 seconds first.
        YoYo.with(Techniques.Wobble)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgLeaves))
    }

    /**
     * Cancelling stops the countdown so onFinish does not run after the activity is gone; any
     * exception from cancel is ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            timer?.cancel()
        } catch (ignored: Exception) {}
    }

    /**
     * Back, Exit and the back area all close the screen. Continue plays the exit animations and
     * then starts a new round.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.btnExit, R.id.relBack -> finish()
            R.id.btnContinue -> {
                try {
                    // The result text slides out first. After 300 ms the bonus container slides
                    // out, and the new round starts only when that second animation ends.
                    YoYo.with(exitLeft)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(300)
                        .repeat(0)
                        .playOn(findViewById(R.id.correctText))

                    // The no-argument Handler posts to the looper of the calling thread, which
                    // here is the main thread handling the click.
                    Handler().postDelayed({
                        YoYo.with(exitRight)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0)
                            .duration(300)
                            .repeat(0)
                            .withListener(object : Animator.AnimatorListener {
                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {
                                    // startRound shows the card grid again and hides the overlay,
                                    // so the next round appears only after the bonus container has
                                    // left.
                                    Handler().post { startRound(this@WordMatchingForm.applicationContext) }
                                }
                                override fun onAnimationRepeat(animation: Animator) {}
                                override fun onAnimationStart(animation: Animator) {
                                    // Makes sure the container is visible while its exit animation
                                    // plays.
                                    Handler().post { findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE }
                                }
                            })
                            .playOn(findViewById(R.id.coinbonusContainer))
                    }, 300)
                } catch (ignored: Exception) { }
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Setup & Round start
    //--------------------------------------------------------------------------------------------
    private fun setupFonts() {
        // Puts the same bold font on the result and bonus texts that the header texts use.
        val correctText = findViewById<TextView>(R.id.correctText)
        correctText.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        val bonusText = findViewById<TextView>(R.id.bonusText)
        bonusText.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        // The wrong icon is hidden for the whole screen; nothing in this class shows it again.
        findViewById<View>(R.id.wrongicon).visibility = View.GONE

        // Loads the star from the app's asset folder through a file URI.
        Glide.with(this).load(Uri.parse("file:///android_asset/images/star1.png")).into(star1)
    }

    /**
     * The star spins only when it is visible, which showResult arranges only for a completed
     * round. The bonus container is then raised above its sibling views.
     */
    private fun animateStar() {
        if (star1.visibility == View.VISIBLE) {
            star1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate))
        }
        findViewById<View>(R.id.coinbonusContainer).bringToFront()
    }

    /**
     * Resets all per-round state, builds a new deck and starts the countdown; it is called from
     * onCreate and after Continue.
     */
    private fun startRound(context: Context) {
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        overlayScreen.visibility = View.INVISIBLE

        selectedCount = 0
        matchedCount = 0
        isComplete = false
        roundEnded = false
        canTap = true

        // Prepare cards
        val baseWords = allCards!!
        // Example: asking for 8 pairs from a topic of 5 words gives 5 pairs, which is 10 cards.
        if (wordsCount > baseWords.size) wordsCount = baseWords.size

        // Shuffles the topic list in place, so each round takes a different set of words from its
        // first wordsCount entries.
        Collections.shuffle(baseWords)
        data = ArrayList()

        // Build cards: two copies of each selected word
        for (i in 0 until wordsCount) {
            // Both cards of a word are copies of the same entry and differ only in isTextCard,
            // which decides whether the adapter shows the image or the word.
            val imageCard = baseWords[i].copy()
            imageCard.isTextCard = false
            data?.add(imageCard)

            val textCard = baseWords[i].copy()
            textCard.isTextCard = true
            data?.add(textCard)
        }

        // Shuffles the finished deck so that the two cards of a word are not next to each other.
        Collections.shuffle(data!!)

        // UI
        textInfo.text = "Tap to match"
        // Clears the revealed and matched flags on every card of the new deck before it is shown.
        resetCards(resetAll = true)

        // A new adapter is bound each round because data now refers to a new list.
        adapter = WordAdapter(this, R.layout.row_word_matching, data!!)
        gridView.adapter = adapter

        // Start timer
        timer!!.start()
    }

    //--------------------------------------------------------------------------------------------
    // Game logic
    //--------------------------------------------------------------------------------------------

    /**
     * Return values:
     * 0 = wrong pair or selection reset
     * 1 = selected first
     * 2 = selected second and the pair matched
     * -1 = ignored (matched, revealed or input blocked)
     */
    private fun onCardTapped(position: Int): Int {
        // position is the grid index, which is the same as the index in data because the adapter
        // is built from that list.
        val card = data!![position]
        textInfo.text = ""

        // A face-up first card returns here, so the second pick is always a different card.
        if (card.isMatched || card.isRevealed || !canTap) return -1

        var result = 2
        // Entered on every tap that reaches this point, because selectedCount is reset to 0 after
        // each second pick.
        if (selectedCount < 2) {
            selectedCount++
            if (selectedCount == 1) {
                firstCard = card
                card.isRevealed = true
                // The first pick stays face-up; the notify at the end of the method redraws it.
                textInfo.text = "WAITING"
            } else {
                secondCard = card
                card.isRevealed = true
                adapter?.notifyDataSetChanged()
            }

            if (selectedCount != 2) {
                result = selectedCount
            } else {
                // Cards match when their words are equal, ignoring case. Example: image card
                // "Gato" and text card "gato" match. Two topic entries with the same word would
                // also match each other.
                val isMatch = firstCard?.word.equals(secondCard?.word, true)
                if (isMatch) {
                    // Both cards of the pair matched
                    player = MediaPlayer()
                    // A new MediaPlayer plays the matched word's sound.
                    playWordSound(this, firstCard!!, null, player)

                    matchedCount++
                    resetCards()
                    selectedCount = 0
                    textInfo.text = "MATCHED"
                    firstCard?.isMatched = true
                    secondCard?.isMatched = true
                    firstCard = null
                    secondCard = null

                    // Example: with wordsCount 5, the fifth match ends the round. The result
                    // appears 3 seconds later so the bounce animations can finish.
                    if (matchedCount >= wordsCount) {
                        // All pairs matched: the timer must not end the round as time over
                        // meanwhile.
                        roundEnded = true
                        // isComplete is set just before showResult so that the success branch is
                        // taken; exceptions during the result display are ignored.
                        Handler().postDelayed({
                            try {
                                isComplete = true
                                showResult() // success animations + score updates
                            } catch (ignored: Exception) {}
                        }, 3000)
                    }
                } else {
                    // Wrong match -> reveal briefly then flip back
                    selectedCount = 0
                    // Both wrong cards stay face-up for one second while canTap blocks further
                    // taps.
                    textInfo.text = "WRONG"
                    canTap = false
                    // After one second both cards are turned face-down and the selection is
                    // cleared. canTap is set back to true even if the block before it throws.
                    Handler().postDelayed({
                        try {
                            firstCard?.isRevealed = false
                            secondCard?.isRevealed = false
                            adapter?.notifyDataSetChanged()
                            firstCard = null
                            secondCard = null
                        } catch (ignored: Exception) {}
                        canTap = true
                    }, 1000)
                    // Tells the tap listener to drop its remembered views.
                    result = 0
                }
            }
        } else {
            resetCards()
            selectedCount = 0
            firstCard = null
            secondCard = null
            result = 0
        }

        // Redraws the grid so that every flag change above, including the first pick being
        // revealed, shows on screen.
        adapter?.notifyDataSetChanged()
        return result
    }


    /**
     * With resetAll, every card loses both flags for a new deck. Otherwise only unmatched cards
     * are turned face-down, so matched cards stay shown.
     */
    private fun resetCards(resetAll: Boolean = false) {
        val cards = data!!
        if (resetAll) {
            for (i in 0 until cards.size) {
                cards[i].isRevealed = false
                cards[i].isMatched = false
            }
        } else {
            for (i in 0 until cards.size) {
                if (!cards[i].isMatched) cards[i].isRevealed = false
            }
        }
    }

    /**
     * Ends the round. The timer is cancelled first so it cannot also finish it. isComplete chooses
     * between the success display and the time-over display.
     */
    private fun showResult() {
        timer!!.cancel()

        if (isComplete) {
            // Success UI
            findViewById<TextView>(R.id.correctText).text = "COMPLETED"
            findViewById<TextView>(R.id.correctText).setTextColor(Color.rgb(58, 173, 73))
            star1.visibility = View.VISIBLE
            player = MediaPlayer.create(this, R.raw.worddone)
            preparePlayer(player)

            // The bonus text shows the same 6 points that are stored below.
            findViewById<TextView>(R.id.bonusText).text = "+6"

            // Store score
            ScoreStore.addScore(this, 6)
            // The point progress moves by the same 6 as the points.
            setPointProgress(pointProgress + 6)
            // updateScore is called after this so the label shows the stored score after both the
            // added points and this call.
            awardPointsFromProgress(this)
            updateScore()
            textInfo.text = "COMPLETED"
        } else {
            // Timeout UI
            findViewById<TextView>(R.id.correctText).text = "TIME OVER"
            findViewById<TextView>(R.id.correctText).setTextColor(Color.rgb(221, 61, 55))
            // On time over the star is hidden, so animateStar skips its spin.
            star1.visibility = View.INVISIBLE
            findViewById<TextView>(R.id.bonusText).text = "+0"
        }

        // Called after the star's visibility has been set for the chosen outcome.
        animateStar()
        // Hides the card grid; startRound makes it visible again.
        findViewById<View>(R.id.cardView).visibility = View.INVISIBLE

        // Overlay reveal
        YoYo.with(Techniques.FadeIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {
                    // The overlay is made visible when the fade starts, because onCreate and
                    // startRound leave it invisible.
                    Handler().post { overlayScreen.visibility = View.VISIBLE }
                }
            }).playOn(overlayScreen)

        try {
            // The bonus container starts hidden and becomes visible when its slide-in starts. That
            // is 500 ms after the result text begins its 700 ms entry.
            findViewById<View>(R.id.coinbonusContainer).visibility = View.INVISIBLE
            YoYo.with(enterLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(findViewById<View>(R.id.correctText))

            Handler().postDelayed({
                YoYo.with(enterRight)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(500)
                    .repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {
                            Handler().post { findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE }
                        }
                    }).playOn(findViewById<View>(R.id.coinbonusContainer))
            }, 500)
        } catch (ignored: Exception) { }
    }

    /**
     * Reached only from GameTimer.onFinish, and only when the round was not already ended by
     * matching.
     */
    private fun onTimeUp() {
        isComplete = false
        showResult()
    }

    /**
     * Shows the score read from ScoreStore rather than a count kept in this class.
     */
    private fun updateScore() {
        textScore.text = ScoreStore.getScore(this).toString()
    }

    //--------------------------------------------------------------------------------------------
    // Timer
    //--------------------------------------------------------------------------------------------
    private inner class GameTimer(totalMillis: Long, intervalMillis: Long) :
        CountDownTimer(totalMillis, intervalMillis) {

        /**
         * Fills the progress bar at creation, for example max and progress both set to 90000.
         */
        init {
            progressBar.max = totalMillis.toInt()
            progressBar.progress = totalMillis.toInt()
        }

        /**
         * The bar shrinks in step with the remaining time, about every 100 ms.
         */
        override fun onTick(millisUntilFinished: Long) {
            progressBar.progress = millisUntilFinished.toInt()
        }

        /**
         * Does nothing while the activity is finishing. Otherwise it empties the bar and, unless
         * all pairs were matched, ends the round as time over. Exceptions are ignored.
         */
        override fun onFinish() {
            try {
                if (!isFinishing) {
                    progressBar.progress = 0
                    if (!roundEnded) {
                        onTimeUp()
                    }
                }
            } catch (ignored: Exception) { }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Adapter
    //--------------------------------------------------------------------------------------------
    inner class WordAdapter(
        context: Context,
        private val layoutResourceId: Int,
        private val data: ArrayList<VocabWord>
    ) : ArrayAdapter<VocabWord>(context, layoutResourceId, data) {

        /**
         * Reuses recycled rows through the ViewHolder stored in the row's tag; the card size is
         * set only when a row is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View
            val holder: ViewHolder

            if (convertView == null) {
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder()
                holder.image = row.findViewById(R.id.image)

                // Makes each card a square of columnWidth pixels, for example 200 by 200 px at
                // density 2.0.
                holder.image!!.layoutParams.width = columnWidth
                holder.image!!.layoutParams.height = columnWidth

                holder.text = row.findViewById(R.id.text)
                row.tag = holder
            } else {
                row = convertView
                holder = row.tag as ViewHolder
            }

            val item = data[position]

            // Always show empty card base
            loadImageView(
                this@WordMatchingForm,
                holder.image!!,
                R.drawable.unselecteditem2,
                150, 150
            )
            // The default is face-down: the base image shows and the word text is hidden. Reused
            // rows are reset here before the flags are checked.
            holder.image?.visibility = View.VISIBLE
            holder.text?.visibility = View.INVISIBLE

            // If selected (revealed) or matched, reveal image/text
            if (item.isMatched || item.isRevealed) {
                // Only a value of exactly false shows the image; any other value of isTextCard
                // takes the text branch.
                if (item.isTextCard == false) {
                    holder.image?.visibility = View.VISIBLE
                    holder.text?.visibility = View.INVISIBLE
                    // Loads the word's picture at 200 by 200 in place of the card base.
                    this@WordMatchingForm.loadVocabImageResized(holder.image!!, item.imageName, 200, 200)
                } else {
                    holder.image?.visibility = View.INVISIBLE
                    holder.text?.visibility = View.VISIBLE
                    // A text card hides the image view and shows the word itself.
                    holder.text?.text = item.word
                }
            }

            return row
        }
    }

    /**
     * Kept as the row's tag so that reused rows skip findViewById.
     */
    class ViewHolder {
        var image: ImageView? = null
        var text: TextView? = null
    }
}
