/*
 * Runs a four-option quiz screen whose questions come from loadCountryQuizzes, resuming at a
 * position saved in ScoreStore. onCreate binds the views and click listeners, then calls
 * loadQuestions, showQuestion and setupAd in that order. Every tap goes through onClick: an answer
 * button goes to checkAnswer, which scores a correct pick once, fills the blank and shows Next
 * after a delay; Next goes to nextQuestion, which saves the new index, until showCompletion turns
 * Next into an exit. The answered and finished flags are shared by these steps, and a reset dialog
 * rewinds the saved index to zero.
 */
package com.ixtebex.spanishforkid.funnyui

import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.loadCountryQuizzes
import app.vocab.rainConfettiShort
import app.vocab.CountryQuiz
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import app.vocab.BaseActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import nl.dionsegijn.konfetti.KonfettiView

class FillBlankQuizForm : BaseActivity(), View.OnClickListener {
    /**
     * Stays null unless loadQuestions finds the matching library id; later reads use !!, so it
     * must be loaded before showQuestion runs.
     */
    private var questions: ArrayList<CountryQuiz>? = null
    /**
     * Zero-based position in questions, saved through ScoreStore on each advance and on reset so
     * the quiz resumes where it stopped.
     */
    private var questionIndex = 0
    /**
     * Set by showCompletion; when true, Next closes the screen instead of advancing.
     */
    private var finished = false
    /**
     * True once the current question has a correct answer; it blocks further scoring and lets the
     * delayed Next reveal go ahead.
     */
    private var answered = false

    private lateinit var txtQuestion: TextView
    private lateinit var btnAnswer1: Button
    private lateinit var btnAnswer2: Button
    private lateinit var btnAnswer3: Button
    private lateinit var btnAnswer4: Button
    private lateinit var btnNext: Button

    private var adView: AdView? = null

    private fun exitQuiz() {
        finish()
    }

    private fun loadQuestions() {
        val bundle = intent.extras
        // getInt gives 0 when the key is absent, so questions load only when the caller passed 4
        // explicitly.
        val libraryId = bundle!!.getInt("library_id")
        if (libraryId == 4) {
            questions = loadCountryQuizzes(this)
            // The saved index may already sit past the end, for example 10 in a 10-item list;
            // showQuestion then goes straight to completion.
            questionIndex = ScoreStore.getQuizIndex(this)
        }
    }

    private fun setupAd() {
        try {
            // If the lookup or cast fails, the catch blocks below leave the screen without a
            // banner.
            val adViewContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

            // Failed loads collapse the banner so it takes no space, and a later successful load
            // shows it again.
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }

            adView!!.visibility = View.VISIBLE
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.adSize = getAdSize(this)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun nextQuestion() {
        // Advances only while a later question exists: with 5 questions, index 3 moves to 4, while
        // index 4 leads to completion instead of going out of range.
        if (questionIndex < questions!!.size - 1) {
            questionIndex++
            ScoreStore.saveQuizIndex(this, questionIndex)
            showQuestion()
        } else {
            showCompletion()
        }

    }

    private fun showCompletion() {
        // Answer buttons become INVISIBLE, which keeps their layout space. Next's visibility is
        // not changed here, so it is on screen only if it was revealed after the last correct
        // answer.
        finished = true
        txtQuestion.text = "GOOD JOB!\nYou've completed all quizzes."
        btnNext.text = "BACK"
        btnAnswer1.visibility = View.INVISIBLE
        btnAnswer2.visibility = View.INVISIBLE
        btnAnswer3.visibility = View.INVISIBLE
        btnAnswer4.visibility = View.INVISIBLE
    }

    private fun showQuestion() {
        // Catches a saved index equal to or above the list size.
        if (questionIndex >= questions!!.size) {
            showCompletion()
        } else {
            // This reopens the new question to taps and undoes showCompletion after a reset. Next
            // stays hidden until a correct answer.
            answered = false
            finished = false
            btnNext.setText(R.string.fillblank_next)
            btnNext.visibility = View.INVISIBLE
            btnAnswer1.visibility = View.VISIBLE
            btnAnswer2.visibility = View.VISIBLE
            btnAnswer3.visibility = View.VISIBLE
            btnAnswer4.visibility = View.VISIBLE
            txtQuestion.text = questions!![questionIndex].question
            // Each question starts with all four buttons in the neutral colors, clearing the
            // correct and wrong highlights left from the previous question.
            btnAnswer1.setBackgroundColor(Color.parseColor("#076C7A"))
            btnAnswer2.setBackgroundColor(Color.parseColor("#076C7A"))
            btnAnswer3.setBackgroundColor(Color.parseColor("#076C7A"))
            btnAnswer4.setBackgroundColor(Color.parseColor("#076C7A"))
            btnAnswer1.setTextColor(Color.parseColor("#5BF1ED"))
            btnAnswer2.setTextColor(Color.parseColor("#5BF1ED"))
            btnAnswer3.setTextColor(Color.parseColor("#5BF1ED"))
            btnAnswer4.setTextColor(Color.parseColor("#5BF1ED"))

            // Each CountryQuiz must supply at least four options.
            btnAnswer1.text = questions!![questionIndex].options[0]
            btnAnswer2.text = questions!![questionIndex].options[1]
            btnAnswer3.text = questions!![questionIndex].options[2]
            btnAnswer4.text = questions!![questionIndex].options[3]
        }
    }

    private fun checkAnswer(ansButton: Button) {
        // After a correct answer, further taps on this question are ignored. Wrong answers leave
        // answered false, so the player can keep trying and several buttons can end up marked
        // wrong.
        if (answered) return
        val answerText = ansButton.text.toString()
        // Compares the button text and ignores case, so an option "spain" matches a correctAnswer
        // of "Spain".
        if (answerText.equals(questions!![questionIndex].correctAnswer, true)) {
            answered = true
            // Runs at most once per shown question, because answered is set just above.
            ScoreStore.addScore(this, 1)
            ansButton.setBackgroundColor(Color.parseColor("#25A72E"))
            ansButton.setTextColor(Color.WHITE)
            // Fill the blank in the question with the chosen answer
            txtQuestion.text = txtQuestion.text.toString().replace("...", answerText, false)
            val konfettiView = findViewById<KonfettiView>(R.id.viewKonfetti1)
            rainConfettiShort(konfettiView)

            // Next appears two seconds after a correct answer, which leaves the confetti time to
            // play, unless a reset has shown an unanswered question meanwhile.
            Handler().postDelayed({
                if (!answered) return@postDelayed
                btnNext.visibility = View.VISIBLE
                YoYo.with(Techniques.BounceInUp)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .duration(1000)
                    .playOn(findViewById<View>(R.id.btnNext))
            }, 2000)
        } else {
            // A wrong pick only recolors the tapped button; the score and the answered flag stay
            // unchanged.
            ansButton.setBackgroundColor(Color.parseColor("#E0433D"))
            ansButton.setTextColor(Color.WHITE)
        }
    }

    override fun onBackPressed() {
        // System back closes the screen directly, the same as the on-screen back controls.
        exitQuiz()
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.backbutton, R.id.relBack -> exitQuiz()
            R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4 -> {
                checkAnswer(v as Button)
            }

            R.id.btnNext -> {
                // Before completion Next advances; after showCompletion it reads BACK and closes
                // the activity.
                if (!finished) {
                    nextQuestion()
                } else {
                    finish()
                }
            }

            R.id.btnReset -> {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle("Quiz")
                dialogBuilder.setMessage("Do you want to reset the game?")
                dialogBuilder.setPositiveButton("YES") { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Only the saved index is rewound; the score kept in ScoreStore is left as
                        // it is.
                        questionIndex = 0
                        ScoreStore.saveQuizIndex(this, 0)
                        // showQuestion clears answered and finished, so the answer buttons
                        // reappear and Next hides even when the reset happens on the completion
                        // screen.
                        showQuestion()
                    }
                }
                // NO only dismisses the dialog.
                dialogBuilder.setNegativeButton("NO") { _, _ ->
                }
                val alertDialog: Dialog = dialogBuilder.create()
                alertDialog.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_fillblank_quiz)

        (findViewById<View>(R.id.form_title) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

        (findViewById<View>(R.id.form_title) as TextView).text = intent.extras!!.getString("title")

        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        txtQuestion = findViewById(R.id.txtQuestion)
        btnAnswer1 = findViewById(R.id.btnAnswer1)
        btnAnswer2 = findViewById(R.id.btnAnswer2)
        btnAnswer3 = findViewById(R.id.btnAnswer3)
        btnAnswer4 = findViewById(R.id.btnAnswer4)
        btnNext = findViewById(R.id.btnNext)

        txtQuestion.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this)
        btnAnswer1.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this)
        btnAnswer2.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this)
        btnAnswer3.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this)
        btnAnswer4.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this)
        btnNext.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<Button>(R.id.btnReset).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this)


        btnAnswer1.setOnClickListener(this)
        btnAnswer2.setOnClickListener(this)
        btnAnswer3.setOnClickListener(this)
        btnAnswer4.setOnClickListener(this)
        btnNext.setOnClickListener(this)
        findViewById<Button>(R.id.btnReset).setOnClickListener(this)

        // Questions and the saved index must be loaded before showQuestion reads them. The ad
        // comes last, so a failure there cannot keep the quiz from appearing.
        loadQuestions()
        showQuestion()
        setupAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // adView stays null if setup failed before it was assigned, hence the safe call.
        adView?.destroy()

    }

    override fun onPause() {
        super.onPause()
        // Pause and resume are passed on to the banner so it follows the activity's lifecycle.
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Any exception from resuming the banner is swallowed, so the quiz keeps running
            // without the ad.
            adView?.resume()
        } catch (e: Exception) {
        }
    }
}
