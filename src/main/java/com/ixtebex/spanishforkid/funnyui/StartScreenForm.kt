/*
 * Runs the app's start screen. onCreate first puts the database file in place from assets, imports
 * progress from an old text file once, and starts the shared cache. It then styles and wires every
 * tile to one onClick, shows the profile and sends a version check to the server. onClick maps
 * each view id to the activity it opens; some tiles also play a sound or store extras first.
 * onResume re-enables the buttons that a tap disabled and refreshes the profile, gifts and badge.
 * The companion flag `started`, set in onStart and cleared in onStop, lets the async version
 * response show its dialog only while the screen is in the started state.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.App
import com.ixtebex.spanishforkid.FunController
import com.ixtebex.spanishforkid.R

import app.vocab.AppStarter
import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.DatabaseHelper
import app.vocab.getAvatarResourceName
import app.vocab.getCache
import app.vocab.initCache
import app.vocab.isNewSignShown
import app.vocab.loadImageButton
import app.vocab.playAudioFromFolder
import app.vocab.readLocalFileLines
import app.vocab.saveNewSignFlag
import app.vocab.showUpgradeDialog

import app.vocab.BaseActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.request.RequestOptions

import org.json.JSONArray
import org.json.JSONException

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class StartScreenForm : BaseActivity(), View.OnClickListener {

    /**
     * Set by the course tiles; each such click assigns a new instance here before
     * playAudioFromFolder is given it.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * The lateinit views are assigned in onCreate, so onClick and onResume, which run after it,
     * can use them without null checks.
     */
    private lateinit var bookmarksButton: ImageButton
    private lateinit var giftButton: ImageButton
    private lateinit var moreButton: Button
    private lateinit var abcCourseButton: Button
    private lateinit var vocabCourseButton: Button
    private lateinit var preschoolButton: Button
    private lateinit var welcomeText: TextView
    private lateinit var avatarButton: ImageButton
    private lateinit var scoreText: TextView
    private lateinit var giftsText: TextView
    private lateinit var startButton: Button
    private lateinit var newVersionBadge: Button

    /**
     * Copies assets/files/<fileName> into filesDir only when no copy exists, so a file already
     * there is never overwritten. An IOException is logged, the partial copy is deleted so the
     * next launch copies again, and startup continues.
     */
    private fun copyAssetIfMissing(context: Context, fileName: String) {
        // The target keeps the asset's file name inside the app's private filesDir, where the
        // asset subfolder "files/" is dropped.
        val destPath = context.filesDir.path + File.separator + fileName
        val destFile = File(destPath)
        if (!destFile.exists()) {
            try {
                copyAssetToFile(context, "files/$fileName", destPath)
            } catch (e: IOException) {
                e.printStackTrace()
                destFile.delete()
            }
        }
    }

    @Throws(IOException::class)
    private fun copyAssetToFile(context: Context, srcFileName: String, destFilePath: String) {
        val inputStream = context.assets.open(srcFileName)
        val outputStream = FileOutputStream(destFilePath)
        // The finally closes both streams even when copying fails, so copyAssetIfMissing can then
        // delete the partial file.
        try {
            copyStream(inputStream, outputStream)
            outputStream.flush()
        } finally {
            outputStream.close()
            inputStream.close()
        }
    }

    @Throws(IOException::class)
    private fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
        // The copy goes in 5120-byte chunks, so a 12000-byte asset is written as 5120, 5120 and
        // 1760 bytes.
        val buffer = ByteArray(5120)
        var bytesRead: Int
        // read returns -1 at end of stream, and the loop also stops on any count of zero or less.
        while (inputStream.read(buffer).also { bytesRead = it } > 0) {
            outputStream.write(buffer, 0, bytesRead)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated layout picks
        // it up.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_startscreen_3)

        // This runs before initCache and the other startup calls below, so the database file is in
        // place before any of them.
        copyAssetIfMissing(this, DatabaseHelper.DB_NAME)

        // mkdirs also creates any missing parent folders; the folder sits in app-specific external
        // storage.
        val fablesDir = File(getExternalFilesDir(null), "fables")
        if (!fablesDir.exists()) {
            fablesDir.mkdirs()
        }

        // Any exception from the prefs lookup or the import is swallowed, so startup goes on with
        // whatever the import had stored before it failed.
        try {
            val userPrefs = getSharedPreferences("user_instance_data", Context.MODE_PRIVATE)
            // Import runs only while the prefs hold no user id. The legacy file is deleted only
            // after the import. If the file can't be read, it stays and is tried again next
            // launch.
            val needsImport = !userPrefs.contains("user_instance_data_user_id")

            if (needsImport) {
                val legacyPath = filesDir.path + File.separator + "instance.txt"
                val legacyExists = File(legacyPath).exists()
                if (legacyExists) {
                    importLegacyData()
                    File(legacyPath).delete()
                }
            }
        } catch (e: Exception) {
        }

        // getCache is only called after initCache; the safe calls skip refresh and sync when it
        // returns null.
        initCache(this)
        getCache()?.refresh()
        getCache()?.sync()

        welcomeText = findViewById(R.id.textWelcome)
        // Typefaces come from FontLoader.FontCache, keyed by asset path; the bold and regular
        // Dosis faces are reused across many views.
        val fredokaTypeface = FontLoader.FontCache.getTypeface("fonts/FredokaOne-Regular.ttf", this)
        welcomeText.setTypeface(fredokaTypeface)

        avatarButton = findViewById(R.id.btnAvatar)
        avatarButton.setOnClickListener(this)

        startButton = findViewById(R.id.btnVocabList)
        val dosisBoldTypeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        startButton.setTypeface(dosisBoldTypeface)
        startButton.setOnClickListener(this)

        moreButton = findViewById(R.id.btnVocabListMore)
        moreButton.setTypeface(dosisBoldTypeface)
        moreButton.setOnClickListener(this)

        abcCourseButton = findViewById(R.id.btnABCCourse)
        abcCourseButton.setTypeface(dosisBoldTypeface)
        abcCourseButton.setOnClickListener(this)

        vocabCourseButton = findViewById(R.id.btnVocabCourse)
        vocabCourseButton.setTypeface(dosisBoldTypeface)
        vocabCourseButton.setOnClickListener(this)
        // The badge gets no listener; only updateVersionBadge changes its visibility.
        newVersionBadge = findViewById(R.id.btnNewVersion)

        preschoolButton = findViewById(R.id.btnPreschool)
        preschoolButton.setTypeface(dosisBoldTypeface)
        preschoolButton.setOnClickListener(this)

        bookmarksButton = findViewById(R.id.btnBookmarks)
        bookmarksButton.setOnClickListener(this)

        scoreText = findViewById(R.id.textScore)
        scoreText.setTypeface(dosisBoldTypeface)

        welcomeText.setOnClickListener(this)

        giftButton = findViewById(R.id.btnGift)
        giftButton.setOnClickListener(this)

        // Both image buttons are loaded through loadImageButton at 100 by 100.
        loadImageButton(this, giftButton, R.drawable.giftbox, 100, 100)

        val stickersButton = findViewById<ImageButton>(R.id.btnStickers)
        loadImageButton(this, stickersButton, R.drawable.stickers, 100, 100)

        giftsText = findViewById(R.id.textGifts)
        giftsText.setTypeface(dosisBoldTypeface)

        val abcCourseTitle: TextView = findViewById(R.id.txtABCCourse1)
        abcCourseTitle.setTypeface(dosisBoldTypeface)

        val abcCourseSubtitle: TextView = findViewById(R.id.txtABCCourse2)
        abcCourseSubtitle.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this))

        val preschoolTitle: TextView = findViewById(R.id.txtPreschool1)
        preschoolTitle.setTypeface(dosisBoldTypeface)

        val preschoolSubtitle: TextView = findViewById(R.id.txtPreschool2)
        preschoolSubtitle.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this))

        val vocabCourseTitle: TextView = findViewById(R.id.txtVocabCourse1)
        vocabCourseTitle.setTypeface(dosisBoldTypeface)

        val vocabCourseSubtitle: TextView = findViewById(R.id.txtVocabCourse2)
        vocabCourseSubtitle.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this))

        val vocabListTitle: TextView = findViewById(R.id.txtVocabList1)
        vocabListTitle.setTypeface(dosisBoldTypeface)

        val vocabListSubtitle: TextView = findViewById(R.id.txtVocabList2)
        vocabListSubtitle.setTypeface(FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this))

        val regularTypeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this)
        val signInText: TextView = findViewById(R.id.signinText)
        signInText.setTypeface(regularTypeface)

        val boardText: TextView = findViewById(R.id.boardText)
        boardText.setTypeface(regularTypeface)

        val gameText: TextView = findViewById(R.id.gameText)
        gameText.setTypeface(regularTypeface)

        val allWordsText: TextView = findViewById(R.id.allwordsText)
        allWordsText.setTypeface(regularTypeface)

        val learnSpeakingText: TextView = findViewById(R.id.btnLearnSpeaking)
        learnSpeakingText.setTypeface(dosisBoldTypeface)

        // Several views per tile, such as its container and label and for most tiles its icon,
        // share this listener, so a tap anywhere on the tile reaches the same onClick branch.
        findViewById<View>(R.id.relSignin).setOnClickListener(this)
        findViewById<View>(R.id.signin).setOnClickListener(this)
        findViewById<View>(R.id.signinText).setOnClickListener(this)
        findViewById<View>(R.id.relBoard).setOnClickListener(this)
        findViewById<View>(R.id.boardText).setOnClickListener(this)
        findViewById<View>(R.id.boardText).setOnClickListener(this)
        findViewById<View>(R.id.relGame).setOnClickListener(this)
        findViewById<View>(R.id.game).setOnClickListener(this)
        findViewById<View>(R.id.gameText).setOnClickListener(this)
        findViewById<View>(R.id.relAllWords).setOnClickListener(this)
        findViewById<View>(R.id.allwords).setOnClickListener(this)
        findViewById<View>(R.id.allwordsText).setOnClickListener(this)
        findViewById<View>(R.id.btnStickers).setOnClickListener(this)
        findViewById<View>(R.id.btnLearnSpeaking).setOnClickListener(this)

        val shareButton: ImageButton = findViewById(R.id.btnShare)
        shareButton.setOnClickListener(this)

        // The profile is shown before the version check, whose response arrives later on its own;
        // AppStarter.start runs last.
        updateProfile()
        checkAppVersion()
        AppStarter.start(this)
    }

    /**
     * Sent through a chooser with a plain-text body; if no app can take it, the
     * ActivityNotFoundException is ignored and nothing happens.
     */
    private fun shareApp() {
        val shareIntent = Intent()
        shareIntent.setAction(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Try this amazing app")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.ixtebex.spanishforkid")
        shareIntent.setType("text/plain")
        val chooser = Intent.createChooser(shareIntent, "Share Spanish For Kids")
        try {
            startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Each branch returns right after launching; ids with no branch, such as the share container,
     * fall to the else and do nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnBookmarks -> {
                // Disabling the button stops a second tap from launching FunController again
                // before this screen pauses; onResume enables it again.
                bookmarksButton.isEnabled = false
                val funControllerIntent = Intent(this, FunController::class.java).apply {
                    // Bookmarks and the start button both open FunController and differ only in
                    // this flag, true here and false below.
                    putExtra("bookmarked", true)
                }
                startActivity(funControllerIntent)
                return
            }
            R.id.btnGift -> {
                val intent = Intent(this, GetStickersForm::class.java)
                startActivity(intent)
                return
            }
            R.id.btnStickers -> {
                val intent = Intent(this, StickersForm::class.java)
                startActivity(intent)
                return
            }
            R.id.btnVocabListMore -> {
                val moreVocabIntent = Intent(this, CuteLessonsForm::class.java)
                startActivity(moreVocabIntent)
                return
            }
            R.id.btnABCCourse -> {
                // The sound starts and the next activity is launched at once, without waiting for
                // the sound to end.
                mediaPlayer = MediaPlayer()
                playAudioFromFolder(this, "abc_course", "sys_audios", mediaPlayer!!)
                val abcMapIntent = Intent(this, ABCMapForm::class.java)
                startActivity(abcMapIntent)
                return
            }
            R.id.btnVocabCourse -> {
                mediaPlayer = MediaPlayer()
                playAudioFromFolder(this, "vocab_course", "sys_audios", mediaPlayer!!)
                // Stores false for the current versionName through saveNewSignFlag;
                // updateVersionBadge reads isNewSignShown for that version name on the next
                // resume.
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                saveNewSignFlag(this, packageInfo.versionName, false)
                val vocabCourseIntent = Intent(this, VocabMapForm::class.java).apply {
                    // The vocabulary course and the preschool tile open the same VocabMapForm,
                    // with level 2 here and level 1 below.
                    putExtra("level", 2)
                }
                startActivity(vocabCourseIntent)
                return
            }
            R.id.btnPreschool -> {
                mediaPlayer = MediaPlayer()
                playAudioFromFolder(this, "preschool", "sys_audios", mediaPlayer!!)
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                saveNewSignFlag(this, packageInfo.versionName, false)
                val preschoolIntent = Intent(this, VocabMapForm::class.java).apply {
                    putExtra("level", 1)
                }
                startActivity(preschoolIntent)
                return
            }
            R.id.btnExpressionCourse -> {
                mediaPlayer = MediaPlayer()
                playAudioFromFolder(this, "expressions", "sys_audios", mediaPlayer!!)
                val expressionMapIntent = Intent(this, ExpressionMapForm::class.java)
                startActivity(expressionMapIntent)
                return
            }
            R.id.btnVocabList -> {
                startButton.isEnabled = false
                val funControllerIntent = Intent(this, FunController::class.java).apply {
                    putExtra("bookmarked", false)
                }
                startActivity(funControllerIntent)
                return
            }
            R.id.btnLearnMaths -> {
                val libraryIntent = Intent(this, LibraryForm::class.java)
                startActivity(libraryIntent)
                return
            }
            R.id.btnLearnSpeaking -> {
                val learnSpeakingIntent = Intent(this, LearnSpeakingForm::class.java)
                startActivity(learnSpeakingIntent)
                return
            }
            R.id.btnShare -> {
                shareApp()
                return
            }
            // Icon, label and container of the game tile all open MathsForm.
            R.id.game, R.id.gameText, R.id.relGame -> {
                val gameIntent = Intent(this, MathsForm::class.java)
                startActivity(gameIntent)
                return
            }
            R.id.allwords, R.id.allwordsText, R.id.relAllWords -> {
                val wordListIntent = Intent(this, WordListActivity::class.java)
                startActivity(wordListIntent)
                return
            }
            R.id.board, R.id.boardText, R.id.relBoard -> {
                val leaderboardIntent = Intent(this, LeaderboardActivity::class.java)
                startActivity(leaderboardIntent)
                return
            }
            // The avatar, welcome text and every part of the sign-in tile open UserNameActivity.
            R.id.btnAvatar, R.id.textWelcome, R.id.signin, R.id.relSignin, R.id.signinText -> {
                val userNameIntent = Intent(this, UserNameActivity::class.java)
                startActivity(userNameIntent)
                return
            }
            else -> return
        }
    }

    override fun onStart() {
        super.onStart()
        // started lives in the companion object, so it is shared by every instance of this
        // activity, not kept per instance.
        started = true
    }

    override fun onStop() {
        super.onStop()
        started = false
    }

    override fun onResume() {
        super.onResume()
        try {
            // All refresh steps share one try, so an exception in one skips the rest; if
            // updateGiftsView throws, the badge is not updated.
            startButton.isEnabled = true
            bookmarksButton.isEnabled = true
            updateProfile()
            bounceAvatar()
            updateGiftsView()
            updateVersionBadge()
        } catch (e: Exception) {
        }
    }

    private fun pulseView(view: View, delay: Long) {
        try {
            // Four repeats of a 500 ms pulse after the given delay; AnimationLoopListener then
            // starts the animation again at each end.
            YoYo.with(Techniques.Pulse)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(delay)
                .duration(500L)
                .repeat(4)
                .withListener(AnimationLoopListener())
                .playOn(view)
        } catch (e: Exception) {
        }
    }

    // Restarts the animation whenever it ends, so it keeps looping.
    internal class AnimationLoopListener : Animator.AnimatorListener {
        // Set by a cancel, which the platform follows with an end callback.
        private var cancelled = false

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        /**
         * Starting again from the end callback is what makes the pulse loop until it is cancelled.
         */
        override fun onAnimationEnd(animation: Animator) {
            try {
                if (!cancelled) animation.start()
            } catch (e: Exception) {
            }
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            // Clearing the flag on start lets an animation that was cancelled and later started
            // again keep looping.
            cancelled = false
        }
    }

    private fun bounceAvatar() {
        try {
            // One 1000 ms drop-in bounce of the avatar, played again on every resume.
            YoYo.with(Techniques.BounceInDown)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0L)
                .duration(1000L)
                .repeat(0)
                .playOn(avatarButton)
        } catch (e: Exception) {
        }
    }

    private fun checkAppVersion() {
        try {
            val getInfoUrl: String = "https://api.example/s4k/getinfo.php"

            // A POST with no parameters, since getParams returns null. The reply is read as a JSON
            // array whose first object holds "ver".
            val stringRequest: StringRequest = object : StringRequest(
                Request.Method.POST,
                getInfoUrl,
                Response.Listener<String> { response ->
                    try {
                        // A reply that fails to parse, an empty array or a missing "ver" key
                        // throws JSONException, which is ignored, so no dialog appears.
                        val jsonArray = JSONArray(response)
                        val packageInfo: PackageInfo
                        try {
                            packageInfo = packageManager.getPackageInfo(packageName, 0)
                            val currentVersionName = packageInfo.versionName
                            val jsonObject = jsonArray.getJSONObject(0)
                            // Example: local "4.0.40" against remote "4.0.41" shows the dialog,
                            // while "4.0.40" against "4.0.40" does nothing; letter case is
                            // ignored.
                            val remoteVersion = jsonObject.getString("ver")
                            // Offer the store page when the server reports another version
                            if (!currentVersionName.equals(remoteVersion, ignoreCase = true) && started) {
                                // showUpgradeDialog returns the dialog; only its YES button is
                                // wired here, and it opens the store listing.
                                val dialog = showUpgradeDialog(this@StartScreenForm)
                                val btnYes = dialog.findViewById<Button>(R.id.btnYES)

                                btnYes.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        openMarketListing()
                                    }
                                })
                            }
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }
                    } catch (e: JSONException) {
                    }
                },
                NoOpResponseListener()
            ) {
                override fun getParams(): Map<String, String>? {
                    return null
                }
            }
            // The request is queued with the tag "check_app_version"; a null App instance throws
            // here and the outer catch swallows it.
            App.getAppInstance()!!.addToRequestQueue(stringRequest, "check_app_version")
        } catch (e: Exception) {
        }
    }

    private fun openMarketListing() {
        // The market: scheme hands the listing to the store app.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixtebex.spanishforkid"))
        startActivity(intent)
    }

    /**
     * Network and server errors are dropped, so a failed check shows nothing to the user.
     */
    private class NoOpResponseListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
        }
    }

    private fun updateProfile() {
        try {
            val avatarName = ScoreStore.getAvatar(this)
            val userName = ScoreStore.getUserName(this)
            val score = ScoreStore.getScore(this)

            // An avatar value of "." or empty loads the unnamed_user drawable at 150 px. Any other
            // value loads the asset image named by getAvatarResourceName at 180 px.
            if (avatarName.equals(".", ignoreCase = true) || avatarName.equals("", ignoreCase = true)) {
                Glide.with(this)
                    .load(R.drawable.unnamed_user)
                    .apply(RequestOptions().override(150, 150))
                    .into(avatarButton)
            } else {
                val avatarPath = "file:///android_asset/images/avatars/${getAvatarResourceName()}.png"
                Glide.with(this)
                    .load(avatarPath)
                    .apply(RequestOptions().override(180, 180))
                    .into(avatarButton)
            }

            // A stored user name of "." shows the greeting "Hola" in its place.
            if (!userName.equals(".", ignoreCase = true)) {
                welcomeText.setText(userName)
            } else {
                welcomeText.setText("Hola")
            }
            // Any exception while reading the store or loading images is swallowed, so the views
            // keep their previous content.
            scoreText.setText(score.toString())
        } catch (e: Exception) {
        }
    }

    // Restores user progress from the old key=value file "instance.txt".
    private fun importLegacyData() {
        // Each line is split on "=", so "score=120" gives ["score", "120"] and stores 120. A value
        // containing "=" is cut at the second one. Trailing empty tokens are dropped, so
        // "user_name=" has no figure[1] and throws. That exception or a non-numeric value skips
        // only its own line; a null file aborts the import and is swallowed by the caller.
        readLocalFileLines(this, "instance.txt")!!.forEach { line ->
            try {
                val tokens = Regex("\\=").split(line, 0)
                val figure = tokens.dropLastWhile { it.isEmpty() }.toTypedArray()
                // Prefixes are tested with their "=", so "vocab_course_scene=5" does not match
                // "vocab_course=" and reaches its own branch.
                if (line.startsWith("user_id=")) {
                    ScoreStore.setUserId(this, figure[1].toInt())
                } else if (line.startsWith("user_name=")) {
                    ScoreStore.setUserName(this, figure[1])
                } else if (line.startsWith("user_avatar=")) {
                    ScoreStore.setUserAvatar(this, figure[1])
                } else if (line.startsWith("score=")) {
                    ScoreStore.setScore(this, figure[1].toInt())
                } else if (line.startsWith("abc_course=")) {
                    ScoreStore.setAbcCourse(this, figure[1].toInt())
                } else if (line.startsWith("gifts=")) {
                    ScoreStore.setGifts(this, figure[1].toInt())
                } else if (line.startsWith("vocab_course=")) {
                    // The old vocab_course value is stored through setLevel2Course.
                    ScoreStore.setLevel2Course(this, figure[1].toInt())
                } else if (line.startsWith("vocab_course_scene=")) {
                    ScoreStore.setVocabCourseScene(this, figure[1].toInt())
                } else if (line.startsWith("expression_course=")) {
                    ScoreStore.setExpressionCourse(this, figure[1].toInt())
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Examples: 0 gifts hides the button and the count; 1 shows the button with no number; 3 shows
     * the button and "3".
     */
    private fun updateGiftsView() {
        if (giftsText == null) {
            giftsText = findViewById(R.id.textGifts)
        }
        val giftCount = ScoreStore.getGifts(this)

        if (giftCount > 0) {
            giftButton.visibility = View.VISIBLE

            if (giftCount == 1) {
                giftsText.visibility = View.INVISIBLE
            } else {
                giftsText.visibility = View.VISIBLE
            }
            giftsText.text = giftCount.toString()
        } else {
            giftButton.visibility = View.INVISIBLE
            giftsText.visibility = View.INVISIBLE
        }

        // The pulse is started 3000 ms after every resume, whether or not the gift button is
        // visible.
        pulseView(giftButton, 3000L)
    }

    /**
     * The badge shows only when the installed versionName equals "4.0.40" and isNewSignShown is
     * true for it; every other case hides it.
     */
    private fun updateVersionBadge() {
        // A NameNotFoundException here reaches the catch in onResume, which leaves the badge as it
        // was.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionName = packageInfo.versionName

        if (versionName != null && versionName.equals("4.0.40")) {
            if (isNewSignShown(this, versionName)) {
                newVersionBadge.visibility = View.VISIBLE
            } else {
                newVersionBadge.visibility = View.INVISIBLE
            }
        } else {
            newVersionBadge.visibility = View.INVISIBLE
        }
    }

    companion object {
        /**
         * Read by the version check response; it is false before onStart and after onStop.
         */
        private var started = false
    }
}
