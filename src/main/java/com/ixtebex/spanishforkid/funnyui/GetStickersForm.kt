/*
 * Runs a gift-opening screen where tapping one of three boxes spends one stored gift and reveals a
 * prize under that box. A tap goes from onClick to revealStickerAt or revealWordAt. Each of those
 * pulses the box and hands off to GiftBoxOpenListener or GiftBoxOpenAltListener, which open the
 * box and zoom in the prize. Their nested reveal listeners then fill the other two boxes with
 * faded prizes and show Continue while gifts remain. The busy flag, the shared pick fields and the
 * index-aligned box and sticker lists tie these steps together, and resetAwardScreen closes the
 * boxes for the next round.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getCache
import app.vocab.getDrawableId
import app.vocab.getPictureName
import app.vocab.getS3PictureName
import app.vocab.initCache
import app.vocab.loadImageButton
import app.vocab.loadImageView
import app.vocab.padThreeDigits
import app.vocab.preparePlayer
import app.vocab.randomBetween
import app.vocab.showLargeConfetti

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R

import androidx.appcompat.app.AppCompatActivity

/**
 * Gift screen: opening one of three gift boxes uses up one gift and reveals a
 * random sticker or picture; the other two boxes then show what they held.
 */
    class GetStickersForm : AppCompatActivity(), View.OnClickListener {

        // -------------------------------
        // UI references
        // -------------------------------
        private lateinit var awardStickers: ArrayList<ImageView>
        /**
         * Index i of awardGiftBoxes and index i of awardStickers belong to the same slot. Every
         * reveal uses one index into both lists, so their order must match the tags 0, 1, 2 set in
         * initViews.
         */
        private lateinit var awardGiftBoxes: ArrayList<ImageButton>

        /**
         * Shows the stored gift count. It is rewritten after each opening, so it shows the count
         * that remains after the gift just spent.
         */
        private lateinit var textGifts: TextView
        private lateinit var btnContinue: Button
        /**
         * Replaced with a new MediaPlayer for each sound played by the listeners.
         */
        private lateinit var player: MediaPlayer

        /**
         * Must be loaded in onCreate before initViews runs, because initViews reads it and a
         * lateinit read before assignment throws.
         */
        private lateinit var customFont: Typeface

        // -------------------------------
        // closes the boxes again for the next gift
        // -------------------------------
        private fun resetAwardScreen() {
            // Clearing busy is what lets the next box click through, because revealStickerAt and
            // revealWordAt return at once while it is set. Continue is the only button that calls
            // this method.
            busy = false


            // Continue is hidden again so it can only reappear when the next reveal finishes.
            btnContinue.visibility = View.INVISIBLE

            for (sticker in awardStickers) {
                sticker.visibility = View.INVISIBLE
            }

        
            // Closed-box images are loaded over the opened images that the previous round left on
            // all three buttons.
            loadImageButton(this, awardGiftBoxes[0], R.drawable.giftbox1, 170, 170)
            loadImageButton(this, awardGiftBoxes[1], R.drawable.giftbox2, 170, 170)
            loadImageButton(this, awardGiftBoxes[2], R.drawable.giftbox3, 170, 170)

            for (giftBox in awardGiftBoxes) {
                // Replays the same drop-in bounce that initViews plays on first display.
                YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(800)
                    .repeat(0)
                    .playOn(giftBox)
            }
        }

        // -------------------------------
        // set while a box is being opened, until the screen is reset
        // -------------------------------
        private var busy = false

        /**
         * Maps a slot index to that box's opened image. Any index outside 0..2 yields 0 rather
         * than a drawable.
         */
        private fun getOpenedGiftRes(index: Int): Int {
            return when (index) {
                0 -> R.drawable.giftbox1_opened
                1 -> R.drawable.giftbox2_opened
                2 -> R.drawable.giftbox3_opened
                else -> 0
            }
        }

        /**
         * Holds the number from the most recent pickStickerRes or pickWinStickerRes call.
         * revealStickerAt reads it right after picking in order to record the opened sticker.
         */
        private var stickerIndex = 0

        /**
         * Picks a sticker number and resolves the drawable named "sticker_" + the padded number +
         * "_w". For example, if padThreeDigits turns 7 into 007, the name is sticker_007_w. The
         * call overwrites stickerIndex.
         */
        private fun pickWinStickerRes(): Int {
            stickerIndex = randomBetween(1, 36)
            return getDrawableId(this, "sticker_" + padThreeDigits(stickerIndex) + "_w")
        }

        /**
         * Chooses the word pool with randomBetween(2, 3): 2 draws from getPictureName(1..45) and 3
         * draws from getS3PictureName(1..18). The "_w" suffix is appended in both cases, and any
         * other draw returns an empty name.
         */
        private fun pickWordStickerName(): String {
        
            return when (randomBetween(2, 3)) {
                2 -> getPictureName(randomBetween(1, 45)) + "_w"
                3 -> getS3PictureName(randomBetween(1, 18)) + "_w"
                else -> "" 
            }
        }
        
        /**
         * Works the same way as pickWinStickerRes but without the "_w" suffix. It is the image
         * shown under the box the player actually opened.
         */
        private fun pickStickerRes(): Int {
            stickerIndex = randomBetween(1, 36)
            return getDrawableId(this, "sticker_" + padThreeDigits(stickerIndex))
        }
        /**
         * Keeps the last name from pickRandomWord so revealWordAt can record it after loading.
         */
        private var lastWord = ""

        private fun pickRandomWord(): String {
            lastWord = getPictureName(randomBetween(1, 45))
            return lastWord
        }
        /**
         * Keeps the last name from pickRandomSentence so revealWordAt can record it for type 3.
         */
        private var lastSentence = ""

        private fun pickRandomSentence(): String {
            lastSentence = getS3PictureName(randomBetween(1, 18))
            return lastSentence
        }

        /**
         * Needs btnContinue and customFont to be assigned first, which onCreate does before
         * calling this. It builds the box and sticker lists that every later reveal indexes into.
         */
        private fun initViews() {

        
            btnContinue.visibility = View.INVISIBLE
        
            busy = false

                // put the 3 gift boxes to an array list
                // They are actually 3 ImageButton(s)
                awardGiftBoxes = ArrayList()
                // add the 3 image buttons to the array list
                awardGiftBoxes.add(findViewById(R.id.btnGiftBox1))
                awardGiftBoxes.add(findViewById(R.id.btnGiftBox2))
                awardGiftBoxes.add(findViewById(R.id.btnGiftBox3))

                // set Tag for each button, for identification later when click
                awardGiftBoxes[0].tag = 0
                awardGiftBoxes[1].tag = 1
                awardGiftBoxes[2].tag = 2

                // put the 3 awarded stickers initially to an array list
                // They are actually 3 ImageView(s)
                awardStickers = ArrayList()
                // add the 3 image views to the array list
                awardStickers.add(findViewById(R.id.imgSticker1))
                awardStickers.add(findViewById(R.id.imgSticker2))
                awardStickers.add(findViewById(R.id.imgSticker3))

            // The info text gets the same font as the title and buttons.
            val txtInfo: TextView = findViewById(R.id.text_award_info)
            txtInfo.typeface = customFont

            // The activity itself handles box clicks, and onClick routes them by view id and tag.
            for (giftBox in awardGiftBoxes) {
                giftBox.setOnClickListener(this)
            }

            // Stickers start hidden and only become visible once a box is opened.
            for (s in awardStickers) {
                s.visibility = View.INVISIBLE
            }

        
            loadImageButton(this, awardGiftBoxes[0], R.drawable.giftbox1, 170, 170)
            loadImageButton(this, awardGiftBoxes[1], R.drawable.giftbox2, 170, 170)
            loadImageButton(this, awardGiftBoxes[2], R.drawable.giftbox3, 170, 170)

            // make the boxes visible
            for (giftBox in awardGiftBoxes) {
                YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(800)
                    .repeat(0)
                    .playOn(giftBox)
            }
        }
        
        /**
         * The busy check drops any tap that arrives while a reveal is running, and a second box
         * cannot open until Continue calls resetAwardScreen. The prize is loaded into the hidden
         * ImageView now, so it is ready when the opening animation shows it.
         */
        private fun revealStickerAt(i: Int) {
            if (busy) return
            busy = true

        
            // pickStickerRes must run before recordSticker, because that call sets the
            // stickerIndex that recordSticker reads.
            loadImageView(this, awardStickers[i], pickStickerRes(), 170, 170)
            getCache()?.recordSticker(stickerIndex)

            // use up one gift
            val currentGifts = ScoreStore.getGifts(this)
            // The count is clamped at zero. A stored count of 1 becomes 0, and a stored count of 0
            // also stays 0 instead of becoming -1.
            var giftsLeft = currentGifts - 1
            if (giftsLeft < 0) giftsLeft = 0
            ScoreStore.setGifts(this, giftsLeft)
            textGifts.text = giftsLeft.toString()
            // The count text and the gift icon are hidden together once no gifts are left.
            textGifts.visibility = if (giftsLeft <= 0) View.INVISIBLE else View.VISIBLE
        
            findViewById<ImageView>(R.id.imgGifts).visibility = 
                if (giftsLeft <= 0) View.INVISIBLE else View.VISIBLE

            // pulse the box, then GiftBoxOpenListener opens it and reveals the sticker
            YoYo.with(Techniques.Pulse)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(100)
                .repeat(12)
                .withListener(GiftBoxOpenListener(i))
                .playOn(awardGiftBoxes[i])
        }

        /**
         * Uses the same busy guard and gift bookkeeping as revealStickerAt, but loads a word image
         * (type 2) or a sentence image (type 3) from assets. A type other than 2 or 3 loads
         * nothing but still spends a gift.
         */
        private fun revealWordAt(i: Int, type: Int) {
            if (busy) return
            busy = true

            if (type == 2) {
                loadStickerImage(awardStickers[i], pickRandomWord())
                // lastWord is read here because pickRandomWord has just set it inside the load
                // call above.
                getCache()?.recordWord(lastWord)
            } else if (type == 3) {
                loadStickerImage(awardStickers[i], pickRandomSentence())
                getCache()?.recordWord(lastSentence)
            }

            // This is the same decrement, clamp and visibility update as in revealStickerAt.
            val currentGifts = ScoreStore.getGifts(this)
            var giftsLeft = currentGifts - 1
            if (giftsLeft < 0) giftsLeft = 0
            ScoreStore.setGifts(this, giftsLeft)
            textGifts.text = giftsLeft.toString()
            textGifts.visibility = if (giftsLeft <= 0) View.INVISIBLE else View.VISIBLE
            findViewById<ImageView>(R.id.imgGifts).visibility =
                if (giftsLeft <= 0) View.INVISIBLE else View.VISIBLE

            // pulse the box, then GiftBoxOpenAltListener opens it
            YoYo.with(Techniques.Pulse)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(100)
                .repeat(12)
                .withListener(GiftBoxOpenAltListener(i))
                .playOn(awardGiftBoxes[i])
        }

// -------------------------------
        private fun revealNumberPair(i: Int) {

            // the two boxes other than the opened one
            val first: Int
            val second: Int
            // The two slots other than i are picked in ascending order. For example, i = 1 gives
            // first = 0 and second = 2. Any other i makes both slots 0.
            when (i) {
                0 -> { first = 1; second = 2 }
                1 -> { first = 0; second = 2 }
                2 -> { first = 0; second = 1 }
                else -> { first = 0; second = 0 }
            }

            // The two unopened boxes are switched to their opened images so their contents can be
            // shown.
            loadImageButton(this, awardGiftBoxes[first], getOpenedGiftRes(first), 170, 170)
            loadImageButton(this, awardGiftBoxes[second], getOpenedGiftRes(second), 170, 170)

            // Each call draws its own number, so the two fillers can repeat each other or the
            // opened sticker. They also overwrite stickerIndex, which is harmless here because
            // revealStickerAt has already recorded it.
            loadImageView(this, awardStickers[first], pickWinStickerRes(), 170, 170)
            loadImageView(this, awardStickers[second], pickWinStickerRes(), 170, 170)
            awardStickers[first].visibility = View.VISIBLE
            awardStickers[second].visibility = View.VISIBLE

            YoYo.with(Techniques.ZoomInUp)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Once its zoom finishes, the filler sticker is faded to 0.4 alpha so the
                        // prize that was actually opened stands out.
                        awardStickers[first].alpha = 0.4f
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(awardStickers[first])

            YoYo.with(Techniques.ZoomInUp)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // This fades the second filler in the same way as the first.
                        awardStickers[second].alpha = 0.4f
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(awardStickers[second])
        }
// -------------------------------
        // Alt listener — like GiftBoxOpenListener, ends with revealWordPair
        // -------------------------------
        inner class GiftBoxOpenAltListener(private val index: Int) : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // Confetti is anchored on the opened box.
                showLargeConfetti(this@GetStickersForm, 
                    findViewById(R.id.viewKonfetti), awardGiftBoxes[index])
                // Plays the opening sound once the pulse ends.
                player = MediaPlayer.create(this@GetStickersForm, R.raw.worddone)
                preparePlayer(player)

                // The pulsing box now shows its opened image.
                loadImageButton(this@GetStickersForm, awardGiftBoxes[index],
                    getOpenedGiftRes(index), 170, 170)

                YoYo.with(Techniques.ZoomInUp)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(800)
                    .repeat(0)
                    .withListener(StickerRevealAltListener())
                    .playOn(awardStickers[index])
                // The sticker is made visible right after its zoom starts.
                // StickerRevealAltListener.onAnimationStart does the same.
                awardStickers[index].visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}

            /**
             * Runs after the prize has zoomed in. It finishes the round: it plays the sound,
             * reveals the other boxes, decides about Continue and plays a celebration.
             */
            inner class StickerRevealAltListener : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    awardStickers[index].visibility = View.VISIBLE
                }

                /**
                 * No later step clears busy here. It stays set until Continue calls
                 * resetAwardScreen.
                 */
                override fun onAnimationEnd(animation: Animator) {
                    player = MediaPlayer.create(this@GetStickersForm, R.raw.congratulation)
                    preparePlayer(player)

                    // show what the other two boxes held
                    revealWordPair(index)

                    // Same rule as in StickerRevealListener: the gift count is already lowered,
                    // so Continue appears only when at least one gift is left.
                    if (ScoreStore.getGifts(this@GetStickersForm) >= 1) {
                        btnContinue.visibility = View.VISIBLE
                    }

                    // Plays the Tada on the opened prize only, and not on the faded fillers.
                    YoYo.with(Techniques.Tada)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(1000)
                        .repeat(1)
                        .playOn(awardStickers[index])
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }
        }
        
        /**
         * Mirrors revealNumberPair, but fills the other two slots from the word asset images
         * instead of the numbered sticker drawables. Nothing is recorded for these fillers.
         */
        private fun revealWordPair(i: Int) {

        
            val first: Int
            val second: Int
            when (i) {
                0 -> { first = 1; second = 2 }
                1 -> { first = 0; second = 2 }
                2 -> { first = 0; second = 1 }
                else -> { first = 0; second = 0 }
            }

            loadImageButton(this, awardGiftBoxes[first], getOpenedGiftRes(first), 170, 170)
            loadImageButton(this, awardGiftBoxes[second], getOpenedGiftRes(second), 170, 170)

            // Each filler calls pickWordStickerName on its own, so either pool can appear in
            // either slot.
            loadStickerImage(awardStickers[first], pickWordStickerName())
            loadStickerImage(awardStickers[second], pickWordStickerName())
            awardStickers[first].visibility = View.VISIBLE
            awardStickers[second].visibility = View.VISIBLE

            YoYo.with(Techniques.ZoomInUp)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // This fades the first word filler once its zoom ends, as in
                        // revealNumberPair.
                        awardStickers[first].alpha = 0.4f
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(awardStickers[first])

            YoYo.with(Techniques.ZoomInUp)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // This fades the second word filler in the same way.
                        awardStickers[second].alpha = 0.4f
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(awardStickers[second])
        }

        // -------------------------------
        // helpers
        // -------------------------------
        private fun loadStickerImage(img: ImageView?, name: String) {
            // Any exception, including the one thrown by img!! when img is null, is caught and
            // ignored, so the slot keeps its previous image.
            try {
                val opts = RequestOptions()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .override(170, 170)

                val asset = "file:///android_asset/images/stickers/$name.png"
                Glide.with(this)
                    .load(asset)
                    .apply(opts)
                    .into(img!!)
            } catch (e: Exception) {
            }
        }

        /**
         * Shows the stored score once, from onCreate. Nothing on this screen changes it.
         */
        private fun showScore() {
            val txtScore = findViewById<TextView>(R.id.score)
            txtScore.text = ScoreStore.getScore(this).toString()
        }

        // -------------------------------
        // listener for animation
        // -------------------------------
        // opens the box after the pulse and reveals the sticker
        inner class GiftBoxOpenListener(private val index: Int) : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            /**
             * Runs after the pulse animation on box index. It shows confetti and sound, opens the
             * box, then chains to StickerRevealListener through the zoom.
             */
            override fun onAnimationEnd(animation: Animator) {
            
                // confetti
                showLargeConfetti(this@GetStickersForm, findViewById(R.id.viewKonfetti), awardGiftBoxes[index])
            
                // sound
                player = MediaPlayer.create(this@GetStickersForm, R.raw.worddone)
                // The sound is handed to preparePlayer right after it is created.
                preparePlayer(player)

                // 1. show the opened gift box
                loadImageButton(this@GetStickersForm, awardGiftBoxes[index], getOpenedGiftRes(index), 170, 170)

                // 2. Pop in the sticker with ZoomIn animation
                YoYo.with(Techniques.ZoomInUp)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(800)
                    .repeat(0)
                    .withListener(StickerRevealListener())
                    .playOn(awardStickers[index])
                // The sticker is made visible right after its zoom starts, alongside
                // StickerRevealListener.onAnimationStart, so it is not left hidden during the
                // zoom.
                awardStickers[index].visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}

            /**
             * Runs after the opened sticker has zoomed in. It reveals the two filler stickers and
             * decides whether Continue appears.
             */
            inner class StickerRevealListener : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    awardStickers[index].visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                
                    // congratulation sound
                    player = MediaPlayer.create(this@GetStickersForm, R.raw.congratulation)
                    preparePlayer(player)
                    
                    // The fillers are only revealed after the real prize is fully in place.
                    revealNumberPair(index)

                    // show the continue button while gifts are left
                    if (ScoreStore.getGifts(this@GetStickersForm) >= 1) {
                        // The count is read after this opening has already used up a gift. When
                        // the last gift is gone, Continue stays hidden and busy stays true, so no
                        // box reacts to clicks until the screen is rebuilt.
                        btnContinue.visibility = View.VISIBLE
                    }

                    // celebrate with a Tada on the sticker
                    YoYo.with(Techniques.Tada)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(1000)
                        .repeat(1)
                        .playOn(awardStickers[index])
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }
        }

        // -------------------------------
        // lifecycle
        // -------------------------------
        override fun onCreate(savedInstanceState: Bundle?) {
            // Order matters below. The cache, font, Continue button and gift text are all set
            // before initViews reads them.
            super.onCreate(savedInstanceState)
            setContentView(R.layout.form_get_sticker)

            // statusBarColor only exists from API 21, so older devices keep the default color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = Color.parseColor("#082067")
            }

        
            // initCache runs first so that later getCache() calls in the reveal methods can return
            // a cache.
            initCache(this)
        
            // The !! throws if FontCache returns null, which stops the screen from being built.
            // The title is styled only if it is a TextView.
            customFont = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)!!
            (findViewById(R.id.form_title) as? TextView)?.typeface = customFont

        
            // Both the back button and its surrounding layout close the activity.
            findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
            findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

                // Assigned here, before initViews, because initViews immediately sets its
                // visibility.
                btnContinue = findViewById(R.id.btnContinue)
                btnContinue.typeface = customFont
                btnContinue.setOnClickListener(this)

                textGifts = findViewById(R.id.textGifts)
                textGifts.typeface = customFont

                // read current gift count
                val currentGifts = ScoreStore.getGifts(this)
                // Shows the stored count at entry, before any box is opened.
                textGifts.text = currentGifts.toString()

                // visibility
                val vis = if (currentGifts <= 0) View.INVISIBLE else View.VISIBLE
                // The count and the gift icon share one visibility, and both are hidden when the
                // count is zero or below.
                textGifts.visibility = vis
                findViewById<ImageView>(R.id.imgGifts).visibility = vis
                // Loads the small gift icon next to the count.
                loadImageView(this, findViewById(R.id.imgGifts), R.drawable.giftbox, 100, 100)

        
            // Builds the boxes and stickers, then shows the score.
            initViews()
            showScore()
        }

        /**
         * These lifecycle overrides only call through to the superclass.
         */
        override fun onResume() {
            super.onResume()
        }
    
        override fun onStart() {
            super.onStart()
        }
        override fun onStop() {
            super.onStop()
        }

        // -------------------------------
        // clicking
        // -------------------------------
        override fun onClick(v: View) {
            // Back views close the screen, Continue resets it, and any of the three boxes starts a
            // reveal.
            when (v.id) {
                R.id.backbutton -> finish()
                R.id.relBack -> finish()
                R.id.btnContinue -> resetAwardScreen()
                R.id.btnGiftBox1, R.id.btnGiftBox2, R.id.btnGiftBox3 -> {
                    // pick the kind of prize at random
                    val type = randomBetween(1, 3)
                    // The tag set in initViews turns back into the slot index. A draw of 2 or 3
                    // opens a word prize of that type, and any other value opens a numbered
                    // sticker.
                    if (type == 2) revealWordAt(v.tag.toString().toInt(), 2)
                    else if (type == 3) revealWordAt(v.tag.toString().toInt(), 3)
                    else revealStickerAt(v.tag.toString().toInt())
                }
            }
        }
    }
