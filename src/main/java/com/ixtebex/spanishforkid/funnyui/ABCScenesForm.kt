/*
 * Teaches one letter, received through the "character" and "level" intent extras, as a sequence of
 * scenes held in one ViewFlipper: a review screen, a tap-the-letter scene, a treasure-chest scene,
 * picture-choice questions, a letter grid and a gift-box award screen. onCreate registers this
 * activity as the click listener for nearly every control, and onClick routes each tap by view id
 * to the matching scene handler. The scenes share mutable fields: correctCount, inputLocked, the
 * scene indices, stage and the single player reference. Each setup or start function resets the
 * fields its scene depends on before that scene runs. A finished scene reveals Continue and Play
 * Again buttons after a 3000 ms delay, and the reward screen's Continue adds points and opens the
 * completion form.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.ixtebex.spanishforkid.R
import app.vocab.BaseActivity
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.getDrawableId
import app.vocab.pointProgress
import app.vocab.initCache
import app.vocab.loadImageButton
import app.vocab.loadImageView
import app.vocab.loadLessonItems
import app.vocab.loadVocabImage
import app.vocab.loadVocabImageResized
import app.vocab.padThreeDigits
import app.vocab.playAudioFromAssets
import app.vocab.preparePlayer
import app.vocab.rainConfettiLong
import app.vocab.randomBetween
import app.vocab.setPointProgress
import app.vocab.shootConfetti
import java.util.Locale
import nl.dionsegijn.konfetti.KonfettiView

/**
 * Most controls register this instance, so their taps arrive in onClick and are told apart by view
 * id. The scene 4 grid tiles are the exception: they use tileClickListener, which reads the tile
 * position from the view's tag.
 */
class ABCScenesForm : BaseActivity(),
    View.OnClickListener {
    // region "Variables"
    private val typeface: Typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }

    /**
     * This is the pool of distractor letters for the chest and grid scenes, held as 26 uppercase
     * Latin letters. Callers lowercase every letter they take, and they skip the lesson letter by
     * comparing without regard to case. "Ñ" is not in the pool, so for that lesson no letter is
     * skipped.
     */
    private var alphabet = arrayOf(
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X", "Y", "Z"
    )

    /**
     * Set to 2 or 4 just before the next scene is requested. It is read only in the interstitial's
     * dismissal callback, which uses it to pick the scene shown once the ad closes.
     */
    private var stage = 1
    /**
     * The lesson's level from the intent. When scene 4 completes, it is stored as the ABC course
     * progress, but only if it is higher than the value already stored.
     */
    private var level = 0
    /**
     * Holds the last number drawn by randomStickerDrawable. openGiftBox records it right after
     * drawing the sticker for the tapped box, before showAwardPair draws again and overwrites it.
     */
    private var stickerIndex = 0
    /**
     * The lesson letter as it arrived in the intent. Comparisons against it ignore case, and it is
     * shown uppercase or lowercase depending on the screen.
     */
    private lateinit var strChar: String
    /**
     * The asset name passed to playAudioFromAssets whenever the lesson letter is spoken. onCreate
     * sets it equal to strChar and changes it only for "ñ".
     */
    private lateinit var strCharAudio: String
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var textInfo1: TextView
    private lateinit var textExample1: TextView
    private lateinit var textExample2: TextView
    private lateinit var textInfo2: TextView
    private lateinit var textInfo3: TextView
    private lateinit var textInfo4: TextView
    private lateinit var btnContinue1: Button
    private lateinit var relScene3Result: RelativeLayout
    private lateinit var textScene3Result: TextView
    private lateinit var gridScene4: GridView
    private lateinit var scene4GridAdapter: Scene4GridAdapter
    private lateinit var txtReviewText1: TextView
    private lateinit var txtReviewText2: TextView
    private var bannerAd: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * This one flag serves scenes 2, 3 and 4 and the award screen. Each of those scenes checks it
     * and ignores taps while it is set. It is cleared by setupScene2, nextScene3Question,
     * showScene4 and setupAwardScreen.
     */
    private var inputLocked = false

    /**
     * Replaced by a new MediaPlayer for every sound the activity plays, so it always refers to the
     * most recent sound.
     */
    lateinit var player: MediaPlayer

    /**
     * The backing list of the scene 4 grid adapter. tileClickListener changes each tile's state in
     * place, and the adapter reads that state to choose the text color.
     */
    private lateinit var scene4Data: ArrayList<Scene4Tile>
    private lateinit var scene1Buttons: ArrayList<Button>
    private lateinit var scene1Colors: ArrayList<Int>
    private lateinit var scene2Boxes: ArrayList<SceneBox>
    private lateinit var scene2Chars: ArrayList<String>
    /**
     * Six word pairs, one per picture question. It is filled and shuffled by loadScene3Vocab and
     * indexed by scene3Index.
     */
    private lateinit var scene3VocabList: ArrayList<VocabSet>
    private lateinit var scene3Pictures: ArrayList<ScenePicture>
    /**
     * The seven gem slots of scene 4. A correct tap fills slot correctCount - 1, so the number of
     * target tiles made by buildScene4Tiles must not exceed this list's size.
     */
    private lateinit var scene4Gems: ArrayList<ImageView>
    /**
     * These three award lists are not private because StickerZoomListener reaches them through its
     * form reference.
     */
    lateinit var awardGiftBoxes: ArrayList<ImageButton>
    lateinit var awardStickers: ArrayList<ImageView>
    lateinit var awardBonusPoints: ArrayList<TextView>

    /**
     * Index into scene1Buttons of the one button currently shown and bouncing. playScene1Tile
     * advances it after each tapped button zooms away.
     */
    private var scene1Index = 0
    /**
     * Position in scene3VocabList. startScene3 sets it to -1 so the first advance lands on 0. Once
     * all questions are done it equals the list size, which onClick's guards test before indexing.
     */
    private var scene3Index = 0
    /**
     * In scene 2 this counts correct chests across all rounds, and the scene completes at 6. In
     * scene 4 it counts found tiles and also picks the next gem slot.
     */
    private var correctCount = 0

    // Scene 4 Tile
    inner class Scene4Tile(charVal: String, state: Int) {
        /**
         * The tile's letter, always stored in lowercase by buildScene4Tiles.
         */
        var charValue: String
            private set
        /**
         * 0 means the tile has not been found yet and is drawn white. 1 means it was found and is
         * drawn yellow.
         */
        var state: Int

        init {
            charValue = charVal
            this.state = state
        }
    }

    // Scene 2 Box
    class SceneBox(btn: ImageButton, txt: TextView) {
        /**
         * The chest button; its tag holds 0 while the chest is closed and 1 once it has been
         * tapped.
         */
        var button: ImageButton
            private set
        /**
         * The label showing the letter assigned to this chest for the current round.
         */
        var text: TextView
            private set

        init {
            button = btn
            text = txt
        }
    }

    // Vocab Set
    class VocabSet(vocabList: ArrayList<VocabWord>) {
        /**
         * Exactly two words. nextScene3Question shuffles them, and then words[0] backs picture 1
         * and words[1] backs picture 2, for both the images and the answer check.
         */
        var words: ArrayList<VocabWord>
            private set

        init {
            this.words = vocabList
        }
    }

    // Scene Picture
    class ScenePicture {
        var button: ImageButton? = null
            private set
    }

    // View Holder
    class ViewHolder {
        /**
         * Kept in the row's tag so a recycled grid row reuses its text view without calling
         * findViewById again.
         */
        var textView: TextView? = null
    }

    // Grid Adapter
    inner class Scene4GridAdapter(
        context: Context?,
        layoutResourceId: Int,
        data: ArrayList<Scene4Tile>?
    ) : ArrayAdapter<Scene4Tile>(
        context!!,
        layoutResourceId, data!!
    ) {
        /**
         * The row layout inflated for each grid cell.
         */
        private val layoutResourceId: Int
        private val data: ArrayList<Scene4Tile>?
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            val holder: ViewHolder
            if (row == null) {
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder()
                // The click listener is attached only when the row is first inflated. Binds after
                // that only change the tag it reads.
                holder.textView = row.findViewById<View>(R.id.text_char) as TextView
                holder.textView?.setOnClickListener(tileClickListener)
                row.tag = holder
            } else {
                holder = row.tag as ViewHolder
            }
            val tile = data!![position]
            holder.textView?.text = tile.charValue
            // The position tag must be refreshed on every bind; otherwise a recycled view would
            // report the position of the tile it showed before.
            holder.textView?.tag = position
            holder.textView?.typeface = typeface
            // The color is reset from the state each time, so a recycled yellow row that now shows
            // an unfound tile turns white again.
            if (tile.state == 0) {
                holder.textView?.setTextColor(Color.WHITE)
            } else if (tile.state == 1) {
                holder.textView?.setTextColor(Color.YELLOW)
            }
            return row
        }

        init {
            this.layoutResourceId = layoutResourceId
            this.data = data
        }
    }

    // Tile On Click Event
    private val tileClickListener =
        View.OnClickListener { v ->
            val txt = v as TextView
            // The index into scene4Data, set by getView when the row was bound.
            val position = (v.tag as Int)
            // The rubber-band feedback plays before the lock check, so tiles still wobble after
            // the scene is completed.
            YoYo.with(Techniques.RubberBand).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                AccelerateDecelerateInterpolator()
            ).delay(0).duration(500).repeat(0).playOn(v)
            if (inputLocked) return@OnClickListener
            // A tap counts only if the tile shows the lesson letter and has not been found yet. A
            // second tap on a found tile therefore falls to the else branch and plays the "no"
            // sound.
            if (txt.text.toString().equals(strChar, ignoreCase = true) && scene4Data[position].state == 0) {
                correctCount++
                txt.setTextColor(Color.YELLOW)
                scene4Data[position].state = 1
                // The gem slot is correctCount - 1, so the first correct tap fills slot 0 and the
                // seventh fills slot 6.
                loadImageView(
                    this@ABCScenesForm,
                    scene4Gems[correctCount - 1],
                    R.drawable.gem,
                    100,
                    100
                )
                YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700)
                    .repeat(0).playOn(scene4Gems[correctCount - 1])
                // Once every gem slot is filled, the lock stops further scoring. Continue and Play
                // Again bounce in 3000 ms later, and the applause and confetti start right away.
                if (correctCount >= scene4Gems.size) {
                    inputLocked = true
                    val handler = Handler()
                    handler.postDelayed({
                        YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                            .repeat(0).onStart(YoYo.AnimatorCallback { v ->
                                findViewById<Button>(R.id.btnContinue4).setVisibility(
                                    View.VISIBLE
                                )
                            }).playOn(findViewById(R.id.btnContinue4))
                        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                            .repeat(0).onStart(YoYo.AnimatorCallback { v ->
                                findViewById<Button>(R.id.btnPlayAgain4).setVisibility(
                                    View.VISIBLE
                                )
                            }).playOn(findViewById(R.id.btnPlayAgain4))
                    }, 3000)
                    textInfo4.text = "COMPLETED"
                    // Progress is only raised here, never lowered, so replaying an earlier letter
                    // keeps the higher stored course value.
                    if (ScoreStore.getAbcCourse(this@ABCScenesForm) < level) {
                        ScoreStore.setAbcCourse(this@ABCScenesForm, level)
                    }

                    player = MediaPlayer.create(
                        this@ABCScenesForm,
                        R.raw.clapping
                    )
                    preparePlayer(player)
                    val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti4)
                    rainConfettiLong(viewKonfetti)
                    YoYo.with(Techniques.Swing).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                        AccelerateDecelerateInterpolator()
                    ).delay(0).duration(800).repeat(0).playOn(findViewById(R.id.lnrGems))
                } else {
                    // A correct tap that does not finish the scene repeats the letter's own sound.
                    player = MediaPlayer()
                    playAudioFromAssets(
                        this@ABCScenesForm,
                        strCharAudio, player
                    )
                }
            } else {
                // A wrong letter, or a tile already found, plays the "no" sound and changes no
                // state.
                player = MediaPlayer.create(
                    this@ABCScenesForm,
                    R.raw.no
                )
                preparePlayer(player)
            }
        }

    /**
     * Restarts scene 1 for Play Again. Unlike startScene1, it leaves the example texts and the
     * intro image as they are.
     */
    private fun setupScene1() {

        viewFlipper.displayedChild = 0
        textInfo1.text = "TAP ON '" + strChar.uppercase(Locale.getDefault()) + "'"
        btnContinue1.setVisibility(View.INVISIBLE)
        findViewById<Button>(R.id.btnPlayAgain1).setVisibility(View.INVISIBLE)

        // Set Alternative Button Color And Title
        scene1Buttons.shuffle()
        // The list is shuffled, colors are assigned in list order, and then it is shuffled again.
        // This way the reveal order does not follow the order in which colors were assigned.
        shuffleScene1Buttons()
        scene1Buttons.shuffle()
        for (i in scene1Buttons.indices) {
            scene1Buttons[i].visibility = View.INVISIBLE
            // Resetting the tag to 0 lets playScene1Tile accept a tap on each button again.
            scene1Buttons[i].tag = 0 // 0 - Not tapped, 1 - Tapped
        }
        // Only the first button starts out visible. The rest appear one at a time as each tapped
        // button zooms away.
        scene1Buttons[0].visibility = View.VISIBLE

        // Initialize
        scene1Index = 0
        bounceView(scene1Buttons[scene1Index])
    }

    /**
     * Marks the button the child should tap by bouncing it with no repeat limit.
     */
    private fun bounceView(v: View) {
        YoYo.with(Techniques.Bounce).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
            AccelerateDecelerateInterpolator()
        ).delay(0).duration(1500).repeat(YoYo.INFINITE).playOn(v)
    }

    /**
     * Runs one chest round. It closes all chests, gives the lesson letter and three other letters
     * to the four chests in random order, and reveals the chests one after another. It relies on
     * scene2Boxes having been built by showScene2.
     */
    private fun setupScene2() {
        textInfo2.text = "FIND THE CHEST '" + strChar.lowercase(Locale.getDefault()) + "'"
        findViewById<Button>(R.id.btnContinue2).setVisibility(View.INVISIBLE)
        findViewById<Button>(R.id.btnPlayAgain2).setVisibility(View.INVISIBLE)
        resetScene2Boxes()
        // Unlocks input that a previous correct chest had locked, so the new round accepts taps.
        inputLocked = false

        // Generate Random Chars
        scene2Chars = ArrayList()
        // The lesson letter is always added first, so each round is guaranteed to contain exactly
        // one correct chest.
        scene2Chars.add(strChar.lowercase(Locale.getDefault()))
        val alphabetList = ArrayList(
            listOf(
                *alphabet
            )
        )
        alphabetList.shuffle()
        var i = 0
        var j = 0
        // Walks the shuffled alphabet and adds a letter only if it is not already chosen, stopping
        // after three. For lesson "b" with a shuffled start of K, B, T, A, it adds k, skips b,
        // then adds t and a, giving [b, k, t, a].
        while (i < 3 && j < alphabetList.size) {
            if (!scene2Chars.contains(
                    alphabetList[j].lowercase(Locale.getDefault())
                )
            ) {
                scene2Chars.add(alphabetList[j].lowercase(Locale.getDefault()))
                i++
            }
            j++
        }

        // Randomize Chars
        scene2Chars.shuffle()
        // Labels are assigned while every chest and label is still hidden. Their reveal is left to
        // the animation chain below.
        for (k in scene2Boxes.indices) {
            scene2Boxes[k].text.text = scene2Chars[k]
            scene2Boxes[k].button.visibility = View.INVISIBLE
            scene2Boxes[k].text.visibility = View.INVISIBLE
        }
        // Each chest's button appears when its animation starts and its label appears when that
        // animation ends, and only then does the next chest begin. At 300 ms per step, all four
        // chests are shown after about 1.2 s.
        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
            AccelerateDecelerateInterpolator()
        ).delay(0).duration(300).repeat(0).onStart(YoYo.AnimatorCallback { v ->
            scene2Boxes[0].button.visibility =
                View.VISIBLE
        }).onEnd(YoYo.AnimatorCallback { v ->
            scene2Boxes[0].text.visibility =
                View.VISIBLE
            YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                AccelerateDecelerateInterpolator()
            ).delay(0).duration(300).repeat(0).onStart(YoYo.AnimatorCallback { v ->
                scene2Boxes[1].button.visibility =
                    View.VISIBLE
            }).onEnd(YoYo.AnimatorCallback { v ->
                scene2Boxes[1].text.visibility =
                    View.VISIBLE
                YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(
                        AccelerateDecelerateInterpolator()
                    ).delay(0).duration(300).repeat(0).onStart(YoYo.AnimatorCallback { v ->
                        scene2Boxes[2].button.visibility =
                            View.VISIBLE
                    }).onEnd(YoYo.AnimatorCallback { v ->
                        scene2Boxes[2].text.visibility =
                            View.VISIBLE
                        YoYo.with(Techniques.BounceInRight).pivot(
                            Float.MAX_VALUE,
                            Float.MAX_VALUE
                        ).interpolate(
                            AccelerateDecelerateInterpolator()
                        ).delay(0).duration(300).repeat(0)
                            .onStart(YoYo.AnimatorCallback {
                                scene2Boxes[3].button.visibility =
                                    View.VISIBLE
                            }).onEnd(
                                YoYo.AnimatorCallback {
                                    scene2Boxes[3].text.visibility =
                                        View.VISIBLE
                                }).playOn(scene2Boxes[3].button)
                    }).playOn(scene2Boxes[2].button)
            }).playOn(scene2Boxes[1].button)
        }).playOn(scene2Boxes[0].button)
    }

    /**
     * Reads the letter's word list from the asset named after the lowercase letter. It builds six
     * pairs and then shuffles their order. The list must have at least 12 entries, because indices
     * 0 through 11 are read.
     */
    private fun loadScene3Vocab() {
        scene3VocabList = ArrayList()
        val vlist = loadLessonItems(
            this,
            "abc_scene3_" + strChar.lowercase(Locale.getDefault()) + ".txt"
        )
        val vlistSecond: ArrayList<VocabWord> =
            ArrayList<VocabWord>()
        // Items 6 to 11 are shuffled before pairing, so which of them joins a given item from 0 to
        // 5 changes on every play.
        for (i in 6..11) {
            vlistSecond.add(vlist[i])
        }
        vlistSecond.shuffle()
        // Pair i joins vlist[i] with the i-th shuffled second item. For example, vlist[2] is
        // paired with whichever of items 6 to 11 landed in slot 2.
        for (i in 0..5) {
            scene3VocabList.add(
                VocabSet(
                    arrayListOf<VocabWord>(vlist[i], vlistSecond[i])
                )
            )
        }
        scene3VocabList.shuffle()
    }

    /**
     * The first entry into scene 1, reached from the review screen. Besides what setupScene1 does,
     * it fills the example word and the intro picture.
     */
    private fun startScene1() {
        viewFlipper.displayedChild = 0
        btnContinue1.visibility = View.INVISIBLE
        textInfo1.text = "TAP ON '" + strChar.uppercase(Locale.getDefault()) + "'"
        textExample1.text = strChar.uppercase(Locale.getDefault())
        // The example text is shown as the big letter followed by the rest of the word. For "c",
        // textExample1 is "C" and this line sets "AT" from "CAT".
        textExample2.text = letterExampleWord().substring(1)
        findViewById<Button>(R.id.btnPlayAgain1).setVisibility(View.INVISIBLE)

        // Set Alternative Button Color And Title
        scene1Buttons.shuffle()
        shuffleScene1Buttons()
        scene1Buttons.shuffle()
        for (i in scene1Buttons.indices) {
            scene1Buttons[i].tag = 0
            scene1Buttons[i].visibility = View.INVISIBLE
        }
        scene1Buttons[0].visibility = View.VISIBLE

        // Initialize
        scene1Index = 0
        bounceView(scene1Buttons[scene1Index])
        // For "a" a bundled ant drawable is shown. Every other letter loads the vocab image named
        // after the example word in lowercase with spaces removed, so "ICE CREAM" becomes
        // "icecream".
        if (strChar.lowercase(Locale.getDefault()) != "a") {
            val example = letterExampleWord().lowercase(Locale.getDefault())
            loadVocabImageResized(
                findViewById<ImageView>(R.id.imgScene1Intro),
                example.replace(" ", ""),
                200,
                200
            )
        } else {
            loadImageView(
                this,
                findViewById<ImageView>(R.id.imgScene1Intro),
                R.drawable.happy_ant,
                200,
                200
            )
        }
    }

    /**
     * The first entry into scene 2. It binds the four chest buttons and labels from fixed ids and
     * then starts a round. Play Again uses startScene2 instead, which reuses these boxes.
     */
    private fun showScene2() {
        viewFlipper.displayedChild = 1
        // The counter starts at zero here and keeps counting across rounds, which is what lets the
        // completion test reach 6.
        correctCount = 0

        // Initialize Boxes
        scene2Boxes = ArrayList()
        scene2Boxes.add(
            SceneBox(
                findViewById(R.id.btnScene2Box1), findViewById(R.id.text_box_1)
            )
        )
        scene2Boxes.add(
            SceneBox(
                findViewById(R.id.btnScene2Box2), findViewById(R.id.text_box_2)
            )
        )
        scene2Boxes.add(
            SceneBox(
                findViewById(R.id.btnScene2Box3), findViewById(R.id.text_box_3)
            )
        )
        scene2Boxes.add(
            SceneBox(
                findViewById(R.id.btnScene2Box4), findViewById(R.id.text_box_4)
            )
        )
        // The chests go through onClick, which maps each id to its box index 0 to 3.
        findViewById<ImageButton>(R.id.btnScene2Box1).setOnClickListener(this@ABCScenesForm)
        findViewById<ImageButton>(R.id.btnScene2Box2).setOnClickListener(this@ABCScenesForm)
        findViewById<ImageButton>(R.id.btnScene2Box3).setOnClickListener(this@ABCScenesForm)
        findViewById<ImageButton>(R.id.btnScene2Box4).setOnClickListener(this@ABCScenesForm)
        loadImageView(
            this,
            findViewById<ImageView>(R.id.imgPirate),
            R.drawable.pirate,
            200,
            200
        )
        setupScene2()
    }

    private fun showScene4() {
        // Builds scene 4 from scratch on every call. It is used both for the first entry and for
        // Play Again.
        viewFlipper.displayedChild = 3
        inputLocked = false
        correctCount = 0
        findViewById<Button>(R.id.btnContinue4).visibility = View.GONE
        findViewById<Button>(R.id.btnPlayAgain4).visibility = View.GONE
        gridScene4 = findViewById(R.id.gridScene4)
        textInfo4.text = "Find the letter '" + strChar.lowercase(Locale.getDefault()) + "'"
        // Seven slots, matching the seven target tiles made by buildScene4Tiles.
        scene4Gems = arrayListOf(
            findViewById<ImageView>(R.id.imgGem1),
            findViewById<ImageView>(R.id.imgGem2),
            findViewById<ImageView>(R.id.imgGem3),
            findViewById<ImageView>(R.id.imgGem4),
            findViewById<ImageView>(R.id.imgGem5),
            findViewById<ImageView>(R.id.imgGem6),
            findViewById<ImageView>(R.id.imgGem7)
        )
        // Every slot starts as an empty frame. A correct tap swaps the frame for a gem.
        for (img in scene4Gems) {
            loadImageView(this, img, R.drawable.gem_frame, 100, 100)
        }
        buildScene4Tiles()
        // Assign Scene 4 Tiles
        scene4GridAdapter = Scene4GridAdapter(this, R.layout.row_grid_scene4, scene4Data)
        gridScene4.adapter = scene4GridAdapter
    }

    /**
     * Shows the gift-box screen. Each box's tag holds its index, which onClick passes to
     * openGiftBox. The points labels and stickers stay hidden until a box has been opened.
     */
    private fun setupAwardScreen() {

        // Setup Award Screen
        viewFlipper.displayedChild = 4
        // Clears the lock left set by scene 4's completion, so exactly one gift box can be opened
        // afterwards.
        inputLocked = false
        awardGiftBoxes = arrayListOf(
            findViewById<ImageButton>(R.id.btnGiftBox1),
            findViewById<ImageButton>(R.id.btnGiftBox2),
            findViewById<ImageButton>(R.id.btnGiftBox3)
        )
        awardGiftBoxes[0].tag = 0
        awardGiftBoxes[1].tag = 1
        awardGiftBoxes[2].tag = 2
        awardStickers = arrayListOf(
            findViewById<ImageView>(R.id.imgSticker1),
            findViewById<ImageView>(R.id.imgSticker2),
            findViewById<ImageView>(R.id.imgSticker3)
        )
        awardBonusPoints = arrayListOf(
            findViewById<TextView>(R.id.textPoint1),
            findViewById<TextView>(R.id.textPoint2),
            findViewById<TextView>(R.id.textPoint3)
        )
        findViewById<Button>(R.id.btnContinueReward).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.text_award_info).typeface = typeface
        for (b in awardGiftBoxes) {
            b.setOnClickListener(this)
        }
        for (tv in awardBonusPoints) {
            tv.visibility = View.INVISIBLE
            tv.typeface = typeface
        }
        for (img in awardStickers) {
            img.visibility = View.INVISIBLE
        }
        loadImageButton(this, awardGiftBoxes[0], R.drawable.giftbox1, 150, 150)
        loadImageButton(this, awardGiftBoxes[1], R.drawable.giftbox2, 150, 150)
        loadImageButton(this, awardGiftBoxes[2], R.drawable.giftbox3, 150, 150)
    }

    /**
     * Makes the 35 tiles of the scene 4 grid: seven copies of the lesson letter plus 28 other
     * letters, then shuffles them all.
     */
    private fun buildScene4Tiles() {
        scene4Data = ArrayList()
        val listTemp = ArrayList(
            listOf(
                *alphabet
            )
        )
        listTemp.shuffle()

        // Get Letter
        for (i in 0..6) {
            scene4Data.add(Scene4Tile(strChar.lowercase(Locale.getDefault()), 0))
        }

        // Get Alternative Letters
        var i = 0
        // j starts at -1 because ++j is evaluated before it is read, so the first letter read is
        // at index 0.
        var j = -1
        // Only 25 letters differ from the lesson letter, so 28 distractors need the modulo to wrap
        // around. For lesson "c", the first 26 reads yield 25 letters, then indices 0, 1 and so on
        // repeat until three more are added.
        while (i < 28) {
            val letter = listTemp[++j % listTemp.size]

            //If Not Matched Add To List
            if (!letter.equals(strChar, ignoreCase = true)) {
                scene4Data.add(
                    Scene4Tile(
                        listTemp[j % listTemp.size].lowercase(Locale.getDefault()),
                        0
                    )
                )
                i++
            }
        }

        // Shuffle
        scene4Data.shuffle()
    }

    /**
     * A choice is correct when the trimmed, lowercased word contains the lesson letter anywhere,
     * not only at its start. For lesson "o", both "owl" and "dog" pass. A correct answer locks
     * input, and the move to the next question waits for the result animation.
     */
    private fun checkScene3Answer(choosenWord: String) {
        if (inputLocked) return
        val answer = choosenWord.trim().lowercase(Locale.getDefault())
        val targetChar = strChar.trim().lowercase(Locale.getDefault())
        if (answer.contains(targetChar)) {
            inputLocked = true
            relScene3Result.setBackgroundResource(R.drawable.success_pane)
            textScene3Result.text = choosenWord
            playPraise(true)
        } else {
            // A wrong answer leaves input open, so the child can pick the other picture for the
            // same question.
            inputLocked = false
            relScene3Result.setBackgroundResource(R.drawable.wrong_pane)
            textScene3Result.text = "WRONG - TRY AGAIN"
            player = MediaPlayer.create(
                this@ABCScenesForm,
                R.raw.nono
            )
            preparePlayer(player)
        }
        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
            AccelerateDecelerateInterpolator()
        ).delay(0).duration(800).repeat(0)
            .withListener(object : Animator.AnimatorListener {
                // The result pane is made visible through a posted Runnable on this thread's
                // Handler, so it becomes visible at the next turn of the main loop.
                override fun onAnimationStart(animator: Animator) {
                    val handler = Handler()
                    handler.post {
                        relScene3Result.visibility = View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animator: Animator) {
                    // Only a locked (correct) answer advances, and it does so 2000 ms after the
                    // pane finishes animating in.
                    if (!inputLocked) return
                    val handler = Handler()
                    handler.postDelayed({ nextScene3Question() }, 2000)
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            }).playOn(relScene3Result)
    }

    /**
     * Advances to the next question, or finishes the scene. From -1, the first call shows question
     * 0, and the sixth call after that ends the scene.
     */
    private fun nextScene3Question() {
        scene3Index++
        if (scene3Index < scene3VocabList.size) {
            inputLocked = false
            findViewById<Button>(R.id.btnContinue3).visibility = View.INVISIBLE
            findViewById<Button>(R.id.btnPlayAgain3).visibility = View.INVISIBLE
            relScene3Result.visibility = View.INVISIBLE
            // The pair is shuffled so the correct picture appears on a random side. onClick reads
            // words[0] and words[1] in this same order, so the pictures and their answers stay
            // matched.
            scene3VocabList[scene3Index].words.shuffle()
            val words = scene3VocabList[scene3Index].words
            loadVocabImage(
                this,
                scene3Pictures[0].button, words[0].imageName, 200, 200
            )
            loadVocabImage(
                this,
                scene3Pictures[1].button, words[1].imageName, 200, 200
            )
            textInfo3.text = "Which picture starts with '" + strChar.lowercase(Locale.getDefault()) + "'"
        } else {

            // Completed
            textScene3Result.text = "COMPLETED"
            val handler = Handler()
            handler.postDelayed({
                YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                    .repeat(0).onStart(YoYo.AnimatorCallback { v ->
                        findViewById<Button>(R.id.btnContinue3).visibility = View.VISIBLE
                    }).playOn(findViewById(R.id.btnContinue3))
                YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                    .repeat(0).onStart(YoYo.AnimatorCallback { v ->
                        findViewById<Button>(R.id.btnPlayAgain3).visibility = View.VISIBLE
                    }).playOn(findViewById(R.id.btnPlayAgain3))
            }, 3000)
            player = MediaPlayer.create(
                this,
                R.raw.clapping
            )
            preparePlayer(player)
            val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti3)
            rainConfettiLong(viewKonfetti)
        }
    }

    /**
     * Play Again for scene 2. It reuses the boxes from showScene2 and resets the counter, so six
     * new correct chests are needed.
     */
    private fun startScene2() {
        viewFlipper.displayedChild = 1
        correctCount = 0
        setupScene2()
    }

    /**
     * Closes all four chests. scene2Boxes must already hold four entries.
     */
    private fun resetScene2Boxes() {
        loadImageButton(
            this,
            scene2Boxes[0].button,
            R.drawable.treasure_box_closed,
            150,
            150
        )
        loadImageButton(
            this,
            scene2Boxes[1].button,
            R.drawable.treasure_box_closed,
            150,
            150
        )
        loadImageButton(
            this,
            scene2Boxes[2].button,
            R.drawable.treasure_box_closed,
            150,
            150
        )
        loadImageButton(
            this,
            scene2Boxes[3].button,
            R.drawable.treasure_box_closed,
            150,
            150
        )
        // Tag 0 marks a chest as tappable again. onScene2BoxClicked ignores chests whose tag is 1.
        for (scene2Box in scene2Boxes) {
            scene2Box.button.tag = 0
        }
    }

    private fun startScene3() {
        correctCount = 0
        loadScene3Vocab()
        // Set to -1 so that the increment in nextScene3Question lands on the first question.
        scene3Index = -1
        nextScene3Question()
    }

    /**
     * Picks one of seven praise words, and plays its recording when playAudio is true. Scene 2
     * only shows the word, so it passes false; scene 3 passes true and ignores the returned text.
     * Any value outside 0 to 6 falls through to "AMAZING" with no sound.
     */
    private fun playPraise(playAudio: Boolean): String {
        val rnd = randomBetween(0, 6)
        when (rnd) {
            0 -> {
                if (playAudio) {
                    player = MediaPlayer.create(
                        this,
                        R.raw.amazing
                    )
                    preparePlayer(player)
                }
                return "AMAZING"
            }

            1 -> {
                if (playAudio) {
                    player = MediaPlayer.create(
                        this,
                        R.raw.welldone
                    )
                    preparePlayer(player)
                }
                return "WELL-DONE"
            }

            2 -> {
                if (playAudio) {
                    player = MediaPlayer.create(
                        this,
                        R.raw.correct
                    )
                    preparePlayer(player)
                }
                return "CORRECT"
            }

            3 -> {
                if (playAudio) {
                    player = MediaPlayer.create(
                        this,
                        R.raw.good
                    )
                    preparePlayer(player)
                }
                return "GOOD"
            }

            4 -> {
                if (playAudio) {
                    player = MediaPlayer.create(
                        this,
                        R.raw.awesome
                    )
                    preparePlayer(player)
                }
                return "AWESOME"
            }

            5 -> {
                if (playAudio) {
                    player = MediaPlayer.create(
                        this,
                        R.raw.nice
                    )
                    preparePlayer(player)
                }
                return "NICE"
            }

            6 -> {
                if (playAudio) {
                    player = MediaPlayer.create(
                        this,
                        R.raw.wonderful
                    )
                    preparePlayer(player)
                }
                return "WONDERFUL"
            }
        }
        return "AMAZING"
    }

    /**
     * Maps the lowercase lesson letter to the example word shown and pictured in scene 1. "ñ"
     * shares "NURSE" with "n", and a letter not listed gives an empty string.
     */
    private fun letterExampleWord(): String {
        when (strChar.lowercase(Locale.getDefault())) {
            "a" -> return "ANT"
            "b" -> return "BEE"
            "c" -> return "CAT"
            "d" -> return "DOG"
            "e" -> return "ELEPHANT"
            "f" -> return "FROG"
            "g" -> return "GIRAFFE"
            "h" -> return "HIPPO"
            "i" -> return "ICE CREAM"
            "j" -> return "JELLYFISH"
            "k" -> return "KANGAROO"
            "l" -> return "LION"
            "m" -> return "MONKEY"
            "n" -> return "NURSE"
            "ñ" -> return "NURSE"
            "o" -> return "OWL"
            "p" -> return "PRINCESS"
            "q" -> return "QUEEN"
            "r" -> return "RABBIT"
            "s" -> return "STRAWBERRY"
            "t" -> return "TURTLE"
            "u" -> return "UMBRELLA"
            "v" -> return "VAMPIRE"
            "w" -> return "WOLF"
            "x" -> return "XYLOPHONE"
            "y" -> return "YOGHURT"
            "z" -> return "ZEBRA"
        }
        return ""
    }

    /**
     * The tag guard stops a button already tapped from counting twice while it zooms out. Each tap
     * plays the letter sound and swings the intro picture.
     */
    private fun playScene1Tile(v: TextView) {
        if ((v.tag.toString().toInt() == 1)) return
        v.tag = 1
        player = MediaPlayer()
        playAudioFromAssets(this, strCharAudio, player)
        val img = findViewById<View>(R.id.imgScene1Intro)
        YoYo.with(Techniques.Swing).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
            AccelerateDecelerateInterpolator()
        ).delay(0).duration(1200).repeat(0).playOn(img)
        YoYo.with(Techniques.ZoomOutUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
            AccelerateDecelerateInterpolator()
        ).delay(0).duration(1000).repeat(0).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            // Hides the button that was tapped and reveals the next one. With five buttons, the
            // fifth tap runs the completion branch, which shows applause, confetti and, 3000 ms
            // later, the Continue and Play Again buttons.
            override fun onAnimationEnd(animator: Animator) {
                v.visibility = View.INVISIBLE
                if (scene1Index < scene1Buttons.size - 1) {
                    scene1Index++
                    scene1Buttons[scene1Index].visibility = View.VISIBLE
                    bounceView(scene1Buttons[scene1Index])
                } else {
                    textInfo1.text = "AMAZING!"
                    player = MediaPlayer.create(
                        this@ABCScenesForm,
                        R.raw.clapping
                    )
                    preparePlayer(player)
                    val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti1)
                    rainConfettiLong(viewKonfetti)
                    val handler = Handler()
                    handler.postDelayed({
                        YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                            .repeat(0).onStart(YoYo.AnimatorCallback {
                                btnContinue1.visibility =
                                    View.VISIBLE
                            }).playOn(btnContinue1)
                        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                            .repeat(0).onStart(YoYo.AnimatorCallback {
                                findViewById<Button>(
                                    R.id.btnPlayAgain1
                                ).visibility = View.VISIBLE
                            }).playOn(findViewById(R.id.btnPlayAgain1))
                    }, 3000)
                }
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        }).playOn(v)
    }

    /**
     * Opens one chest. The box's tag is set to 1 before the lock check, and resetScene2Boxes
     * clears it at the start of the next round. The right or wrong result is decided only when the
     * pulse animation ends.
     */
    private fun onScene2BoxClicked(boxIndex: Int) {
        if (scene2Boxes[boxIndex].button.tag.toString().toInt() == 1) return
        scene2Boxes[boxIndex].button.tag = 1
        if (inputLocked) return
        // The letter is read at tap time, before the animation, so the result refers to the chest
        // exactly as it was labelled when tapped.
        val answerChar = scene2Boxes[boxIndex].text.text.toString()
        // The pulse runs 100 ms, repeated 15 times. This gives a short moment of suspense before
        // the chest opens full or empty.
        val boxPulse = YoYo.with(Techniques.Pulse).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
            AccelerateDecelerateInterpolator()
        ).delay(0).duration(100).repeat(15).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                if (strChar.equals(answerChar, ignoreCase = true)) {
                    correctCount++
                    YoYo.with(Techniques.Wave).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                        AccelerateDecelerateInterpolator()
                    ).delay(0).duration(500).repeat(0)
                        .playOn(findViewById(R.id.imgPirate))
                    loadImageButton(
                        this@ABCScenesForm,
                        scene2Boxes[boxIndex].button,
                        R.drawable.treasure_box_full,
                        150,
                        150
                    )
                    YoYo.with(Techniques.Wave).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                        AccelerateDecelerateInterpolator()
                    ).delay(0).duration(500).repeat(0)
                        .playOn(scene2Boxes[boxIndex].button)
                    // Locks the remaining chests until setupScene2 unlocks them for the next
                    // round.
                    inputLocked = true
                    textInfo2.text = playPraise(false)
                    player = MediaPlayer()
                    playAudioFromAssets(
                        this@ABCScenesForm,
                        strCharAudio, player
                    )
                    val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti2)
                    // The confetti is aimed using the chest's parent, so the layout must nest each
                    // chest button directly in a RelativeLayout.
                    val containerView = scene2Boxes[boxIndex].button.parent as RelativeLayout
                    shootConfetti(this@ABCScenesForm, viewKonfetti, containerView)
                    // Six correct chests, counted across rounds, finish the scene. Any earlier
                    // correct chest starts a new round 2000 ms later.
                    if (correctCount >= 6) {
                        textInfo2.text = "COMPLETED"
                        val handler = Handler()
                        handler.postDelayed({
                            YoYo.with(Techniques.BounceInRight).pivot(
                                Float.MAX_VALUE,
                                Float.MAX_VALUE
                            ).interpolate(AccelerateDecelerateInterpolator()).delay(0)
                                .duration(1000).repeat(0)
                                .onStart(YoYo.AnimatorCallback {
                                    findViewById<Button>(
                                        R.id.btnContinue2
                                    ).visibility = View.VISIBLE
                                }).playOn(findViewById(R.id.btnContinue2))
                            YoYo.with(Techniques.BounceInLeft).pivot(
                                Float.MAX_VALUE, Float.MAX_VALUE
                            ).interpolate(AccelerateDecelerateInterpolator()).delay(0)
                                .duration(1000).repeat(0)
                                .onStart(YoYo.AnimatorCallback {
                                    findViewById<Button>(
                                        R.id.btnPlayAgain2
                                    ).visibility = View.VISIBLE
                                }).playOn(findViewById(R.id.btnPlayAgain2))
                        }, 3000)
                        player = MediaPlayer.create(
                            this@ABCScenesForm,
                            R.raw.clapping
                        )
                        preparePlayer(player)
                        val viewKonfettiBottom = findViewById<KonfettiView>(R.id.viewKonfetti2)
                        rainConfettiLong(viewKonfettiBottom)
                    } else {
                        val handlerNext = Handler()
                        handlerNext.postDelayed({ setupScene2() }, 2000)
                    }
                } else {

                    // Wrong
                    loadImageButton(
                        this@ABCScenesForm,
                        scene2Boxes[boxIndex].button,
                        R.drawable.treasure_box_empty,
                        150,
                        150
                    )
                    // A wrong chest leaves input unlocked, so the other closed chests can still be
                    // tried in the same round.
                    textInfo2.text = "WRONG - TRY AGAIN"
                    player = MediaPlayer.create(
                        this@ABCScenesForm,
                        R.raw.no
                    )
                    preparePlayer(player)
                }
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        boxPulse.playOn(scene2Boxes[boxIndex].button)
    }

    /**
     * Gives every scene 1 button the lesson letter in uppercase and a background from the shuffled
     * colors. The color index follows the button order, so there must be at least as many colors
     * as buttons.
     */
    private fun shuffleScene1Buttons() {
        scene1Colors.shuffle()
        var i = 0
        for (button in scene1Buttons) {
            button.text = strChar.uppercase(Locale.getDefault())
            button.setBackgroundResource(scene1Colors[i++])
        }
    }

    /**
     * Five backgrounds, one for each of the five scene 1 buttons.
     */
    private fun initScene1Colors() {
        scene1Colors = arrayListOf(
            R.drawable.circle_button_1,
            R.drawable.circle_button_2,
            R.drawable.circle_button_3,
            R.drawable.circle_button_4,
            R.drawable.circle_button_5
        )
    }

    private fun exitForm() {
        finish()
    }

    override fun onBackPressed() {
        exitForm()
    }

    /**
     * The single dispatcher for every control registered with this activity. It matches on the
     * view id; ids it does not know do nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> exitForm()
            // These ids are Buttons, which are TextViews, so the cast passes the tapped button to
            // playScene1Tile.
            R.id.btnChar1, R.id.btnChar2, R.id.btnChar3, R.id.btnChar4, R.id.btnChar5 -> {
                playScene1Tile(v as TextView)
            }

            R.id.btnScene2Box1 -> onScene2BoxClicked(0)
            R.id.btnScene2Box2 -> onScene2BoxClicked(1)
            R.id.btnScene2Box3 -> onScene2BoxClicked(2)
            R.id.btnScene2Box4 -> onScene2BoxClicked(3)
            R.id.btnScene3Pic1 -> {
                // Both picture and sound buttons are guarded by the same index check, because
                // after the last question scene3Index equals the list size.
                if (scene3Index < scene3VocabList.size) {
                    checkScene3Answer(scene3VocabList[scene3Index].words[0].word)
                }
            }

            R.id.btnScene3Pic2 -> {
                if (scene3Index < scene3VocabList.size) {
                    checkScene3Answer(scene3VocabList[scene3Index].words[1].word)
                }
            }

            R.id.btnScene3Sound1 -> {
                if (scene3Index < scene3VocabList.size) {
                    player = MediaPlayer()
                    playAudioFromAssets(
                        this,
                        scene3VocabList[scene3Index].words[0].audioFile,
                        player
                    )
                }
            }

            R.id.btnScene3Sound2 -> {
                if (scene3Index < scene3VocabList.size) {
                    player = MediaPlayer()
                    playAudioFromAssets(
                        this,
                        scene3VocabList[scene3Index].words[1].audioFile,
                        player
                    )
                }
            }

            R.id.btnContinue1 -> {
                stage = 2
                showScene2()
            }

            R.id.btnContinue2 -> {
                if (strChar.equals("x", ignoreCase = true) || strChar.equals(
                        "y",
                        ignoreCase = true
                    ) || strChar.equals("z", ignoreCase = true)
                ) {
                    // Setting stage to 4 makes the ad dismissal callback go on to scene 4.
                    stage = 4
                } else {
                    stage = 4
                }
                // When an interstitial is loaded, the move to the next scene is left to its
                // dismissal callback. Otherwise scene 4 opens at once.
                if (interstitialAd != null) {
                    showInterstitial()
                } else {
                    showScene4()
                }
            }

            R.id.btnContinue3 -> {
                stage = 4
                if (interstitialAd != null) {
                    showInterstitial()
                } else {
                    showScene4()
                }
            }

            R.id.btnContinue4 -> setupAwardScreen()
            // The gift box tags are the indices 0 to 2 set in setupAwardScreen.
            R.id.btnGiftBox1, R.id.btnGiftBox2, R.id.btnGiftBox3 -> openGiftBox(
                (v.tag.toString().toInt())
            )

            R.id.btnContinueReward -> {
                // Finishing the letter adds 60 points and moves the point progress forward by 60
                // before opening the completion form. NO_HISTORY keeps that form off the back
                // stack once it is left.
                ScoreStore.addScore(this, 60)
                setPointProgress(pointProgress + 60)
                awardPointsFromProgress(this)
                val intent = Intent(this, CongratCompletionForm::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.putExtra("course_type", 0)
                intent.putExtra("course_title", strChar)
                startActivity(intent)
            }

            // Replays the letter on the review screen and bounces its text.
            R.id.btnReviewAudio -> {
                player = MediaPlayer()
                playAudioFromAssets(this, strCharAudio, player)
                YoYo.with(Techniques.Bounce).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                    AccelerateDecelerateInterpolator()
                ).delay(0).duration(800).playOn(findViewById(R.id.lnrReviewText))
            }

            // Leaving the review screen starts scene 1.
            R.id.btnContinueReview -> startScene1()
            R.id.btnPlayAgain1 -> {
                setupScene1()
            }

            R.id.btnPlayAgain2 -> startScene2()
            R.id.btnPlayAgain3 -> startScene3()
            R.id.btnPlayAgain4 -> showScene4()
            else -> {}
        }
    }

    /**
     * The lock allows exactly one box per visit to the award screen, since only setupAwardScreen
     * clears it. Points are added at once. The box opens when its pulse ends, 100 ms repeated 12
     * times, through StickerZoomListener.
     */
    private fun openGiftBox(index: Int) {
        if (inputLocked) return
        inputLocked = true
        val bonusPoints = randomBonusPoints()
        // The label stays hidden until StickerZoomListener shows it after the pulse.
        awardBonusPoints[index].text = "+$bonusPoints Points"
        ScoreStore.addScore(this, bonusPoints)
        loadImageView(this, awardStickers[index], randomStickerDrawable(), 170, 170)
        // Records the number just drawn for the tapped box's sticker. Nothing is recorded when
        // getCache returns null.
        getCache()?.recordSticker(stickerIndex)
        val boxAnimation = YoYo.with(Techniques.Pulse).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(
                AccelerateDecelerateInterpolator()
            ).delay(0).duration(100).repeat(12).withListener(
                com.ixtebex.spanishforkid.funnyui.StickerZoomListener(
                    this, index
                )
            )
        boxAnimation.playOn(awardGiftBoxes[index])
    }

    /**
     * Shows what the two unchosen boxes held: each opens and reveals a random sticker that fades
     * to 40% opacity. For a tapped index of 1, the others are 0 and 2. These stickers are not
     * recorded and give no points.
     */
    fun showAwardPair(exceptIndex: Int) {
        var remainingIndex1 = 0
        var remainingIndex2 = 0
        val opened1: Int
        val opened2: Int
        when (exceptIndex) {
            0 -> {
                remainingIndex1 = 1
                remainingIndex2 = 2
            }

            1 -> {
                remainingIndex1 = 0
                remainingIndex2 = 2
            }

            2 -> {
                remainingIndex1 = 0
                remainingIndex2 = 1
            }
        }
        // Both remaining indices are in the range 0 to 2, so the drawable lookup never returns 0
        // here.
        opened1 = giftBoxOpenedDrawable(remainingIndex1)
        opened2 = giftBoxOpenedDrawable(remainingIndex2)
        loadImageButton(
            this,
            awardGiftBoxes[remainingIndex1],
            opened1, 150, 150
        )
        loadImageButton(
            this,
            awardGiftBoxes[remainingIndex2],
            opened2, 150, 150
        )
        loadImageView(
            this,
            awardStickers[remainingIndex1],
            randomStickerDrawable(),
            150,
            150
        )
        loadImageView(
            this,
            awardStickers[remainingIndex2],
            randomStickerDrawable(),
            150,
            150
        )
        awardStickers[remainingIndex1].visibility = View.VISIBLE
        awardStickers[remainingIndex2].visibility = View.VISIBLE
        YoYo.with(Techniques.ZoomInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
            AccelerateDecelerateInterpolator()
        ).delay(0).duration(800).repeat(0).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                awardStickers[remainingIndex1].alpha = 0.4f
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        }).playOn(awardStickers[remainingIndex1])
        YoYo.with(Techniques.ZoomInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
            AccelerateDecelerateInterpolator()
        ).delay(0).duration(800).repeat(0).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                awardStickers[remainingIndex2].alpha = 0.4f
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        }).playOn(awardStickers[remainingIndex2])
    }


    // Setup Banner Ads
    private fun setupBannerAd() {
        // The banner is added to the container and requested here. If the ads classes are missing,
        // or any step throws, the banner is hidden and the activity carries on without it.
        try {
            val adContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            bannerAd = AdView(this)
            bannerAd!!.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
            bannerAd!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The banner is visible only after an ad loads, and it is hidden again if
                    // loading fails.
                    bannerAd!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    bannerAd!!.visibility = View.GONE
                }
            }
            bannerAd!!.visibility = View.VISIBLE
            adContainer.addView(bannerAd)
            val adRequest = AdRequest.Builder().build()
            // The Mobile Ads SDK needs an ad size set before loadAd is called, so this line must
            // stay ahead of the request.
            bannerAd!!.setAdSize(getAdSize(this))
            bannerAd!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            bannerAd?.visibility = View.GONE
        } catch (e: Exception) {
            bannerAd?.visibility = View.GONE
        }
    }

    // Load Interstitial Ad
    private fun loadInterstitial() {
        // On success the loaded ad is kept in interstitialAd. On failure the field stays null, so
        // the Continue buttons go straight to the next scene.
        try {
            var adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }
                })
        } catch (e: NoClassDefFoundError) {
        } catch (e: Exception) {
        }
    }

    /**
     * The callback is attached before show is called. On dismissal, the ad is cleared, a new one
     * is requested, and the scene that stage points to is opened.
     */
    private fun showInterstitial() {
        if (interstitialAd == null) return
        interstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                loadInterstitial()
                if (stage == 2) {
                    showScene2()
                } else if (stage == 3 || stage == 4) {
                    showScene4()
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
            }

            override fun onAdShowedFullScreenContent() {
                // The reference is cleared as soon as the ad is shown, so the same ad object is
                // never shown twice.
                interstitialAd = null
            }
        })
        interstitialAd?.show(this)
    }

    /**
     * Reads the lesson from the intent, styles and wires every control of all scenes, then opens
     * the review screen and starts ad loading. The "character" and "level" extras are required,
     * and the !! operators throw if they are missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_abc_scenes)
        // Sets up the cache that openGiftBox later uses through getCache.
        initCache(this)
        strChar = intent.extras!!.getString("character")!!
        level = intent.extras!!.getInt("level")
        strCharAudio = strChar
        // The audio asset for "ñ" is named "nn"; the map's explainer sends the letter uppercase.
        if (strChar.equals("ñ", ignoreCase = true)) strCharAudio = "nn"
        val tvTitle = findViewById<TextView>(R.id.form_title)
        tvTitle.text = "Letter '" + strChar.lowercase(Locale.getDefault()) + "'"
        (findViewById<View>(R.id.form_title) as TextView).typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        val txScore = findViewById<View>(R.id.score) as? TextView
        txScore?.typeface = typeface
        btnContinue1 = findViewById(R.id.btnContinue1)
        btnContinue1.typeface = typeface
        btnContinue1.setOnClickListener(this)
        findViewById<Button>(R.id.btnContinue2).setOnClickListener(this)
        findViewById<Button>(R.id.btnContinue3).setOnClickListener(this)
        findViewById<Button>(R.id.btnContinue4).setOnClickListener(this)
        findViewById<Button>(R.id.btnContinueReward).setOnClickListener(this)
        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        viewFlipper = findViewById(R.id.viewFlipper)
        textInfo1 = findViewById(R.id.text_info_1)
        textInfo1.typeface = typeface
        textExample1 = findViewById(R.id.text_example_1)
        textExample1.typeface = typeface
        textExample2 = findViewById(R.id.text_example_2)
        textExample2.typeface = typeface
        textInfo2 = findViewById(R.id.text_info_2)
        textInfo2.typeface = typeface
        textInfo3 = findViewById(R.id.text_info_3)
        textInfo3.typeface = typeface
        textInfo4 = findViewById(R.id.text_info_4)
        textInfo4.typeface = typeface

        // Init Scene 3
        findViewById<TextView>(R.id.text_scene3_result).typeface = typeface

        // Init Scene 1
        scene1Buttons = arrayListOf<Button>(
            findViewById(R.id.btnChar1),
            findViewById(R.id.btnChar2),
            findViewById(R.id.btnChar3),
            findViewById(R.id.btnChar4),
            findViewById(R.id.btnChar5)
        )
        // Must run before any call to shuffleScene1Buttons, which indexes scene1Colors.
        initScene1Colors()

        // Set Event Listeners For Play Again.
        findViewById<Button>(R.id.btnPlayAgain4).setOnClickListener(this)
        findViewById<Button>(R.id.btnPlayAgain3).setOnClickListener(this)
        findViewById<Button>(R.id.btnPlayAgain2).setOnClickListener(this)
        findViewById<Button>(R.id.btnPlayAgain1).setOnClickListener(this)
        // The five letter buttons go through onClick, which sends them to playScene1Tile.
        for (i in scene1Buttons.indices) {
            scene1Buttons[i].setOnClickListener(this)
            scene1Buttons[i].typeface = typeface
            scene1Buttons[i].includeFontPadding = false
        }
        // The review screen is the first one shown, so all the fields it uses must already be
        // assigned.
        setupReviewScreen()
        updateScoreLabel()
        setupBannerAd()
        loadInterstitial()
    }

    /**
     * Shows the letter's review screen and speaks the letter. It then reveals the uppercase
     * letter, the lowercase letter, the audio button and the Continue button as a chain of
     * animations. Continue becomes tappable only after about 2.3 s.
     */
    private fun setupReviewScreen() {

        // Prepare Review Screen
        viewFlipper.displayedChild = 5
        txtReviewText1 = findViewById(R.id.txtReviewText1)
        txtReviewText1.typeface = typeface
        txtReviewText1.text = strChar.uppercase(Locale.getDefault())
        txtReviewText2 = findViewById(R.id.txtReviewText2)
        txtReviewText2.typeface = typeface
        txtReviewText2.text = strChar.lowercase(Locale.getDefault())
        // Everything starts hidden and is made visible by the animation callbacks below.
        txtReviewText1.visibility = View.INVISIBLE
        txtReviewText2.visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.btnReviewAudio).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btnContinueReview).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btnContinueReview).typeface = typeface
        findViewById<ImageButton>(R.id.btnReviewAudio).setOnClickListener(this)
        findViewById<Button>(R.id.btnContinueReview).setOnClickListener(this)
        player = MediaPlayer()
        playAudioFromAssets(this, strCharAudio, player)
        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
            AccelerateDecelerateInterpolator()
        ).delay(0).duration(1000).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                txtReviewText1.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animator: Animator) {
                txtReviewText2.visibility = View.VISIBLE
                YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500)
                    .onEnd(YoYo.AnimatorCallback {
                        findViewById<ImageButton>(R.id.btnReviewAudio).visibility = View.VISIBLE
                        YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800)
                            .onEnd(YoYo.AnimatorCallback {
                                findViewById<Button>(R.id.btnContinueReview).visibility = View.VISIBLE
                                YoYo.with(Techniques.BounceIn).pivot(
                                    Float.MAX_VALUE, Float.MAX_VALUE
                                ).interpolate(AccelerateDecelerateInterpolator()).delay(0)
                                    .duration(800)
                                    .playOn(findViewById(R.id.btnContinueReview))
                            }).playOn(findViewById(R.id.btnReviewAudio))
                    }).playOn(txtReviewText2)
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        }).playOn(txtReviewText1)
    }

    /**
     * The banner lifecycle follows the activity's lifecycle: it is destroyed, paused and resumed
     * along with it.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (bannerAd != null) {
            bannerAd!!.destroy()
        }
    }

    public override fun onPause() {
        super.onPause()
        if (bannerAd != null) {
            bannerAd!!.pause()
        }
    }

    public override fun onResume() {
        super.onResume()
        if (bannerAd != null) {
            try {
                // Any exception from resuming the banner is swallowed, so it cannot stop the
                // activity from resuming.
                bannerAd!!.resume()
            } catch (e: Exception) {
            }
        }
    }

    private fun randomBonusPoints(): Int {
        // The bonus for the opened gift box, drawn between 30 and 60.
        return randomBetween(30, 60)
    }

    /**
     * Maps a box index to its opened artwork. Any index other than 0, 1 or 2 gives 0.
     */
    fun giftBoxOpenedDrawable(index: Int): Int {
        if (index == 0) return R.drawable.giftbox1_opened
        if (index == 1) return R.drawable.giftbox2_opened
        return if (index == 2) R.drawable.giftbox3_opened else 0
    }

    // Opens the tapped gift box and reveals its reward once the pulse animation ends
    private inner class StickerZoomListener(private val form: ABCScenesForm, private val giftBox: Int) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
            loadImageButton(
                form,
                form.awardGiftBoxes[giftBox],
                form.giftBoxOpenedDrawable(giftBox),
                150,
                150
            )
            form.awardBonusPoints[giftBox].visibility = View.VISIBLE
            form.awardStickers[giftBox].visibility = View.VISIBLE
            form.showAwardPair(giftBox)
            form.findViewById<Button>(R.id.btnContinueReward).visibility = View.VISIBLE
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }
    }

    /**
     * Draws a sticker number from 1 to 36, stores it in stickerIndex, and looks up the drawable by
     * name at runtime. Each call overwrites the previous number.
     */
    private fun randomStickerDrawable(): Int {
        stickerIndex = randomBetween(1, 36)
        return getDrawableId(
            this,
            "sticker_" + padThreeDigits(stickerIndex)
        )
    }

    /**
     * Shows the current total from ScoreStore in the score label.
     */
    fun updateScoreLabel() {
        val score = ScoreStore.getScore(this)
        val label = score.toString() + ""
        val tvScore = findViewById<TextView>(R.id.score)
        tvScore.text = label
    }
}
