/*
 * Shows a course's vocabulary words one at a time, each with its picture, phonetic text, letter
 * tiles and sound, and links to a row of numbered game steps. onCreate reads the course, title and
 * level from the intent, loads the words and shows the first one by calling nextWord with
 * currentIndex at -1. The previous/next controls and swipes move currentIndex around the list in a
 * circle, and showCurrentWord animates the image out, swaps in the new word and plays its sound.
 * The Spell button starts a chain of playNextLetter calls that plays and highlights one letter at
 * a time. The step buttons and Ready/Skip open game activities, gated by the course and step
 * stored in ScoreStore, and onResume repaints the step buttons from that stored progress.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.SwipeListener
import app.vocab.VocabWord
import app.vocab.getAdSize
import app.vocab.initCache
import app.vocab.loadVocabCourse
import app.vocab.loadVocabImage
import app.vocab.playAudioFromAssets
import app.vocab.playWordSound
import java.util.ArrayList
import java.util.Locale

class ReviewWordsForm : AppCompatActivity(), View.OnClickListener {
	private var adView: AdView? = null

	/**
	 * Replaced by a new MediaPlayer for every word, letter or tile sound; only the latest one is
	 * held here, and it is released before a new word is shown and in onDestroy.
	 */
	private lateinit var player: MediaPlayer

	/**
	 * The course's words, indexed by currentIndex; filled once by loadWords.
	 */
	private lateinit var data: ArrayList<VocabWord>

	private lateinit var btnReady: Button

	private lateinit var textWord: TextView

	private var layoutWord1: LinearLayout? = null

	private var layoutWord2: LinearLayout? = null

	private var layoutWord3: LinearLayout? = null

	private var aspectRatio: Double = 0.0

	private lateinit var textSubWord: TextView

	private lateinit var btnImage: ImageButton

	private lateinit var btnSpell: Button

	/**
	 * Step buttons in on-screen order; for level 1 it is cut down to four buttons in onCreate, so
	 * index i always means stored step i for the current level.
	 */
	private lateinit var btnSteps: ArrayList<Button>

	private var courseId = 0

	/**
	 * Index into data of the word on screen; navigation wraps it at both ends.
	 */
	private var currentIndex = 0

	/**
	 * Direction of the last navigation; showCurrentWord uses it to pick the slide-out and entrance
	 * animations.
	 */
	private var forward = false

	/**
	 * Position of the spelling sequence: wordIndex picks a space-separated word (and its tile
	 * row), letterIndex a letter in that word.
	 */
	private var wordIndex = 0

	private var letterIndex = 0

	/**
	 * 1 or 2 from the intent; selects which ScoreStore progress pair and which game list apply.
	 */
	private var level = 1

	private lateinit var courseTitle: String

	private var handler: Handler? = null

	/**
	 * One green shade per step index; a step below the stored step gets its own shade, and later
	 * steps are painted gray.
	 */
	private val stepColors =	intArrayOf(
				0xFF63FF7E.toInt(), 0xFF47EC52.toInt(), 0xFF3FD547.toInt(), 0xFF36B93E.toInt(),
				0xFF169924.toInt(), 0xFF12801E.toInt(), 0xFF106E1A.toInt(), 0xFF285B20.toInt()
			)

	/**
	 * Built on first use and then shared by every label this activity styles.
	 */
	private val typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.form_review_vocab)
		// The caller must supply course_id, course_title and level; a missing extras bundle or
		// title throws here.
		courseId = getIntent().extras!!.getInt("course_id")
		courseTitle = getIntent().extras!!.getString("course_title")!!
		level = getIntent().extras!!.getInt("level")

		layoutWord1 = findViewById(R.id.relWord1) as? LinearLayout
		layoutWord2 = findViewById(R.id.relWord2) as? LinearLayout
		layoutWord3 = findViewById(R.id.relWord3) as? LinearLayout
		btnSpell = findViewById(R.id.btnSpell)  as Button

		initCache(this)
		val formTitle = findViewById<TextView>(R.id.form_title)
		formTitle.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)

		val score = findViewById(R.id.score) as? TextView
		score?.typeface = typeface

		val btnPronounce = findViewById(R.id.btnPronounce) as? Button
		btnPronounce?.typeface = typeface

		val btnSpell = findViewById(R.id.btnSpell) as? Button
		btnSpell?.typeface = typeface

		findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
		findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

		val btnSkip = findViewById<TextView>(R.id.btnSkip)
		btnSkip.typeface = typeface

		textWord = findViewById(R.id.textWord)
		textWord.typeface = typeface
		textSubWord = findViewById<TextView>(R.id.textSubWord)
		textSubWord.typeface = typeface

		findViewById<ImageButton>(R.id.btnPrev).setOnClickListener(this)
		findViewById<ImageButton>(R.id.btnNext).setOnClickListener(this)

		findViewById<Button>(R.id.btnSkip).setOnClickListener(this)
		findViewById<RelativeLayout>(R.id.relPrev).setOnClickListener(this)
		findViewById<RelativeLayout>(R.id.relNext).setOnClickListener(this)

		findViewById<RelativeLayout>(R.id.relSkip).setOnClickListener(this)
		findViewById<Button>(R.id.btnPronounce).setOnClickListener(this)
		findViewById<Button>(R.id.btnSpell).setOnClickListener(this)

		// Order matters: the index of a button in this list is the step number used by the
		// painting and level-1 trimming code.
		btnSteps = arrayListOf<Button>(findViewById(R.id.btnStep1), findViewById(R.id.btnStep2),
			findViewById(R.id.btnStep3), findViewById(R.id.btnStep4), findViewById(R.id.btnStep5),
			findViewById(R.id.btnStep6), findViewById(R.id.btnStep7), findViewById(R.id.btnStep8))
		for (b in btnSteps) {
			b.setOnClickListener(this)
		}

		// Level 2 paints the full eight steps now; level 1 is painted in onResume, after the list
		// has been trimmed below.
		if (level == 2) updateStepsForCourse()

		btnImage = findViewById(R.id.btnImage)
		// Swiping right on the picture goes back and swiping left goes forward, matching the
		// Prev/Next buttons.
		btnImage.setOnTouchListener(
			object : SwipeListener(this@ReviewWordsForm) {
				override fun onSwipeRight() {
					showPrevious()
				}

				override fun onSwipeLeft() {
					nextWord()
				}
			}
		)

		btnReady = findViewById(R.id.btnReady)
		btnReady.typeface = typeface
		btnReady.setOnClickListener(this)

		loadWords()

		updateScore()

		// Starting one before the first word lets nextWord advance to index 0 and run the normal
		// show path.
		currentIndex = -1
		nextWord()

		if (level == 1) {
			// Level 1 only uses four of the eight steps: hide the others and renumber the rest
			hideStep(0)
			hideStep(2)
			hideStep(3)
			hideStep(6)
			// Removing by label leaves btnStep2, 5, 6 and 8, which openStep treats as level-1
			// steps 0 to 3; relabelling then shows them as 1 to 4.
			btnSteps.removeAll {
				it.getText() == "1" || it.getText() == "3" || it.getText() == "4" || it.getText() == "7"
			}
			btnSteps[0].setText("1")
			btnSteps[1].setText("2")
			btnSteps[2].setText("3")
			btnSteps[3].setText("4")
		}

		loadAd()
	}

	override fun onDestroy() {
		super.onDestroy()
		try {
			// The player may never have been created if no sound was played.
			if (::player.isInitialized)
				player.release()

			adView?.destroy()
		} catch (e: Exception) {
		}
	}

	override fun onPause() {
		super.onPause()
		adView?.pause()
	}

	override fun onResume() {
		super.onResume()
		try {
			adView?.resume()

			// Repainted on every resume because a game launched from here may have advanced the
			// stored step.
			when (level) {
				1 -> updateStepsForLevel()
				2 -> updateStepsForCourse()
			}
		} catch (e: Exception) {
		}
	}

	override fun onClick(view: View) {
		when (view.id) {
			R.id.backbutton, R.id.relBack -> closeForm()
			R.id.btnNext, R.id.relNext -> nextWord()
			R.id.btnPrev, R.id.relPrev -> showPrevious()
			R.id.btnPronounce -> pronounceWord()
			R.id.btnSpell -> {
				// Spelling always restarts from the first letter of the first word; disabling the
				// button also blocks tile taps until the chain ends.
				wordIndex = 0
				letterIndex = 0
				btnSpell.isEnabled = false
				btnSpell.setBackgroundResource(R.drawable.button_bgr_gray)
				playNextLetter()
			}

			// Stops any sound in progress and re-enables Spell before leaving for the next game.
			R.id.btnReady, R.id.btnSkip, R.id.relSkip -> {
				try {
					if (::player.isInitialized)
						player.release()
				} catch (e: Exception) {
				}

				btnSpell.isEnabled = true
				btnSpell.setBackgroundResource(R.drawable.button_bgr_orange)

				when (level) {
					1 -> openNextGameForLevel()
					2 -> openNextGameForCourse()
				}
			}

			else -> openStep(view.id)
		}
	}

	/**
	 * For a course past the last stored course, only the button of the current stored step opens
	 * its game; for earlier courses every step opens. Example: stored level-2 course 3, step 2,
	 * courseId 4: only btnStep3 launches, the others return.
	 */
	private fun openStep(id: Int) {
		when (id) {
			R.id.btnStep1 -> {
				if (courseId > ScoreStore.getLevel2Course(this)
					&& ScoreStore.getLevel2Step(this) != 0) {
					return
				}
				launchGame(PicturePickForm::class.java)
			}

			R.id.btnStep2 -> {
				if (level == 1) {
					if (courseId > ScoreStore.getLevel1Course(this)
						&& ScoreStore.getLevel1Step(this) != 0) {
						return
					}
					launchGame(GameMediumForm::class.java)
				} else if (level == 2) {
					if (courseId > ScoreStore.getLevel2Course(this)
						&& ScoreStore.getLevel2Step(this) != 1) {
						return
					}
					launchGame(GameMediumForm::class.java)
				}
			}

			R.id.btnStep3 -> {
				if (courseId > ScoreStore.getLevel2Course(this)
					&& ScoreStore.getLevel2Step(this) != 2) {
					return
				}
				launchGame(WordGameNewForm::class.java)
			}

			R.id.btnStep4 -> {
				if (courseId > ScoreStore.getLevel2Course(this)
					&& ScoreStore.getLevel2Step(this) != 3) {
					return
				}
				launchGame(ShuffledWordForm::class.java)
			}

			R.id.btnStep5 -> {
				if (level == 1) {
					if (courseId > ScoreStore.getLevel1Course(this)
						&& ScoreStore.getLevel1Step(this) != 1) {
						return
					}
					launchGame(MatchGameNewForm::class.java, 6)
				} else if (level == 2) {
					if (courseId > ScoreStore.getLevel2Course(this)
						&& ScoreStore.getLevel2Step(this) != 4) {
						return
					}
					launchGame(MatchGameNewForm::class.java, 6)
				}
			}

			R.id.btnStep6 -> {
				if (level == 1) {
					if (courseId > ScoreStore.getLevel1Course(this)
						&& ScoreStore.getLevel1Step(this) != 2) {
						return
					}
					launchGame(PictureMemoryForm::class.java, 6)
				} else if (level == 2) {
					if (courseId > ScoreStore.getLevel2Course(this)
						&& ScoreStore.getLevel2Step(this) != 5) {
						return
					}
					launchGame(PictureMemoryForm::class.java, 6)
				}
			}

			R.id.btnStep7 -> {
				if (courseId > ScoreStore.getLevel2Course(this)
					&& ScoreStore.getLevel2Step(this) != 6) {
					return
				}
				launchGame(MatchTheHalvesForm::class.java)
			}

			R.id.btnStep8 -> {
				if (level == 1) {
					if (courseId > ScoreStore.getLevel1Course(this)
						&& ScoreStore.getLevel1Step(this) != 3) {
						return
					}
					launchGame(PuzzleGameForm::class.java)
				} else if (level == 2) {
					if (courseId > ScoreStore.getLevel2Course(this)
						&& ScoreStore.getLevel2Step(this) != 7) {
						return
					}
					launchGame(PuzzleGameForm::class.java)
				}
			}

			else -> return
		}
	}

	/**
	 * Passes the extras a game needs to know it came from this course; words_count is added only
	 * when given.
	 */
	private fun launchGame(target: Class<*>, wordsCount: Int? = null) {
		val intent = Intent(this, target)
		// The launched game is not kept in the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
		intent.putExtra("level", level)
		intent.putExtra("called_from_course", true)
		intent.putExtra("course_id", courseId)
		if (wordsCount != null) {
			intent.putExtra("words_count", wordsCount)
		}
		intent.putExtra("course_title", courseTitle)
		startActivity(intent)
	}

	/**
	 * Past the stored course, resumes at the stored level-1 step (0 to 3); any other stored value
	 * opens nothing. For an already finished course it starts again at the first level-1 game.
	 */
	private fun openNextGameForLevel() {
		if (courseId > ScoreStore.getLevel1Course(this)) {
			when (ScoreStore.getLevel1Step(this)) {
				0 -> launchGame(GameMediumForm::class.java)
				1 -> launchGame(MatchGameNewForm::class.java, 6)
				2 -> launchGame(PictureMemoryForm::class.java, 6)
				3 -> launchGame(PuzzleGameForm::class.java)
				else -> return
			}
		} else {
			launchGame(GameMediumForm::class.java)
		}
	}

	/**
	 * Same as openNextGameForLevel but over the eight level-2 games, restarting at PicturePickForm
	 * for a finished course.
	 */
	private fun openNextGameForCourse() {
		if (courseId > ScoreStore.getLevel2Course(this)) {
			when (ScoreStore.getLevel2Step(this)) {
				0 -> launchGame(PicturePickForm::class.java)
				1 -> launchGame(GameMediumForm::class.java)
				2 -> launchGame(WordGameNewForm::class.java)
				3 -> launchGame(ShuffledWordForm::class.java)
				4 -> launchGame(MatchGameNewForm::class.java, 6)
				5 -> launchGame(PictureMemoryForm::class.java, 6)
				6 -> launchGame(MatchTheHalvesForm::class.java)
				7 -> launchGame(PuzzleGameForm::class.java)
				else -> return
			}
		} else {
			launchGame(PicturePickForm::class.java)
		}
	}

	/**
	 * Shrinks the button's width to zero in its layout params without removing it from the layout.
	 */
	private fun hideStep(index: Int) {
		val btn = btnSteps[index]
		val p = btn.getLayoutParams()
		p.width = 0
	}

	private fun closeForm() {
		finish()
	}

	override fun onBackPressed() {
		closeForm()
	}

	/**
	 * Bounces the picture and plays the current word's sound; the range check keeps an empty or
	 * unloaded list from being indexed.
	 */
	private fun pronounceWord() {
		try {
			YoYo.with(Techniques.Bounce)
				.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
				.interpolate(AccelerateDecelerateInterpolator())
				.delay(0L)
				.duration(400L)
				.repeat(0)
				.playOn(btnImage)

			if (currentIndex >= 0 && currentIndex < data.size) {
				player = MediaPlayer()

				playWordSound(this@ReviewWordsForm, data[currentIndex], null, player)
			}
		} catch (e: Exception) {

		}
	}

	/**
	 * Plays one letter and schedules the next from the completion listener, so letters play
	 * strictly one after another with a 200 ms gap. Example for "el gato": e, l, then wordIndex 1
	 * with g, a, t, o, and finally Spell is enabled again.
	 */
	private fun playNextLetter() {
		try {
			val word = data[currentIndex].word
			val words = word.split(" ")
			if (wordIndex < words.size) {
				this.highlightCurrentLetter()
				val currentWord = words[wordIndex]
				val letter = currentWord[letterIndex].toString()
				player = MediaPlayer()
				// Each letter needs its own asset under audio/ named by the lowercase letter; a
				// missing file throws and the catch below ends the sequence.
				val afd = assets.openFd("audio/${letter.lowercase(Locale.getDefault())}_2.mp3")
				val startOffset = afd.startOffset
				val length = afd.length
				player.setDataSource(afd.fileDescriptor, startOffset, length)
				afd.close()
				// The listener keeps currentWord and words from this call. It releases its own player before
				// scheduling the next letter.
				player.setOnCompletionListener { mp ->
						mp.release()
						// Must run before the indices advance, since it uses them to find the tile
						// to reset.
						clearLetterHighlight()
						if (letterIndex < currentWord.length - 1) {
							letterIndex++
							handler = Handler()
							handler?.postDelayed( { playNextLetter() }, 200)
						} else {
							// The last letter of the last word ends the chain by giving the Spell
							// button back.
							if (wordIndex >= words.size - 1) {
								btnSpell.isEnabled = true
								btnSpell.setBackgroundResource(R.drawable.button_bgr_orange)
							} else {
								wordIndex++
								letterIndex = 0
								handler = Handler()
								handler?.postDelayed( { playNextLetter() }, 200)
							}
						}
					}

				player.setOnPreparedListener { mp ->
					mp.start()
				}
				player.prepareAsync()
			}
		} catch (e: Exception) {
			// Any failure, such as a letter without an audio asset, stops spelling and gives the
			// button back.
			btnSpell.isEnabled = true
			btnSpell.setBackgroundResource(R.drawable.button_bgr_orange)
		}
	}

	/**
	 * Lays out at most three words, one per row; extra words get no tiles.
	 */
	private fun setupWords(word: String) {
		try {
			layoutWord1?.removeAllViews()
			layoutWord2?.removeAllViews()
			layoutWord3?.removeAllViews()

			// split always returns at least one element, so words[0] exists even for an empty
			// string.
			val words = word.split(" ")

			addLetterViews(layoutWord1, words[0])
			if (words.size >= 2) addLetterViews(layoutWord2, words[1])
			if (words.size >= 3) addLetterViews(layoutWord3, words[2])
		} catch (e: Exception) {
		}
	}

	/**
	 * Builds one square tile per letter, sized so the row fits the screen width.
	 */
	private fun addLetterViews(layout: LinearLayout?, word: String) {
		val wm = getWindowManager()
		val display = wm.getDefaultDisplay()
		val realSize = Point()
		display.getSize(realSize)

		val len = word.length
		// Example on a 1080 px wide screen: a 4-letter word gives 1080/4-10 = 260, capped by
		// defaultSize 135; a 9-letter word gives 110, capped by 1080/10-10 = 98. An empty word
		// divides by zero, and the exception is caught in setupWords.
		var letterSize = realSize.x / len - 10
		var defaultSize = realSize.x / 8

		// Long words get smaller letter boxes
		if (len >= 8) {
			when (len) {
				8 -> defaultSize = realSize.x / 9 - 10
				9 -> defaultSize = realSize.x / 10 - 10
				10 -> defaultSize = realSize.x / 11 - 10
				11 -> defaultSize = realSize.x / 12 - 10
			}
			if (aspectRatio < 4.7f) {
			}
		}

		// The smaller of the two sizes wins, so short words do not get oversized tiles.
		if (letterSize >= defaultSize) {
			letterSize = defaultSize
		}

		layout?.removeAllViews()

		for (i in 0 until len) {
			val textView = TextView(this)
			textView.setBackgroundResource(R.drawable.charbutton)
			textView.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
			textView.includeFontPadding = false
			val letter = word[i].toString().uppercase(Locale.getDefault())
			textView.text = letter
			textView.gravity = Gravity.CENTER
			textView.setTextColor(Color.rgb(255, 255, 255))

			val params = LinearLayout.LayoutParams(letterSize, letterSize)
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 1, 200, 1, 1)
			// The first tile has no left margin, so spacing only goes between tiles.
			if (i > 0) {
				if (aspectRatio > 4.7f) {
					params.leftMargin = 18
				} else {
					params.leftMargin = 9
				}
			}
			params.gravity = Gravity.CENTER
			textView.layoutParams = params
			textView.gravity = Gravity.CENTER
			textView.tag = 1
			textView.setPadding(2, 2, 2, 2)

			// Tapping a tile plays that letter only while no spelling sequence is running.
			textView.setOnClickListener { view ->
				if (btnSpell.isEnabled) {
					player = MediaPlayer()
					val tileLetter = textView.text.toString()
					playAudioFromAssets(this, tileLetter, player)

					YoYo.with(Techniques.Bounce)
						.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
						.interpolate(AccelerateDecelerateInterpolator())
						.delay(0L)
						.duration(200L)
						.repeat(0)
						.playOn(view)
				}
			}

			layout?.addView(textView)
		}
	}

	/**
	 * Only the three tile rows exist, so a fourth or later word in the spelling sequence plays
	 * without a highlight.
	 */
	private fun highlightCurrentLetter() {
		try {
			val layout = when (wordIndex) {
				0 -> layoutWord1
				1 -> layoutWord2
				2 -> layoutWord3
				else -> return
			}
			val view = layout?.getChildAt(letterIndex)
			view?.setBackgroundResource(R.drawable.charbutton_active)
			YoYo.with(Techniques.Bounce)
				.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
				.interpolate(AccelerateDecelerateInterpolator())
				.delay(0L)
				.duration(200L)
				.repeat(0)
				.playOn(view)
		} catch (e: Exception) {
		}
	}

	private fun clearLetterHighlight() {
		try {
			val layout = when (wordIndex) {
				0 -> layoutWord1
				1 -> layoutWord2
				2 -> layoutWord3
				else -> return
			}
			val view = layout?.getChildAt(letterIndex)
			view?.setBackgroundResource(R.drawable.charbutton)
		} catch (e: Exception) {
		}
	}

	/**
	 * Wraps from the last word to 0; for example, with 5 words index 4 goes to 0.
	 */
	private fun nextWord() {
		forward = true
		if (currentIndex < data.size - 1) ++currentIndex else currentIndex = 0

		showCurrentWord()
	}

	/**
	 * Wraps from 0 to the last index.
	 */
	private fun showPrevious() {
		forward = false
		if (currentIndex > 0) {
			--currentIndex
		} else {
			currentIndex = data.size - 1
		}

		showCurrentWord()
	}

	/**
	 * Stops the previous sound, then swaps content only after the exit animation ends, so the old
	 * picture slides away before the new one bounces in.
	 */
	private fun showCurrentWord() {
		try {
			if (::player.isInitialized)
				player.release()
		} catch (e: Exception) {
		}

		// Switching words resets the Spell button even if a spelling chain was running.
		btnSpell.isEnabled = true
		btnSpell.setBackgroundResource(R.drawable.button_bgr_orange)
		// The slide-out direction follows the navigation direction. enterAnim is the entrance
		// played after the swap.
		var exitAnim = Techniques.SlideOutRight
		var enterAnim = Techniques.BounceInLeft
		if (!forward) {
			exitAnim = Techniques.SlideOutLeft
			enterAnim = Techniques.BounceInRight
		}

		YoYo.with(exitAnim)
			.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0L)
			.duration(200L)
			.repeat(0)
			.withListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) {}

				override fun onAnimationRepeat(animation: Animator) {}

				// The bounds check skips the update when the list is empty.
				override fun onAnimationEnd(animation: Animator) {
					if (currentIndex < data.size) {
						val entry = data[currentIndex]

						loadVocabImage(this@ReviewWordsForm, btnImage, entry.imageName, 200, 200)
						textWord.text = entry.word
						textSubWord.text = entry.phonetic

						setupWords(entry.word)
						player = MediaPlayer()
						playWordSound(this@ReviewWordsForm, entry, null, player)

						YoYo.with(enterAnim)
							.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
							.interpolate(AccelerateDecelerateInterpolator())
							.delay(0L)
							.duration(400L)
							.repeat(0)
							.playOn(btnImage)

						YoYo.with(Techniques.BounceInDown)
							.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
							.interpolate(AccelerateDecelerateInterpolator())
							.delay(0L)
							.duration(400L)
							.repeat(0)
							.playOn(textWord)
					}

					// Ready is shown only on the last word, so the user reaches it by paging
					// through the list.
					if (currentIndex == data.size - 1) {
						btnReady.visibility = View.VISIBLE
						YoYo.with(Techniques.BounceIn)
							.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
							.interpolate(AccelerateDecelerateInterpolator())
							.delay(0L)
							.duration(400L)
							.repeat(0)
							.playOn(btnReady)
					} else {
						btnReady.visibility = View.INVISIBLE
					}
				}

				override fun onAnimationCancel(animation: Animator) {}
			})

			.playOn(btnImage)
	}

	/**
	 * Any failure while loading is swallowed here.
	 */
	private fun loadWords() {
		try {
			data = loadVocabCourse(this, courseId)
		} catch (e: Exception) {
		}
	}

	/**
	 * Shows the total score kept in ScoreStore.
	 */
	private fun updateScore() {
		val score = findViewById<TextView>(R.id.score)
		score.text = ScoreStore.getScore(this).toString()
	}

	/**
	 * Creates the banner at runtime and adds it to the container; the listener hides it when no ad
	 * loads.
	 */
	private fun loadAd() {
		try {
			val holder = findViewById<LinearLayout>(R.id.adViewContainerMain)
			val mint = AdView(this)
			this.adView = mint
			mint.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
			mint.setAdListener(object : AdListener() {
				override fun onAdLoaded() {
					adView!!.visibility = View.VISIBLE
				}

				override fun onAdFailedToLoad(adError: LoadAdError) {
					adView!!.visibility = View.GONE
				}
			})
			mint.visibility = View.VISIBLE

			holder.addView(mint)

			val mintRequest =
				AdRequest.Builder().build()
			val adSize = getAdSize(this)
			mint.setAdSize(adSize)

			mint.loadAd(mintRequest)
		} catch (e: NoClassDefFoundError) {
			// A missing ads library shows up as NoClassDefFoundError, which is an Error rather
			// than an Exception, so it needs its own catch.
			adView?.visibility = View.GONE
		} catch (e: Exception) {
			adView?.visibility = View.GONE
		}
	}

	/**
	 * Past the stored level-2 course, steps before the stored step are colored, the rest gray, and
	 * the current one shakes; earlier courses show all eight colored. Example: step 3 colors
	 * buttons 0 to 2, grays 3 to 7 and shakes button 3.
	 */
	private fun updateStepsForCourse() {
		val last = ScoreStore.getLevel2Course(this)
		if (courseId > last) {
			val step = ScoreStore.getLevel2Step(this)
			for (i in 0 until step) {
				btnSteps[i].setBackgroundColor(stepColors[i])
			}
			val n = stepColors.size
			for (i in step until n) {
				btnSteps[i].setBackgroundColor(0xFFC0C2BE.toInt())
			}

			// Shake the step that has to be played next
			if (step < 8) {
				// A 1000 ms shake repeated 30 times keeps drawing attention to the next step.
				YoYo.with(Techniques.Shake)
					.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
					.interpolate(AccelerateDecelerateInterpolator())
					.delay(0L)
					.duration(1000L)
					.repeat(30)
					.playOn(btnSteps[step])
			}
		} else {
			for (i in 0 until 8) {
				btnSteps[i].setBackgroundColor(stepColors[i])
			}
		}
	}

	/**
	 * Level-1 version of updateStepsForCourse over the four trimmed buttons, with a stored step of
	 * 4 meaning all done and nothing shaking.
	 */
	private fun updateStepsForLevel() {
		val last = ScoreStore.getLevel1Course(this)
		if (courseId > last) {
			val step = ScoreStore.getLevel1Step(this)
			for (i in 0 until step) {
				btnSteps[i].setBackgroundColor(stepColors[i])
			}
			for (i in step until 4) {
				btnSteps[i].setBackgroundColor(0xFFC0C2BE.toInt())
			}

			if (step < 4) {
				YoYo.with(Techniques.Shake)
					.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
					.interpolate(AccelerateDecelerateInterpolator())
					.delay(0L)
					.duration(1000L)
					.repeat(30)
					.playOn(btnSteps[step])
			}
		} else {
			for (i in 0 until 4) {
				btnSteps[i].setBackgroundColor(stepColors[i])
			}
		}
	}
}
