/*
 * Runs a drag-and-drop picture quiz. Questions are read once from an asset text file and shuffled.
 * Each round shows the question pictures, turns the missing third or fourth slot into a drop
 * target, and fills a flow layout with shuffled choice images. Dragging a choice starts a platform
 * drag whose clip data carries the image name; dropping it on the slot fills the slot, marks the
 * round answered and compares the name with the expected picture. showResult updates score and
 * progress, plays a sound and animates the result pane in, and the continue button animates it out
 * before nextRound runs.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.ClipData
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.FontLoader
import app.vocab.MatrixQuestion
import app.vocab.ScoreStore
import app.vocab.awardPointsFromProgress
import app.vocab.dpToPx
import app.vocab.exitLeft
import app.vocab.pointProgress
import app.vocab.loadImageButton
import app.vocab.preparePlayer
import app.vocab.setPointProgress
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.request.RequestOptions
import org.apmem.tools.layouts.FlowLayout

/**
 * Acts as the click listener for the back controls and the continue button, and keeps per-round
 * state in fields that nextRound resets.
 */
class MatrixGameForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var infoPane: RelativeLayout
    private lateinit var infoText: TextView
    private lateinit var rewardText: TextView
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var continueButton: Button
    /**
     * Filled and shuffled once by loadQuestions; nextRound walks it in that shuffled order.
     */
    private lateinit var questions: ArrayList<MatrixQuestion>

    /**
     * Starts at -1 so the first nextRound call moves it to 0.
     */
    private var currentIndex: Int = -1

    /**
     * Set on drop and cleared by nextRound; while true, touches start no drags and the drop
     * listener ignores every event.
     */
    private var answered = false

    /**
     * The choice button being dragged, kept so DRAG_ENDED can show it again when the drop misses
     * the slot.
     */
    private var draggedButton: ImageButton? = null

    /**
     * Pictures 1 and 2 are always question pictures; 3 and 4 swap roles between shown picture and
     * drop slot depending on the question.
     */
    private lateinit var pic1Button: ImageButton
    private lateinit var pic2Button: ImageButton
    private lateinit var pic3Button: ImageButton
    private lateinit var pic4Button: ImageButton
    /**
     * Holds the choice buttons created by addChoiceButton; cleared at the start of every round.
     */
    private lateinit var imagesContainer: FlowLayout

    private lateinit var scoreText: TextView

    private fun setUpLayout() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_matrix_game)

        val back: View = findViewById(R.id.backbutton)
        back.setOnClickListener(this)

        val relback: RelativeLayout = findViewById(R.id.relBack)
        relback.setOnClickListener(this)

        pic1Button = findViewById(R.id.btnPic1)
        pic2Button = findViewById(R.id.btnPic2)
        pic3Button = findViewById(R.id.btnPic3)
        pic4Button = findViewById(R.id.btnPic4)

        imagesContainer = findViewById(R.id.flowImages)


        infoPane = findViewById(R.id.relInfo)
        infoText = findViewById(R.id.txtInfo)
        rewardText = findViewById(R.id.txtReward)
        rewardText.typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        val btnContinue: View = findViewById(R.id.btnContinue)
        btnContinue.setOnClickListener(this)
        continueButton = findViewById(R.id.btnContinue)
        continueButton.typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)


        scoreText = findViewById<TextView>(R.id.score)
        scoreText.typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        val guideText = findViewById<TextView>(R.id.txtGuide)
        guideText.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        // This local looks up the same view as the infoText field, so the font reaches the field's
        // view too.
        val infoText = findViewById<TextView>(R.id.txtInfo)
        infoText.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)


        // Order matters: scoreText must be bound before updateScore, and questions must be loaded
        // before nextRound reads questions[currentIndex].
        updateScore()

        loadQuestions()
        setUpLayout()
        nextRound()
    }

    private fun loadImage(btn: ImageButton, imageName: String, width: Int, height: Int) {
        try {
            val imageUrl = "file:///android_asset/images/" + imageName + ".png"
            val imageUri = Uri.parse(imageUrl)
            Glide.with(this)
                .load(imageUri)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.loading)
                        .override(width, height)
                )
                .into(btn)
        } catch (ex: Exception) {
        }
    }

    /**
     * Each non-empty line whose trimmed text doesn't start with "//" becomes one question. A
     * trailing "@" on a field picks the vocab folder, otherwise matrixgame is used, and the field
     * is passed on with that prefix.
     */
    private fun loadQuestions() {
        questions = ArrayList<MatrixQuestion>()
        val bufferReader = assets.open("files/matrix_game.txt")
            .bufferedReader()
        val lines = bufferReader.use { it.readLines() }
        for (s: String in lines) {
            if (s.length > 0) {
                if (!s.trim().startsWith("//"))  // skip comment line
                {
                    // arr[0] through arr[6] are read below with no length check, so a line with
                    // fewer than seven fields throws and nothing here catches it; extra fields are
                    // ignored.
                    val arr = s.trim().split("|")
                    var q1 = arr[0]
                    if (q1.endsWith("@", true)) {
                        // Remove @
                        q1 = q1.substring(0, q1.length - 1)

                        // Load image from vocab diretory
                        q1 = "vocab/" + q1
                    } else {
                        // Load image from matrixgame folder
                        q1 = "matrixgame/" + q1
                    }

                    var q2 = arr[1]
                    if (q2.endsWith("@", true)) {
                        // Remove @
                        q2 = q2.substring(0, q2.length - 1)

                        // Load image from vocab diretory
                        q2 = "vocab/" + q2
                    } else {
                        // Load image from matrixgame folder
                        q2 = "matrixgame/" + q2
                    }

                    // Stays 0 when neither the third nor the fourth field is starred; if both are
                    // starred the fourth wins because it is checked later.
                    var answerSlot = 0

                    var q3 = arr[2]
                    // The star is stripped before the "@" test, so it must come last: "c@*"
                    // becomes "vocab/c" with answerSlot 3, while for "c*@" only the "@" is removed
                    // and the name becomes "vocab/c*".
                    if (q3.endsWith("*", true)) {
                        // Remove *
                        q3 = q3.substring(0, q3.length - 1)
                        answerSlot = 3 // Third picture is the answer

                    }
                    if (q3.endsWith("@", true)) {
                        // Remove @
                        q3 = q3.substring(0, q3.length - 1)
                        // Load image from vocab diretory
                        q3 = "vocab/" + q3
                    } else {
                        // Load image from matrixgame folder
                        q3 = "matrixgame/" + q3
                    }

                    var q4 = arr[3]
                    if (q4.endsWith("*", true)) {
                        // Remove *
                        q4 = q4.substring(0, q4.length - 1)
                        answerSlot = 4 // Fourth picture is the answer

                    }
                    if (q4.endsWith("@", true)) {
                        // Remove @
                        q4 = q4.substring(0, q4.length - 1)

                        // Load image from vocab diretory
                        q4 = "vocab/" + q4
                    } else {
                        // Load image from matrixgame folder
                        q4 = "matrixgame/" + q4
                    }

                    var q5 = arr[4]
                    if (q5.endsWith("@", true)) {
                        // Remove @
                        q5 = q5.substring(0, q5.length - 1)

                        // Load image from vocab diretory
                        q5 = "vocab/" + q5
                    } else {
                        // Load image from matrixgame folder
                        q5 = "matrixgame/" + q5
                    }

                    var q6 = arr[5]
                    if (q6.endsWith("@", true)) {
                        // Remove @
                        q6 = q6.substring(0, q6.length - 1)

                        // Load image from vocab diretory
                        q6 = "vocab/" + q6
                    } else {
                        // Load image from matrixgame folder
                        q6 = "matrixgame/" + q6
                    }

                    var q7 = arr[6]
                    if (q7.endsWith("@", true)) {
                        // Remove @
                        q7 = q7.substring(0, q7.length - 1)

                        // Load image from vocab diretory
                        q7 = "vocab/" + q7
                    } else {
                        // Load image from matrixgame folder
                        q7 = "matrixgame/" + q7
                    }

                    // Example: "a|b@|c*|d|e|f|g" yields matrixgame/a, vocab/b, matrixgame/c,
                    // matrixgame/d, matrixgame/e, matrixgame/f, matrixgame/g with answerSlot 3.
                    questions.add(MatrixQuestion(q1, q2, q3, q4, q5, q6, q7, answerSlot))
                } // skip comment line
            } //  if (s.length > 0)
        }

        // Shuffled once per activity creation, so the round order differs between launches but
        // repeats after wrap-around.
        questions.shuffle()

    }

    /**
     * Advances cyclically: with three questions the index goes -1→0, 0→1, 1→2, then 2→0. An empty
     * list also lands on index 0, where questions[0] throws.
     */
    private fun nextRound() {
        if (currentIndex < questions.size - 1) {
            currentIndex++
        } else {
            currentIndex = 0
        }

        // Clearing answered re-enables dragging; the result pane and continue button stay hidden
        // until the next drop.
        answered = false
        infoPane.visibility = View.INVISIBLE
        continueButton.visibility = View.INVISIBLE

        val matrix_question: MatrixQuestion = questions[currentIndex]

        // Load question image one and two
        loadImage(pic1Button, matrix_question.pic1, 150, 150)
        loadImage(pic2Button, matrix_question.pic2, 150, 150)


        val choices = ArrayList<String>()

        // Load question images
        if (matrix_question.optionCount == 3) {
            loadImage(pic4Button, matrix_question.pic4, 150, 150)
            // The missing picture's slot shows the question box and becomes the only drop target.
            // The listener on the other slot is cleared because both buttons persist across rounds
            // and would otherwise keep a listener set in an earlier round.
            loadImageButton(applicationContext, pic3Button, R.drawable.questionbox, 100, 100)
            choices.add(matrix_question.pic3)
            pic3Button.setOnDragListener(ImageDragListener())
            pic4Button.setOnDragListener(null)

        } else if (matrix_question.optionCount == 4) {
            loadImage(pic3Button, matrix_question.pic3, 150, 150)
            loadImageButton(applicationContext, pic4Button, R.drawable.questionbox, 100, 100)
            choices.add(matrix_question.pic4)
            pic4Button.setOnDragListener(ImageDragListener())
            pic3Button.setOnDragListener(null)
        }

        // The missing picture plus the three option names give four choices, shuffled so the
        // answer's position varies.
        choices.add(matrix_question.option1)
        choices.add(matrix_question.option2)
        choices.add(matrix_question.option3)

        choices.shuffle()

        // Reset FlowLayout, if have been somthing has add
        imagesContainer.removeAllViews()

        // The container was emptied just above, which also drops any choice button left invisible
        // by the previous round's drag.
        for (s in choices) {
            addChoiceButton(s)
        }
    }


    /**
     * The expected name is chosen from optionCount the same way nextRound chose the slot, so it is
     * the string that round added to choices; the compare ignores case. If anything throws, it is
     * swallowed and no result is shown.
     */
    private fun checkAnswer(choice: String) {
        try {
            val matrix_question: MatrixQuestion = questions[currentIndex]
            val expectedChoice = if (matrix_question.optionCount == 3) {
                matrix_question.pic3
            } else {
                matrix_question.pic4
            }

            val correct = expectedChoice.equals(choice, true)
            showResult(correct)
        } catch (e: Exception) {
        }
    }

    private fun addChoiceButton(imageName: String) {
        // Creating button and add to FlowLayout
        val btn = ImageButton(this)
        // The tag carries the image name into the drag as clip data text, which checkAnswer later
        // compares.
        btn.tag = imageName
        loadImage(btn, imageName, 120, 120)

        // Set scale type and remove padding, backgroup
        btn.scaleType = ImageView.ScaleType.FIT_XY
        btn.setPadding(0, 0, 0, 0)
        btn.setBackgroundColor(Color.TRANSPARENT)

        // The button is 80dp square while the image is requested at 120 by 120, and FIT_XY
        // stretches it to fill; the margins are raw pixels, not dp.
        val sizePixel = dpToPx(80f, this)
        val lp = FlowLayout.LayoutParams(sizePixel, sizePixel)
        lp.setMargins(10, 10, 0, 0)

        btn.layoutParams = lp
        btn.setOnTouchListener(ImageTouchListener())

        imagesContainer.addView(btn)

    }

    // OnTouch listener for ImageButton
    private inner class ImageTouchListener : View.OnTouchListener {
        /**
         * A drag starts on a MOVE rather than on DOWN, so a tap starts none; returning true
         * consumes the event.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_MOVE && !answered) {
                // as? leaves draggedButton null if the view isn't an ImageButton, and DRAG_ENDED
                // then skips the visibility change.
                draggedButton = v as? ImageButton

                val image_name = v.tag.toString()
                val clipData = ClipData.newPlainText("image_name", image_name)
                val shadowBuilder = View.DragShadowBuilder(v)

                // On O and newer startDragAndDrop is used; older versions use startDrag. The view
                // itself is passed as local state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.startDragAndDrop(clipData, shadowBuilder, v, 0)
                } else {
                    v.startDrag(clipData, shadowBuilder, v, 0)
                }

                // The source button is hidden while its shadow is dragged; DRAG_ENDED decides
                // whether it comes back.
                v.visibility = View.INVISIBLE
                return true
            }
            return false
        }
    }

    /**
     * Attached only to the current drop slot. It returns true for every event, including
     * DRAG_STARTED, which the platform needs in order to keep delivering that drag's later events
     * to this view.
     */
    inner class ImageDragListener : View.OnDragListener {
        override fun onDrag(v: View, event: DragEvent): Boolean {
            // After a drop sets answered, the DRAG_ENDED that follows also returns here, so the
            // dragged button stays hidden and draggedButton keeps its reference until the next
            // drag replaces it.
            if (answered) return true

            when (event.action) {
                // Swaps in the highlighted box while a drag hovers over the slot, and back to the
                // plain box on exit.
                DragEvent.ACTION_DRAG_ENTERED -> {
                    loadImageButton(
                        this@MatrixGameForm.applicationContext,
                        v as ImageButton,
                        R.drawable.questionboxentered, 100, 100
                    )
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    loadImageButton(
                        this@MatrixGameForm.applicationContext,
                        v as ImageButton,
                        R.drawable.questionbox, 100, 100
                    )
                }
                DragEvent.ACTION_DROP -> {
                    // The first clip item's text is the image name set by ImageTouchListener.
                    val item = event.clipData.getItemAt(0)
                    val droppedImageName = item.text.toString()

                    val dropButton = v as ImageButton
                    loadImage(dropButton, droppedImageName, 150, 150)

                    // Set before checkAnswer so no further drag can start or land while the result
                    // is shown.
                    answered = true
                    // Check result
                    checkAnswer(droppedImageName)

                    continueButton.visibility = View.VISIBLE
                    continueButton.isClickable = true
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    val btn = draggedButton
                    // result is true only when a view accepted the drop; a drop elsewhere puts the
                    // choice back into view.
                    if (event.result) {
                        btn?.visibility = View.INVISIBLE
                    } else {
                        btn?.visibility = View.VISIBLE
                    }
                    draggedButton = null
                }
            }
            return true
        }
    }

    /**
     * A correct answer adds 2 to the stored score and 2 to the point progress, then calls
     * awardPointsFromProgress and refreshes the score text; a wrong one changes neither. Either
     * way a new MediaPlayer is created for the sound and handed to preparePlayer.
     */
    private fun showResult(correct: Boolean) {
        try {
            if (correct) {
                infoPane.setBackgroundResource(R.drawable.success_pane)
                infoText.setText("CORRECT")
                rewardText.setText("+2")

                ScoreStore.addScore(this, 2)
                setPointProgress(pointProgress + 2)
                awardPointsFromProgress(this)

                updateScore()

                val player: MediaPlayer = MediaPlayer.create(applicationContext, R.raw.correct)
                mediaPlayer = player
            } else {
                infoPane.setBackgroundResource(R.drawable.wrong_pane)
                infoText.setText("WRONG")
                rewardText.setText("+0")

                val player: MediaPlayer = MediaPlayer.create(applicationContext, R.raw.wrong)
                mediaPlayer = player
            }

            preparePlayer(mediaPlayer)

            // The pane bounces in from the left over 800 ms. nextRound made it invisible, and it
            // is shown through a posted runnable once the animation starts, so it appears already
            // moving. Any exception in this method is swallowed, leaving the pane hidden.
            val animationComposer =
                YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)

            animationComposer.withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    Handler().post(object : Runnable {
                        override fun run() {
                            infoPane.visibility = View.VISIBLE
                        }
                    })
                }

                override fun onAnimationEnd(animator: Animator) {

                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            })
            animationComposer.playOn(infoPane)
        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> {
                finish()
            }
            R.id.btnContinue -> {
                // One tap per answer: a second tap during the exit animation would post a second
                // nextRound.
                continueButton.isClickable = false
                // The pane slides out over 300 ms, and nextRound is posted only after that ends,
                // so the board is rebuilt once the exit has played; the continue button becomes
                // clickable again on the next drop.
                val animationComposer =
                    YoYo.with(exitLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300)
                        .repeat(0)

                animationComposer.withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        Handler().post(object : Runnable {
                            override fun run() {
                                nextRound()
                            }
                        })
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }
                })
                animationComposer.playOn(infoPane)
            }
        }
    }

    /**
     * Reads the stored total, so the text includes points saved through ScoreStore, such as those
     * added in showResult.
     */
    private fun updateScore() {
        scoreText.text = ScoreStore.getScore(this).toString()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
