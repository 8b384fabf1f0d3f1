package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.awardPointsFromProgress
import app.vocab.getAdSize
import app.vocab.getCache
import app.vocab.enterLeft
import app.vocab.enterRight
import app.vocab.exitLeft
import app.vocab.exitRight
import app.vocab.pointProgress
import app.vocab.AssetData
import app.vocab.initCache
import app.vocab.loadImageView
import app.vocab.loadVocabCourse
import app.vocab.loadVocabImage
import app.vocab.moveMatchedToEnd
import app.vocab.playBounceAnimation
import app.vocab.playTadaOnce
import app.vocab.preparePlayer
import app.vocab.setPointProgress
import app.vocab.showMessageDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Quiz screen: shows a word image with four answer buttons, one of them correct. Topic mode times
 * each question and saves correct words. Course mode is untimed and ends on a result panel.
 */
class VocabQuizForm : AppCompatActivity(), View.OnClickListener {

  // property
  private var correctCount = 0  // Biến đếm số câu đúng. Có sử dụng nhưng chưa thể hiện rõ trên UI
  private var answered = false  // Đánh dấu người dùng đã trả lời hay chưa

  /**
   * With the 100 ms tick this gives about 100 progress updates per question, from 10000 down to 0.
   */
  private var timerDuration = 10000L  // Thời gian cho 1 câu hỏi (mặc định 10s)
  private val tickInterval = 100L  // Khoảng thời gian cập nhật ProgressBar

  private var timer: QuizTimer? = null // Bộ đếm thời gian cho mỗi câu hỏi

  private lateinit var progressBar: ProgressBar

  private lateinit var overlayLayout: RelativeLayout
  private lateinit var starImage: ImageView
  private var feedbackText: TextView? = null
  private var nextButton: Button? = null
  private var fromCourse = false
  private var courseId = 0
  private lateinit var courseResultLayout: RelativeLayout
  private lateinit var courseNextButton: Button

  private var adView: AdView? = null
  private var topic: String = ""  // Tên topic đang học
  private lateinit var mediaPlayer: MediaPlayer  // Dùng để phát âm thanh
  private lateinit var answerButton1: Button  // 4 nút trả lời
  private lateinit var answerButton2: Button
  private lateinit var answerButton3: Button
  private lateinit var answerButton4: Button

  private lateinit var scoreText: TextView  // Hiển thị điểm số
  private lateinit var questionImage: ImageButton  // Hình ảnh được hiển thị
  private lateinit var questions: ArrayList<VocabWord>  // Danh sách từ vựng
  /**
   * Starts at -1 so the pre-increment in loadNextQuestion lands on 0 for the first question. After
   * the last question it is at least questions.size, which answer_click checks before indexing.
   */
  private var questionIndex = -1

  // Method
  private fun disableAnswerButtons() {
    // Method làm mờ các nút đáp án
    answerButton1.isEnabled = false
    answerButton2.isEnabled = false
    answerButton3.isEnabled = false
    answerButton4.isEnabled = false
  }

  private fun enableAnswerButtons() {
    // Method mở các nút đáp án
    answerButton1.isEnabled = true
    answerButton2.isEnabled = true
    answerButton3.isEnabled = true
    answerButton4.isEnabled = true
  }

  private fun exitQuiz() { // Method thoát ra form trước
    finish()
  }

  // Method khởi tạo quáng cáo banner
  private fun initAds() {
    // Khởi tạo và cấu hình quáng cáo banner.
    // Nếu lỗi, tắt quáng cáo nhằm tránh crash.
    try {
      // The container must be a LinearLayout or the cast throws, and the catch below hides the ad.
      val layout = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
      adView = AdView(this)
      adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"

      adView!!.adListener = object : AdListener() {
        override fun onAdLoaded() {
          adView!!.visibility = View.VISIBLE // Quáng cáo hiện ra
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
          adView!!.visibility = View.GONE // Quáng cáo tắt đi, không hiện ra nữa
        }
      }
      // Visible on start. The listener hides it again if loading fails.
      adView!!.visibility = View.VISIBLE
      layout.addView(adView)

      val adRequest = AdRequest.Builder().build()

      // The ad size has to be set before loadAd.
      adView!!.adSize = getAdSize(this)
      adView!!.loadAd(adRequest)
    } catch (noEx: NoClassDefFoundError) {
      // Nếu lỗi, tắt quáng cáo
      if (adView == null) {
        return
      }
      adView!!.visibility = View.GONE
    } catch (ex: Exception) {
      // Nếu lỗi, tắt quáng cáo
      if (adView == null) {
        return
      }
      adView!!.visibility = View.GONE
    }
  }

  /**
   * progressBar must already be assigned when this is constructed, because init writes to it.
   */
  private inner class QuizTimer(millisInFuture: Long, countDownInterval: Long)
      : CountDownTimer(millisInFuture, countDownInterval) {
    init {
      // The bar is measured in milliseconds: max and starting progress are the full duration, so
      // it drains to 0 as time runs out.
      progressBar.max = millisInFuture.toInt()
      progressBar.progress = millisInFuture.toInt()
    }

    override fun onTick(millisUntilFinished: Long) {
      progressBar.progress = millisUntilFinished.toInt()
    }

    /**
     * Time ran out without an answer, so the quiz advances by itself. answer_click cancels the
     * timer, so this does not fire after a tap.
     */
    override fun onFinish() {
      progressBar.progress = 0
      if (!answered) {
        moveToNextQuestion()
      }
    }
  }

  // Method chuyển sang câu hỏi tiếp theo
  private fun moveToNextQuestion() {
    loadNextQuestion()
  }

  /**
   * Also called directly when the timer expires, so it must work whether or not the overlay is
   * showing.
   */
  private fun loadNextQuestion() {
    // Load lần lượt các câu hỏi về từ vựng
    var cardView = findViewById<View>(R.id.cardView)
    cardView.visibility = View.VISIBLE
    nextButton?.isClickable = true
    // Hides the result overlay that answer_click showed for the previous question.
    overlayLayout.visibility = View.INVISIBLE

    val answers = ArrayList<String>()
    try {
      // Pre-increment advances the index and tests the bound in one step. Past the end, the index
      // keeps growing on each further call.
      if (++questionIndex < questions.size) {
        enableAnswerButtons()
        // Resets colours, because answer_click replaced the tapped button's background with a
        // green or red drawable.
        colorAnswerButtons()

        val question = questions[questionIndex]

        // hình ảnh
        loadVocabImage(this, questionImage, question.imageName, 250, 250)

        // câu trả lời
        // Câu trả lời đúng
        answers.add(question.word)

        // ba đáp án sai
        val otherWrong = ArrayList(questions)
        otherWrong.shuffle()

        var wrongCount = 0
        for (other in otherWrong) {
          // Skips every word whose answer matches the correct one ignoring case, including the
          // question itself. The comparison in answer_click also ignores case, so only the correct
          // option can match.
          if (other.word.equals(question.word, ignoreCase = true)) continue
          answers.add(other.word)
          wrongCount++
          if (wrongCount >= 3) break
        }

        // show answers
        answers.shuffle()

        // Needs at least three other words with different answer text. With fewer, this indexing
        // throws, the empty catch swallows it, and the buttons keep their previous text.
        answerButton1.text = answers[0]
        answerButton2.text = answers[1]
        answerButton3.text = answers[2]
        answerButton4.text = answers[3]

        // The timer is started only in topic mode; course questions are untimed.
        if (!fromCourse) {
          timer!!.start()
        }
      } else if (!fromCourse) {
        showMessageDialog(this, "You've finished all quizzes.")
      } else {
        showCourseResult(correctCount >= questions.size) // pass only with every word right
      }
    } catch (ex: Exception) {

    } finally {
    }
  }

  // Method sử dụng khi người chơi trả lời câu hỏi đúng/sai
  private fun showFeedback(isCorrect: Boolean) {
    if (isCorrect) {
      // Khi trả lời đúng
      mediaPlayer = MediaPlayer.create(this, R.raw.worddone)
      preparePlayer(mediaPlayer)

      // Đặt màu cho text là xanh lá
      feedbackText!!.setTextColor(Color.rgb(53, 219, 68))
      feedbackText!!.text = "CORRECT"

      // Hiệu ứng xoay cho icon
      starImage.visibility = View.VISIBLE
      val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
      starImage.startAnimation(rotateAnimation)

      // Đảm bảo icon sai đã ẩn
      findViewById<ImageView>(R.id.wrongicon).visibility = View.GONE

      // Hiện bonus +2
      findViewById<TextView>(R.id.bonusText).text = "+2"
      findViewById<View>(R.id.scoreicon).visibility = View.VISIBLE // Hiện điểm
      findViewById<View>(R.id.coinbonusContainer).bringToFront()
    } else {
      // Khi trả lời sai
      mediaPlayer = MediaPlayer.create(this, R.raw.wrong)
      preparePlayer(mediaPlayer)

      // Đặt màu cho text là Đỏ
      feedbackText!!.setTextColor(Color.rgb(255, 99, 2))

      feedbackText!!.text = "TRY AGAIN"

      starImage.clearAnimation()
      starImage.visibility = View.INVISIBLE
      findViewById<ImageView>(R.id.wrongicon).visibility = View.VISIBLE

      // Ẩn bonus
      findViewById<TextView>(R.id.bonusText).text = ""
      findViewById<View>(R.id.scoreicon).visibility = View.GONE // Ẩn luôn điểm
    }
  }

  private fun colorAnswerButtons() {
    // Màu cho 4 lựa chọn
    answerButton1.setBackgroundColor(Color.rgb(158, 53, 19))
    answerButton2.setBackgroundColor(Color.rgb(187, 63, 23))
    answerButton3.setBackgroundColor(Color.rgb(217, 73, 26))
    answerButton4.setBackgroundColor(Color.rgb(255, 86, 31))
  }

  // Khi người dùng chạm vào thì làm gì?
  fun answer_click(v: View) {
    // Guards against a tap after the last question, when questionIndex is past the end of the
    // list.
    if (questionIndex < questions.size) {
      val button = v as Button
      val answer = button.text.toString()
      val correctAnswer = questions[questionIndex].word

      // hiện kết quả
      findViewById<View>(R.id.cardView).visibility = View.INVISIBLE
      overlayLayout.visibility = View.VISIBLE

      if (answer.equals(correctAnswer, ignoreCase = true)) {
        // Trả lời đúng
        showFeedback(true)
        button.setBackgroundResource(R.drawable.greenbutton)
        correctCount++
        // Cộng điểm qua ScoreStore và cập nhật UI
        ScoreStore.addScore(this, 2)
        // Adds 2 to the point progress, the same amount as the score just above.
        setPointProgress(pointProgress + 2)
        awardPointsFromProgress(this)
        if (!fromCourse) {
          // Saved under the lowercased topic and the key "10". onCreate reads with the same key
          // and lowercased topic to reorder the questions.
          getCache()?.saveDoneWord(questions[questionIndex], topic.lowercase(Locale.getDefault()), "10")
        }
        updateScore() // Cập nhật điểm số lên UI
      } else {
        // Trả lời sai
        showFeedback(false)
        button.setBackgroundResource(R.drawable.redbutton)
      }
      updateScore() // Cập nhật điểm số lần nữa
      disableAnswerButtons()
      // Stops the countdown so onFinish cannot advance the quiz while the feedback is on screen.
      timer!!.cancel()
      try {
        // The coin container stays hidden until its own entry animation starts 500 ms later, so it
        // does not appear early.
        findViewById<View>(R.id.coinbonusContainer).visibility = View.INVISIBLE
        YoYo.with(enterLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0).playOn(feedbackText)
        // Starts the coin entry 500 ms into the 700 ms feedback-text entry, so the two animations
        // overlap.
        Handler().postDelayed(object : Runnable {
          override fun run() {
            YoYo.with(enterRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0).withListener(object : Animator.AnimatorListener {

              override fun onAnimationRepeat(animation: Animator) {

              }

              override fun onAnimationEnd(animation: Animator) {

              }

              override fun onAnimationCancel(animation: Animator) {

              }

              override fun onAnimationStart(animation: Animator) {
                Handler().post(object : Runnable {
                  override fun run() {
                    findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
                  }
                })
              }
            }).playOn(findViewById<View>(R.id.coinbonusContainer))
          }
        }, 500)
      } catch (e: Exception) {
      }
    }
  }

  // Method hiệu ứng chuyển câu hỏi tiếp theo
  fun animateNextQuestion() {
    try {
      YoYo.with(exitLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300).repeat(0).playOn(feedbackText)
      Handler().postDelayed(object : Runnable {
        override fun run() {
          YoYo.with(exitRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300).repeat(0).withListener(object : Animator.AnimatorListener {

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
              // Posted rather than called directly, so loadNextQuestion runs after the animator
              // callback has returned.
              Handler().post(object : Runnable {
                override fun run() {
                  loadNextQuestion()
                }

              })
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
              Handler().post(object : Runnable {
                override fun run() {
                  findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
                }

              })
            }
          }).playOn(findViewById<View>(R.id.coinbonusContainer))
        }

      }, 300)
    } catch (e: Exception) {
    }
  }

  override fun onBackPressed() {
    exitQuiz()
  }

  // Xử lý sự kiện click
  override fun onClick(v: View) {
    when (v.id) {
      R.id.backbutton, R.id.relBack -> exitQuiz()
      // Both the next-word button and cmdNext go through the exit animation; the next question
      // loads when it ends. One tap per answer: a second tap meanwhile would skip a question.
      R.id.nextWord, R.id.cmdNext -> { v.isClickable = false; animateNextQuestion() }
      R.id.cmdVocab1, R.id.cmdVocab2, R.id.cmdVocab3, R.id.cmdVocab4 -> answer_click(v)
      R.id.btnCourseNext -> exitQuiz()
    }
  }

  // Method để load ảnh
  private fun loadImage(imageView: ImageView?, resourceID: Int, wWidth: Int, wHeight: Int) {
    try {
      var option: RequestOptions
      if (wWidth == 0 && wHeight == 0) {
        option = RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading)
        Glide.with(this).load(resourceID).apply(option).into(imageView!!)
      } else {
        option = RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(wWidth, wHeight)
        Glide.with(this).load(resourceID).apply(option).into(imageView!!)
      }
    } catch (ex: Exception) {
    }
  }

  private fun initCourseResultView() {
    courseResultLayout = findViewById(R.id.relCourseResult)
    courseResultLayout.visibility = View.INVISIBLE

    findViewById<TextView>(R.id.textLargeMsg).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
    findViewById<TextView>(R.id.textSmallMsg).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

    courseNextButton = findViewById(R.id.btnCourseNext)
    courseNextButton.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
    courseNextButton.setOnClickListener(this)
  }

  /**
   * Hides the answer overlay so only the result panel shows. CONTINUE with a cup for pass, "Try
   * again" with a sad face for fail.
   */
  private fun showCourseResult(pass: Boolean) {
    courseResultLayout.visibility = View.VISIBLE
    overlayLayout.visibility = View.INVISIBLE

    if (pass) {
      loadImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
      courseNextButton.setBackgroundResource(R.drawable.greenbutton)
      courseNextButton.text = "CONTINUE"
      findViewById<TextView>(R.id.textLargeMsg).text = "WELL-DONE"
      findViewById<TextView>(R.id.textSmallMsg).text = ""
      findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(46, 198, 70))
      mediaPlayer = MediaPlayer.create(this, R.raw.welldone)
    } else {
      loadImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)
      courseNextButton.setBackgroundResource(R.drawable.redbutton)
      courseNextButton.text = "Try again"
      findViewById<TextView>(R.id.textLargeMsg).text = "FAIL"
      findViewById<TextView>(R.id.textSmallMsg).text = "You have to pass all words"
      findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(215, 20, 27))
      mediaPlayer = MediaPlayer.create(this, R.raw.fail)
    }

    preparePlayer(mediaPlayer)

    YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0).playOn(findViewById<View>(R.id.imgCourseResult))
  }

  // Method cập nhật điểm số cho UI
  private fun updateScore() {
    scoreText.text = ScoreStore.getScore(this).toString()
  }

  // Event
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.form_vocab_quiz)

    // Bound before QuizTimer is created, whose init writes to it.
    progressBar = findViewById(R.id.progressBar)

    topic = ""

    // Requires intent extras; opening the screen without any throws here.
    if (getIntent().extras!!.containsKey("called_from_course")) {
      fromCourse = getIntent().extras!!.getBoolean("called_from_course")  // kiểm ta xem form này có phải từ bài học/explore
    }

    if (fromCourse) {
      courseId = getIntent().extras!!.getInt("course_id")  // id của khóa học
      // Course mode never starts the timer. The object still exists so the cancel calls in
      // answer_click and onDestroy have a target.
      timerDuration = 1000
      progressBar.visibility = View.INVISIBLE
    } else {
      // Topic mode requires a "Topic" string extra.
      topic = getIntent().extras!!.getString("Topic")!!
    }

    // khởi tạo các điểu khiển
    initCache(this)
    scoreText = findViewById<TextView>(R.id.score)
    (findViewById<TextView>(R.id.score)).setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

    answerButton1 = findViewById<Button>(R.id.cmdVocab1)
    answerButton1.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

    answerButton2 = findViewById<Button>(R.id.cmdVocab2)
    answerButton2.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

    answerButton3 = findViewById<Button>(R.id.cmdVocab3)
    answerButton3.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

    answerButton4 = findViewById<Button>(R.id.cmdVocab4)
    answerButton4.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

    questionImage = findViewById<View>(R.id.imgQuestion) as ImageButton

    loadImage(findViewById<ImageView>(R.id.scoreicon), R.drawable.favorite, 80, 80)
    loadImage(findViewById<ImageView>(R.id.wrongicon), R.drawable.wrongface2, 120, 120)

    overlayLayout = findViewById(R.id.relOverlay)
    overlayLayout.visibility = View.INVISIBLE

    starImage = findViewById(R.id.star1)
    Glide.with(this).load(Uri.parse("file:///android_asset/images/star1_1.png")).apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(150, 150)).into(starImage)

    feedbackText = findViewById(R.id.correctText)
    feedbackText?.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

    nextButton = findViewById(R.id.nextWord)
    nextButton?.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
    nextButton!!.setOnClickListener(this)

    (findViewById<View>(R.id.bonusText) as TextView).setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))

    playTadaOnce(findViewById<View>(R.id.coinbonusContainer))
    playBounceAnimation(findViewById<View>(R.id.nextWord))

    answerButton1.setOnClickListener(this)
    answerButton2.setOnClickListener(this)
    answerButton3.setOnClickListener(this)
    answerButton4.setOnClickListener(this)

    // sự kiện nút trở về
    findViewById<View>(R.id.backbutton).setOnClickListener(this)
    findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

    // tiêu đề
    val txtTitle = findViewById<TextView>(R.id.form_title)
    txtTitle.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this))
    var title: String?

    if (!fromCourse) {
      // "-" gets a generic title. Any other value must exactly match a Topic constant name, or
      // valueOf throws.
      title = if (topic.equals("-", ignoreCase = true)) {
        "Pick the right vocab"
      } else {
        Topic.valueOf(topic).getEnglishTitle()
      }
    } else {
      title = getIntent().extras!!.getString("course_title")
    }

    txtTitle.text = title

    initCourseResultView()

    questions = if (!fromCourse) {
      AssetData.getTopicWords(this, topic)
    } else {
      loadVocabCourse(this, courseId)
    }

    // Must be created before the first loadNextQuestion, which starts it with timer!!.
    timer = QuizTimer(timerDuration, tickInterval)

    updateScore()  // gọi hàm cập nhật điểm khi khởi động UI
    // Xáo trộn câu hỏi khi bắt đầu ứng dụng
    questions.shuffle()
    if (!fromCourse) {
      // sắp xếp dữ liệu
      try {
        val savedList = getCache()!!.getDoneWords(topic.trim().lowercase(Locale.getDefault()), "10")
        questions = moveMatchedToEnd(savedList, questions)
      } catch (e: Exception) {

      }
    }

    // Runs after questions and timer are ready, and before the ads, so an ad failure cannot delay
    // the first question.
    loadNextQuestion()
    initAds()
  }

  // Vòng đời app
  override fun onDestroy() {
    super.onDestroy()
    if (adView != null) {
      adView!!.destroy()
    }
    // Cancelling here stops onFinish from loading a question on a destroyed screen.
    if (timer != null) {
      timer!!.cancel()
    }
  }

  override fun onPause() {
    super.onPause()
    if (adView != null) {
      adView!!.pause()
    }
  }

  override fun onResume() {
    super.onResume()
    if (adView != null) {
      adView!!.resume()
    }
  }
}
