/*
 * Runs a drag-and-drop picture puzzle for vocabulary words. Each word's image is cut into pieces
 * and shuffled into a flow layout pool, and the player drags the pieces into four fixed slots.
 * onCreate wires the views, then loads and shuffles the word list, then advanceToNextItem picks
 * the next word. loadPuzzleParts and resetPuzzle rebuild the pool, and the touch and drag
 * listeners move pieces into slots until checkPuzzleComplete finds ids 0 to 3 in order. Slot tags
 * hold the placed piece id, or -1 when empty, and the placed flags in imageParts stop a piece from
 * being dragged twice. In course mode, Continue after a solved puzzle awards a bonus, records
 * course progress and shows a result panel; in topic mode the words loop.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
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
import android.widget.Toast
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import androidx.appcompat.app.AppCompatActivity
import nl.dionsegijn.konfetti.KonfettiView
import org.apmem.tools.layouts.FlowLayout
import app.vocab.FontLoader
import app.vocab.PuzzlePiece
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.dpToPx
import app.vocab.pointProgress
import app.vocab.AssetData.getTopicWords
import app.vocab.loadImageButton
import app.vocab.loadImageView
import app.vocab.loadVocabCourse
import app.vocab.loadVocabImage
import app.vocab.preparePlayer
import app.vocab.rainConfettiLong
import app.vocab.setPointProgress
import app.vocab.showLargeConfetti
import app.vocab.splitBitmap

class PuzzleGameForm : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_puzzle_game)
        // Extras are required: "level" always, plus "course_id" and "course_title" in course mode
        // or "Topic" otherwise. A missing one throws at its !! here.
        level = intent.extras!!.getInt("level")

        // The flag defaults to false, so without this extra the activity runs in topic mode.
        if (intent.extras!!.containsKey("called_from_course")) calledFromCourse =
            intent.extras!!.getBoolean("called_from_course")
        if (calledFromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else topicStr = intent.extras!!.getString("Topic")!!
        val backButton = findViewById<View>(R.id.backbutton)
        backButton.setOnClickListener(this)
        val relBack = findViewById<View>(R.id.relBack) as RelativeLayout
        relBack.setOnClickListener(this)
        rel4Pics = findViewById(R.id.rel4Pics)
        btnPic1 = findViewById(R.id.btnPic1)
        btnPic2 = findViewById(R.id.btnPic2)
        btnPic3 = findViewById(R.id.btnPic3)
        btnPic4 = findViewById(R.id.btnPic4)
        btnClear = findViewById(R.id.btnClear)
        btnClear.setOnClickListener(this)

        val formTitle = findViewById<TextView>(R.id.form_title)
        val dosisBold = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@PuzzleGameForm)
        formTitle.typeface = dosisBold

        formTitle.text = if (calledFromCourse) courseTitle else "Puzzle"

        // -1 marks an empty slot. resetPuzzle and checkPuzzleComplete parse and compare these
        // tags, so they must be set before the first advanceToNextItem.
        btnPic1.tag = -1
        btnPic2.tag = -1
        btnPic3.tag = -1
        btnPic4.tag = -1

        imagesContainer = findViewById(R.id.flowImages)

        findViewById<View>(R.id.btnContinue).setOnClickListener(this)
        btnContinue = findViewById(R.id.btnContinue)
        btnContinue.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@PuzzleGameForm)

        txtScore = findViewById<View>(R.id.score) as TextView
        txtScore.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@PuzzleGameForm)

        relInfo = findViewById(R.id.relInfo)

        txtInfo = findViewById(R.id.txtInfo)

        txtReward = findViewById(R.id.txtReward)
        txtReward.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@PuzzleGameForm)

        txtWord = findViewById(R.id.textWord)
        txtWord.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@PuzzleGameForm)

        // Order matters: result views must exist before advanceToNextItem, which may call
        // showResult, and loadItems must fill data before advanceToNextItem reads data!!.
        setupResultViews()
        updateScore()
        loadItems()

        advanceToNextItem()
    }

    /**
     * Topic mode reads the words for topicStr and course mode reads the course by id. The list is
     * shuffled only here, so looping in topic mode replays the same order.
     */
    private fun loadItems() {
        data = if (!calledFromCourse) getTopicWords(this, topicStr) else
            loadVocabCourse(this, courseId)
        data?.shuffle()
    }

    /**
     * Builds one pool button for a piece. Its tag is the piece id, which the touch listener puts
     * into the drag clip and the drop handler parses back.
     */
    private fun addPartView(
        picture: Bitmap,
        part: PuzzlePiece
    ) { // Создайте новый дочерний ImageButton
        val imageButton = ImageButton(this)
        // Присваиваем тег части
        imageButton.tag = part.id
        // Устанавливаем изображение
        setButtonBitmap(imageButton, picture)
        // Настраиваем параметры ImageButton (например, размеры)
        imageButton.scaleType = ImageView.ScaleType.FIT_XY
        imageButton.setBackgroundResource(R.drawable.imagebutton_border)
        imageButton.setPadding(0, 0, 0, 0)
        // Устанавливаем размеры для изображения
        val size = dpToPx(80f, this)
        // The button is a square of 80 dp, converted by dpToPx, with 10 px top and left margins.
        val layoutParams = FlowLayout.LayoutParams(size, size)
        layoutParams.setMargins(10, 10, 0, 0)
        imageButton.layoutParams = layoutParams
        // Устанавливаем обработчик касаний
        imageButton.setOnTouchListener(PartTouchListener())
        // Добавляем ImageButton в контейнер
        imagesContainer.addView(imageButton)
    }

    /**
     * Replaced by each sound effect in showResult and showAnswerFeedback and then handed to
     * preparePlayer.
     */
    private lateinit var player: MediaPlayer

    /**
     * Example in course mode: the first call raises currentIndex from -1 to 0 and shows the
     * puzzle. After it is solved, Continue raises the index to 1, which hits the currentIndex >= 1
     * branch, so a course runs one puzzle before the bonus and the result panel. With a one-word
     * list, the second call takes the first branch instead and shows the result without the bonus.
     */
    private fun advanceToNextItem() {
        // Topic mode with five words: at index 4 the check 4 >= 4 holds and the index wraps to 0.
        // An empty list gives -1 >= -1, so course mode shows the result at once, while topic mode
        // sets 0 and loadPuzzleParts falls into its catch.
        if (currentIndex >= data!!.size - 1) {
            if (calledFromCourse) {
                // Показываем игроку, что он молодец
                showResult(true)
                return
            } else currentIndex = 0
        } else {
            currentIndex++
            if (currentIndex >= 1 && calledFromCourse) {
                // Сначала получите игрока баллы
                var points = 100
                // Completion bonus is 100 points, or 180 on level 2. It is added to the score
                // store and to the point progress.
                if (level == 2) points = 180
                ScoreStore.addScore(this@PuzzleGameForm, points)
                setPointProgress(pointProgress + points)
                awardPointsFromProgress(this)
                showResult(true)
                return
            }
        }

        // Hides the feedback pane and Continue left from the previous word, and brings back Clear,
        // which showAnswerFeedback hid.
        relInfo.visibility = View.INVISIBLE
        btnContinue.visibility = View.INVISIBLE
        btnClear.visibility = View.VISIBLE
        resetPuzzle()
        // Fresh listeners go on all four slots because every drop removes the listener of the slot
        // it lands on.
        btnPic1.setOnDragListener(PartDragListener())
        btnPic2.setOnDragListener(PartDragListener())
        btnPic3.setOnDragListener(PartDragListener())
        btnPic4.setOnDragListener(PartDragListener())
        loadPuzzleParts()
    }

    /**
     * Rebuilds the pool with a new split and shuffle, puts question box images back into the slots
     * and empties them.
     */
    private fun resetPuzzle() {
        btnContinue.visibility = View.INVISIBLE
        loadPuzzleParts()
        loadImageButton(applicationContext, btnPic1, R.drawable.questionbox, 100, 100)
        loadImageButton(applicationContext, btnPic2, R.drawable.questionbox, 100, 100)
        loadImageButton(applicationContext, btnPic3, R.drawable.questionbox, 100, 100)
        loadImageButton(applicationContext, btnPic4, R.drawable.questionbox, 100, 100)
        // A tag of 0 or more means a piece was dropped there and its drag listener was removed, so
        // one is attached again; empty slots keep the listener they have.
        if (btnPic1!!.tag.toString().toInt() >= 0) btnPic1!!.setOnDragListener(PartDragListener())
        if (btnPic2!!.tag.toString().toInt() >= 0) btnPic2!!.setOnDragListener(PartDragListener())
        if (btnPic3!!.tag.toString().toInt() >= 0) btnPic3!!.setOnDragListener(PartDragListener())
        if (btnPic4!!.tag.toString().toInt() >= 0) btnPic4!!.setOnDragListener(PartDragListener())
        btnPic1!!.tag = -1
        btnPic2!!.tag = -1
        btnPic3!!.tag = -1
        btnPic4!!.tag = -1
        txtWord.text = ""
        var i = 0
        // Each pool child's tag is used as an index into imageParts to clear a placed flag, so the
        // pieces can be dragged again.
        val childCount = imagesContainer!!.childCount
        while (i < childCount) {
            val child = imagesContainer.getChildAt(i)
            child.visibility = View.VISIBLE
            imageParts[child.tag.toString().toInt()].placed = false
            i++
        }
    }

    private var topicStr : String = ""
    private var calledFromCourse = false

    private var courseId : Int = 0
    private var level = 0
    /**
     * Starts at -1 so that the first advanceToNextItem lands on index 0.
     */
    private var currentIndex: Int = -1

    private lateinit var rel4Pics : RelativeLayout
    private  lateinit var btnPic1 : ImageButton
    private  lateinit var btnPic2 :ImageButton
    private  lateinit var btnPic3 : ImageButton
    private  lateinit var btnPic4 : ImageButton
    private  lateinit var btnClear : Button
    private  lateinit var btnContinue : Button
    private  lateinit var txtReward : TextView
    private  lateinit var txtInfo : TextView
    private lateinit var relInfo : RelativeLayout
    private lateinit var txtWord : TextView
    private lateinit var txtScore : TextView

    /**
     * Null until loadItems runs; every read goes through !!.
     */
    private var data : ArrayList<VocabWord>? = null

    /**
     * A null button is ignored and any exception from setImageBitmap is swallowed.
     */
    private fun setButtonBitmap(button: ImageButton?, bitmap: Bitmap?) {
        if (button != null) {
            try {
                button.setImageBitmap(bitmap)
            }
            catch (e: Exception) {

            }

        }
    }

    /**
     * Assigned by loadPuzzleParts. Its placed flags are read by the touch listener and written by
     * the drop handler and resetPuzzle.
     */
    private lateinit var imageParts: ArrayList<PuzzlePiece>

    /**
     * The pool button being dragged, set when a drag starts and cleared in ACTION_DRAG_ENDED,
     * which hides it after a successful drop.
     */
    private var draggedButton: ImageButton? = null

    /**
     * Linear search that returns null when no piece has the id; the drop handler meets that with
     * !!.
     */
    private fun findPartById(id: Int): PuzzlePiece? { // Найдите часть изображения с указанным ID в массиве.
        for (i in imageParts.indices) if (imageParts[i].id == id) return imageParts[i]
        return null
    }

    private lateinit var imagesContainer : FlowLayout

    /**
     * Splits the current word's image with splitBitmap(picture, 2) and shuffles the pieces, so the
     * pool order differs from the solution order 0 to 3.
     */
    private fun loadPuzzleParts() {
        try {
        val item = data!![currentIndex]
        val picture: Bitmap = loadVocabImage(this, item.imageName)
        imageParts = splitBitmap(picture, 2)
        imageParts.shuffle()
        // Удаляем всех детей flowlayout
        imagesContainer.removeAllViews()
        for (part in imageParts) {
            // Загрузите выбранное изображение
            addPartView(part.bitmap, part)
        } }
        catch (ex : Exception) {
            // On any failure the Continue button is shown, so the player can move on to the next
            // word.
            Toast.makeText(this, "Error. Tap RESET to fix it.", Toast.LENGTH_LONG).show()
            btnContinue.visibility = View.VISIBLE
        }
    }

    private lateinit var relCourseResult : RelativeLayout
    private lateinit var btnCourseNext : Button
    private lateinit var courseTitle : String

    /**
     * Binds the course result panel, which stays hidden until showResult, and sets its fonts.
     * btnCourseNext and btnGifts both route to onClick.
     */
    private fun setupResultViews() {
        relCourseResult = findViewById(R.id.relCourseResult)
        relCourseResult.visibility = View.INVISIBLE
        val textLargeMsg = findViewById<TextView>(R.id.textLargeMsg)
        var typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        textLargeMsg.typeface = typeface

        val textSmallMsg = findViewById<TextView>(R.id.textSmallMsg)
        typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        textSmallMsg.typeface = typeface

        val textGifts = findViewById<TextView>(R.id.textGifts)
        val dosisBold = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        textGifts.typeface = dosisBold

        btnCourseNext = findViewById(R.id.btnCourseNext)
        btnCourseNext.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        btnCourseNext.setOnClickListener(this)

        loadImageButton(this, findViewById<ImageButton>(R.id.btnGifts), R.drawable.giftbox, 100, 100)
        findViewById<ImageButton>(R.id.btnGifts).setOnClickListener(this)
    }

    private fun showResult(pass : Boolean) {
        relCourseResult.visibility = View.VISIBLE
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        if (pass) {
            loadImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wincup, 200, 200)

            // The next button stays hidden, and after a 3000 ms delay it bounces in, becoming
            // visible as the animation starts.
            btnCourseNext.visibility = View.INVISIBLE
            btnCourseNext.setBackgroundResource(R.drawable.button_bgr_green)
            btnCourseNext.text = "CONTINUE"
            val handler = Handler()
            handler.postDelayed(object : Runnable { override fun run() {
                YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0.toLong())
                    .duration(1000)
                    .repeat(0)
                    .onStart {
                        btnCourseNext.visibility = View.VISIBLE
                    }.playOn(btnCourseNext)
            } }, 3000)

            findViewById<TextView>(R.id.textLargeMsg).text = "AWESOME"
            findViewById<TextView>(R.id.textSmallMsg).text =
                "You've completed the lesson \'" + intent.extras!!
                    .getString("course_title")!! + "\'"

            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(46, 198, 70))
            findViewById<TextView>(R.id.textGifts).text = "+1"

            // Запишите статистику
            ScoreStore.addGifts(this@PuzzleGameForm, 1)
            // Stored course progress only moves forward. With level 1 course 3 stored, finishing
            // course 5 stores 5 and resets the step to 0, while replaying course 2 changes
            // nothing. Levels other than 1 and 2 record only the gift.
            if (level == 1) {
                if (courseId > ScoreStore.getLevel1Course(this@PuzzleGameForm)) {
                    ScoreStore.setLevel1Course(this@PuzzleGameForm, courseId)
                    ScoreStore.setLevel1Step(this@PuzzleGameForm, 0)
                }
            } else if (level == 2) {
                if (courseId > ScoreStore.getLevel2Course(this@PuzzleGameForm)) {
                    ScoreStore.setLevel2Course(this@PuzzleGameForm, courseId)
                    ScoreStore.setLevel2Step(this@PuzzleGameForm, 0)
                }
            }
            player = MediaPlayer.create(this@PuzzleGameForm, R.raw.clapping)
            preparePlayer(player)
            btnContinue.visibility = View.INVISIBLE

            rainConfettiLong(findViewById<KonfettiView>(R.id.viewKonfetti))
        } else {
            loadImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)

            btnCourseNext.setBackgroundResource(R.drawable.button_bgr_red)
            btnCourseNext.text = "Try again"

            findViewById<TextView>(R.id.textLargeMsg).text = "FAIL"
            findViewById<TextView>(R.id.textSmallMsg).text = "You must complete at least 3 words. Come on!"
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(215, 20, 27))

            player = MediaPlayer.create(this@PuzzleGameForm, R.raw.fail)
            preparePlayer(player)
        }
        // Both outcomes end with the result image bouncing in over 700 ms.
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0.toLong())
            .duration(700)
            .repeat(0)
            .playOn(findViewById(R.id.imgCourseResult))
    }

    /**
     * Shows the CORRECT or WRONG pane and plays a sound, swallowing any exception. Clear stays
     * hidden for the rest of this word, until advanceToNextItem shows it again.
     */
    private fun showAnswerFeedback(correct: Boolean) {
        try {
            btnClear.visibility = View.INVISIBLE
            if (correct) {
                // The word is revealed only on a correct answer. Each correct puzzle adds 3 to the
                // score and the point progress.
                txtWord.text = data!![currentIndex].word
                relInfo.setBackgroundResource(R.drawable.success_pane)
                txtInfo.text = "CORRECT"
                txtReward.text = "+3"
                // Добавьте игроку очки
                ScoreStore.addScore(this@PuzzleGameForm, 3)
                setPointProgress(pointProgress + 3)
                awardPointsFromProgress(this)
                updateScore()
                player = MediaPlayer.create(applicationContext,
                                                    R.raw.correct)
            } else {
                relInfo.setBackgroundResource(R.drawable.wrong_pane)
                txtInfo.text = "WRONG"
                txtReward.text = "+0"
                player = MediaPlayer.create(applicationContext,
                                                    R.raw.wrong)

            }
            preparePlayer(player)
            YoYo.with(Techniques.BounceInLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0.toLong())
                .duration(800)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    // relInfo was left INVISIBLE by advanceToNextItem. Posting the change at
                    // animation start makes the pane appear with the slide-in rather than before
                    // it.
                    override fun onAnimationStart(animation: Animator) {
                        val handler = Handler()
                        handler.post {
                            relInfo.visibility = View.VISIBLE
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {}

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                }).playOn(relInfo)
        } catch (es: Exception) {
        }
    }

    /**
     * Shows the total score stored in ScoreStore, not a count for this session.
     */
    private fun updateScore() {
        txtScore.text = ScoreStore.getScore(this@PuzzleGameForm).toString()
    }

    /**
     * Runs after each drop and compares the tags as boxed Ints by value. If all four slots are
     * filled but any piece is out of order, nothing happens and the filled slots stay without
     * listeners, so only Clear frees them. In order, the pool is emptied, the slots shake,
     * confetti plays and the correct feedback follows.
     */
    private fun checkPuzzleComplete() {
        try {
        // Все четыре ячейки должны быть заполнены
        if (btnPic1.tag == -1 || btnPic2.tag == -1 || btnPic3.tag == -1 || btnPic4.tag == -1) return
            // Части должны стоять в порядке 0, 1, 2, 3
            if (btnPic1.tag != 0 ||
                                 btnPic2.tag != 1 ||
                    btnPic3.tag != 2 ||
                    btnPic4.tag != 3) {
            } else {
                btnContinue.visibility = View.VISIBLE
                imagesContainer!!.removeAllViews()
                YoYo.with(Techniques.Shake)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0.toLong())
                    .duration(2000)
                    .repeat(1)
                    .playOn(rel4Pics)
                showLargeConfetti(this, findViewById(R.id.viewKonfetti), findViewById(R.id.rel4Pics))
                showAnswerFeedback(true)
            }
        }
        catch (e: Exception) {}

    }

    /**
     * Starts a drag when a pool piece moves and is not yet placed. The clip carries the piece id
     * as text and the view goes as local state; the listener returns true only when a drag starts.
     */
    private inner class PartTouchListener : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // Проверяем, добавлена ли кнопка с изображением
            if (motionEvent.action == MotionEvent.ACTION_MOVE &&
                !imageParts[view.tag.toString().toInt()].placed) {
                draggedButton = view as? ImageButton
                val clipData = ClipData.newPlainText("index", view.tag.toString())
                val shadowBuilder = View.DragShadowBuilder(view)
                // startDragAndDrop is used on API 24 (N) and up; older versions use startDrag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) view.startDragAndDrop(
                    clipData,
                    shadowBuilder,
                    view,
                    0
                ) else view.startDrag(clipData, shadowBuilder, view, 0)
                return true
            }
            return false
        }
    }

    /**
     * Returns true for every event, ACTION_DRAG_STARTED included, which keeps the slot receiving
     * the later drop, enter, exit and end events.
     */
    inner class PartDragListener : View.OnDragListener {
        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                DragEvent.ACTION_DROP -> {
                    val clipData = event.clipData
                    val item = clipData.getItemAt(0)
                    // The id is parsed from the clip text that the touch listener wrote.
                    val partId = item.text.toString().toInt()
                    val puzzlePart = findPartById(partId)
                    val button = v as ImageButton
                    setButtonBitmap(button, puzzlePart!!.bitmap)

                    // Отметьте пазл как установленный в массиве.
                    imageParts[partId].placed = true

                    // убираем ограничения на попадания
                    v.setOnDragListener(null)

                    // Установите идентификатор перетаскиваемой части в Tag
                    button.tag = partId

                    // проверяем, завершен ли пазл
                    checkPuzzleComplete()
                }

                // Enter and exit swap the slot between the highlighted and the plain question box
                // image.
                DragEvent.ACTION_DRAG_ENTERED -> loadImageButton(
                    applicationContext,
                    v as ImageButton,
                    R.drawable.questionboxentered,
                    100,
                    100
                )

                DragEvent.ACTION_DRAG_EXITED -> loadImageButton(applicationContext, v as ImageButton, R.drawable.questionbox, 100, 100)

                // ACTION_DRAG_ENDED reaches every slot that still has a listener, so several may
                // run this branch. The first hides or restores the pool button and clears
                // draggedButton; later ones do nothing through the safe call.
                DragEvent.ACTION_DRAG_ENDED -> {
                    // Убираем изображение с контейнера
                    if (event.result) {
                        draggedButton?.visibility = View.INVISIBLE
                    } else {
                        // Отображаем изображение в контейнер
                        draggedButton?.visibility = View.VISIBLE
                    }

                    // Сбросьте ссылку на кнопку с изображением
                    draggedButton = null
                }

                else -> {}
            }
            return true
        }
    }

    /**
     * Back closes the activity and Continue and Clear stay in this screen. The course next and
     * gifts buttons assign intent and fall through to startActivity.
     */
    override fun onClick(v: View) {
        // The local intent is assigned only in the branches that reach startActivity; every other
        // branch returns first.
        lateinit var intent : Intent
        when (v.id) {
            R.id.backbutton, R.id.relBack -> {
                finish()
                return
            }

            R.id.btnCourseNext -> {
                intent = Intent(this, CongratCompletionForm::class.java)
                // With NO_HISTORY, the completion screen is not kept in the back stack once the
                // user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.putExtra("course_type", 1)
                intent.putExtra("course_title", courseTitle)
                intent.putExtra("level", level)
            }

            R.id.btnGifts -> intent = Intent(this, GetStickersForm::class.java)
            R.id.btnContinue -> {
                advanceToNextItem()
                return
            }
            R.id.btnClear -> {
                resetPuzzle()
                return
            }
            else -> return
        }
        startActivity(intent)
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    public override fun onDestroy() {
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()

    }
}
